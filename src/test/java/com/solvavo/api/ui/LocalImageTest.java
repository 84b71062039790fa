/*
 * Checks how KonyImage2 loads and shows images. Sources are names (from drawables, or from assets
 * for app type 3), GIF content, Base64, bytes, files and streams, plus default and error images.
 * It also checks scaling, layout and cleanup. Each test starts KonyMain through StartApp, and
 * centre settles pending loads before sampling the middle pixel.
 */
package com.solvavo.api.ui;

import static com.solvavo.android.StartApp.draw;
import static com.solvavo.android.StartApp.launch;
import static com.solvavo.android.StartApp.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvavo.android.KonyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import support.BitmapSource;
import support.ImageLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalImageTest {

	/**
	 * The centre colours that the loading icon and the error icon draw, as these tests expect
	 * them.
	 */
	static final int BLUE = 0xFF2196F3, RED = 0xFFD32F2F;

	static int centre(View view) throws Exception {
		settle();
		Bitmap bitmap = draw(view);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static byte[] asset(String name) throws Exception {
		try (InputStream in = KonyMain.getAppContext().getAssets().open(name)) {
			return ImageLoader.readBytes(in);
		}
	}

	@Test
	public void startShowsImageByName() throws Exception {
		KonyImage2 image = launch("ic_image_loading_icon.png");
		// launch has already settled, so the state can be read at once.
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		assertEquals(48, image.getDrawable().getIntrinsicWidth());
		assertEquals(BLUE, centre(image));
	}

	@Test
	public void unknownNameShowsErrorImage() throws Exception {
		KonyImage2 image = launch("no_such_image.png");
		// A name with no resource ends in the error state, and the centre then shows the error
		// icon's colour.
		assertEquals(KonyImage2.STATE_ERROR, image.getLoadState());
		assertEquals(RED, centre(image));
	}

	@Test
	public void blankUriHidesImage() throws Exception {
		// A URI of only a space counts as blank and hides the widget, as an empty one does below.
		assertEquals(View.GONE, launch(" ").getVisibility());
		KonyImage2 image = launch("ic_image_loading_icon.png");
		image.setImageUri("");
		assertEquals(View.GONE, image.getVisibility());
		assertNull(image.getImageUri());
	}

	@Test
	public void appType3ReadsAssets() throws Exception {
		// The metadata is set before launch because KonyMain.onCreate reads appType once; with 3,
		// ImageLoader.loadDrawable opens assets instead of resources.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.solvavo.android").applicationInfo.metaData.putInt("appType", 3);
		KonyImage2 image = launch("asset_only.png");
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		assertEquals(30, image.getDrawable().getIntrinsicWidth());
		image.setImageUri("anim.gif");
		assertEquals(KonyImage2.STATE_ERROR, image.getLoadState());
	}

	@Test
	public void downloadModes() throws Exception {
		KonyImage2 image = launch("");
		ViewGroup content = (ViewGroup) image.getViewObject().getParent();
		content.removeAllViews();
		// The widget is told it is detached, so by default loading waits and the state stays IDLE
		// until the view is added back.
		image.setIsAttachedToWindow(false);
		image.setImageUri("ic_image_loading_icon.png");
		assertEquals(KonyImage2.STATE_IDLE, image.getLoadState());
		content.addView(image.getViewObject());
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		content.removeAllViews();
		image.setIsAttachedToWindow(false);
		// In this mode the image loads while still detached.
		image.setDownloadMode(KonyImage2.DOWNLOAD_IMMEDIATELY);
		image.setImageUri("ic_image_error_icon.png");
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
	}

	@Test
	public void gifByNameAndByContentIsDrawnThroughMovie() throws Exception {
		KonyImage2 image = launch("anim.gif");
		// Both the full name and the bare name are expected to be found as GIF content.
		for (String name : new String[] {"anim.gif", "anim"}) {
			image.setImageUri(name);
			settle();
			assertNull(image.getDrawable());
			assertEquals(KonyImage2.STATE_LOADED, image.getLoadState());
			// 20x10 scaled by 16 to the width, centred on the height
			Bitmap shown = draw(image);
			assertEquals(Color.RED, shown.getPixel(160, image.getHeight() / 2));
			// Scaled by 16 the 10 rows become 160, so the image spans 80 rows each side of the
			// middle and the point 85 above it is transparent.
			assertEquals(0, shown.getPixel(160, image.getHeight() / 2 - 85));
			image.setImageUri("ic_image_loading_icon.png");
		}
	}

	@Test
	public void defaultAndErrorImagesFromNameDrawableOrBitmapSource() throws Exception {
		KonyImage2 image = launch("");
		ColorDrawable green = new ColorDrawable(Color.GREEN);
		image.setDefaultImage(green);
		image.setDefaultDrawable();
		assertSame(green, image.getDrawable());

		Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		// One error source of each kind: a name, a Drawable and a BitmapSource lambda.
		Object[] sources = {"ic_image_loading_icon.png", green, (BitmapSource) () -> bitmap};
		for (Object source : sources) {
			image.setErrorImage(source);
			image.setImageUri("missing" + source.hashCode());
			assertEquals(KonyImage2.STATE_ERROR, image.getLoadState());
			assertNotNull(image.getDrawable());
		}
		// The last error image is the 7 by 5 bitmap from the BitmapSource.
		assertEquals(7, image.getDrawable().getIntrinsicWidth());
		image.setErrorImage("anim.gif");
		image.setImageUri("missing.png");
		assertNull(image.getDrawable());
	}

	@Test
	public void imageData() throws Exception {
		KonyImage2 image = launch("");
		byte[] png = asset("asset_only.png");
		image.setBase64Image(Base64.encodeToString(png, Base64.DEFAULT));
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		assertEquals(30, image.getImageAsBitmap().getWidth());

		image.setImageBytes(asset("exif_rotate90.png"));
		Bitmap turned = image.getImageAsBitmap();
		assertEquals(2, turned.getWidth());
		// setImageBytes is expected to apply the file's EXIF orientation: the 4-wide image comes
		// back 2 wide, red at the top and blue at row 3 of column 1.
		assertEquals(Color.RED, turned.getPixel(1, 0));
		assertEquals(Color.BLUE, turned.getPixel(1, 3));

		File file = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		image.setImageFromFile(Uri.fromFile(file));
		assertEquals(20, image.getDrawable().getIntrinsicHeight());
		assertEquals(30, image.getImageAsBitmap().getWidth());
		// android.resource URIs are accepted both by type and name and by numeric resource id.
		image.setImageFromFile(Uri.parse("android.resource://com.solvavo.android/drawable/ic_image_loading_icon"));
		assertEquals(BLUE, centre(image));
		int id = KonyMain.getActivityContext().getResourceID("ic_image_error_icon.png");
		image.setImageFromFile(Uri.parse("android.resource://com.solvavo.android/" + id));
		assertEquals(RED, centre(image));

		image.setImageFromStream(KonyMain.getAppContext().getAssets().open("exif_rotate90.png"));
		settle();
		// From a stream the same file is expected unturned, 4 pixels wide, once the load settles.
		assertEquals(4, image.getImageAsBitmap().getWidth());

		image.setReferanceImageWidth(15);
		image.setImageBitmap(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		// Reference width 15 on a 30 by 20 bitmap gives scale 15/30 = 0.5, so the height becomes
		// 10.
		assertEquals(10, image.getImageAsBitmap().getHeight());
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
	}

	@Test
	public void scaleModesAndReferenceClamp() throws Exception {
		KonyImage2 image = launch("ic_image_loading_icon.png");
		image.fitToDimensions();
		assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
		image.cropToDimensions();
		image.layout(0, 0, 100, 60);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(26, values[Matrix.MTRANS_X], 0); // (100 - 48) / 2
		image.maintainAspectRatio();
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());

		image.setReferanceImageWidth(100);
		image.setReferanceImageHeight(-1);
		image.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The reference width 100 sets the measured width within the 500 that AT_MOST allows, and
		// -1 leaves the height free.
		assertEquals(100, image.getMeasuredWidth());
		image.setReferanceImageHeight(40);
		image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		// An EXACTLY spec wins over the reference height, giving 30, not 40.
		assertEquals(30, image.getMeasuredHeight());
	}

	@Test
	public void layoutPaddingAndVisibility() throws Exception {
		KonyImage2 image = launch("asset_only.png");
		image.setMargins(new int[] {1, 2, 3, 4});
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getViewObject().getLayoutParams();
		assertEquals(2, params.topMargin);
		assertEquals(3, params.rightMargin);
		image.setPadding(new int[] {10, 20, 30, 40});
		image.determinePadding(50);
		assertEquals(5, image.getPaddingLeft());
		// Padding is in percent of the given 50: 10 gives 5 and 40 gives 20.
		assertEquals(20, image.getPaddingBottom());
		image.setWidgetVisibility(-1, View.INVISIBLE);
		// A first argument of -1 is expected to hide the widget as GONE whatever the second says;
		// a new URI shows it again.
		assertEquals(View.GONE, image.getVisibility());
		image.setImageUri("ic_image_loading_icon.png");
		assertEquals(View.VISIBLE, image.getVisibility());
	}

	@Test
	public void cleanupReleasesDrawablesAndBlur() throws Exception {
		KonyImage2 image = launch("ic_image_loading_icon.png");
		image.setBlurOnWidget(4, 255);
		image.cleanup();
		assertNull(image.getDrawable());
		assertNull(image.getImageUri());
		// After cleanup nothing is drawn, the blur included, so the centre pixel is fully
		// transparent.
		assertEquals(0, centre(image));
	}
}
