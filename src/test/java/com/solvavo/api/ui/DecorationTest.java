/*
 * Checks KonyImage2's decorations by the pixels it draws: tint, focus image on a pressed parent,
 * badge and blur. Each test launches KonyMain through StartApp and settles before reading pixels.
 */
package com.solvavo.api.ui;

import static com.solvavo.android.StartApp.draw;
import static com.solvavo.android.StartApp.launch;
import static com.solvavo.android.StartApp.settle;
import static com.solvavo.api.ui.LocalImageTest.BLUE;
import static com.solvavo.api.ui.LocalImageTest.RED;
import static com.solvavo.api.ui.LocalImageTest.centre;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.ImageLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationTest {

	static Bitmap filled(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	@Test
	public void tintColoursImageAndZeroClearsIt() throws Exception {
		KonyImage2 image = launch("");
		image.setImageBitmap(filled(Color.WHITE));
		image.setTintConfig("#00FF00", PorterDuff.Mode.SRC_IN);
		assertEquals(Color.GREEN, centre(image));
		// A fully transparent tint colour is expected to leave the white image untouched.
		image.setTintConfig("#00000000", PorterDuff.Mode.SRC_IN);
		assertEquals(Color.WHITE, centre(image));
	}

	@Test
	public void pressedParentShowsFocusImage() throws Exception {
		KonyImage2 image = launch("ic_image_error_icon.png");
		image.setFocusImage("ic_image_loading_icon.png");
		image.setHighLightOnParentState(true);
		// RED and BLUE are the centre colours of the two icons, so pressing the parent should
		// switch to the focus image.
		assertEquals(RED, centre(image));
		((android.view.View) image.getViewObject().getParent()).setPressed(true);
		assertEquals(BLUE, centre(image));
	}

	@Test
	public void badgeDrawsAtTopRightUntilTextIsEmpty() throws Exception {
		KonyImage2 image = launch("");
		image.setImageBitmap(filled(Color.WHITE));
		image.fitToDimensions();
		image.setBadge("7", null);
		settle();
		Bitmap shown = draw(image);
		// At density 1 the badge covers rows 0 to 19 from the right edge leftwards, so row 10, 4
		// pixels in, is its red shape, while the left side shows the white image.
		assertEquals(Color.RED, shown.getPixel(image.getWidth() - 4, 10));
		assertEquals(Color.WHITE, shown.getPixel(4, 10));
		image.setBadge("7", new ImageLoader("ic_image_loading_icon.png"));
		assertEquals(BLUE, draw(image).getPixel(image.getWidth() - 4, 10));
		image.setBadge("", null);
		// Empty text makes BadgeDrawable draw nothing, its image included.
		assertEquals(Color.WHITE, draw(image).getPixel(image.getWidth() - 4, 10));
	}

	@Test
	public void blurSoftensEdgeUntilRemoved() throws Exception {
		KonyImage2 image = launch("");
		Bitmap half = filled(Color.BLACK);
		for (int x = 20; x < 40; x++)
			for (int y = 0; y < 40; y++)
				half.setPixel(x, y, Color.WHITE);
		image.setImageBitmap(half);
		image.fitToDimensions();
		settle();
		// The bitmap's left half is black; stretched to the view, this point lies 10 pixels left
		// of the black-white boundary.
		int edge = image.getWidth() / 2 - 10;
		int y = image.getHeight() / 2;
		assertEquals(Color.BLACK, draw(image).getPixel(edge, y));
		image.setBlurOnWidget(40, 255);
		int blurred = draw(image).getPixel(edge, y);
		// The blur scales the copy down by the radius 40 and back up with filtering, mixing white
		// into this point, so its red channel lands strictly between black and white.
		assertTrue(Color.red(blurred) > 40 && Color.red(blurred) < 215);
		image.removeBlurOnWidget();
		assertEquals(Color.BLACK, draw(image).getPixel(edge, y));
	}
}
