/*
 * These tests check KonyImage2's pinch-and-zoom view under Robolectric. They cover scaling capped
 * by setMaxZoom, panning clamped to the image edges, the bound helpers, overlays that follow image
 * points, long-press drag and drop of overlays, and accessibility. showPinchView() fills the
 * shared image and pinch fields, and the gesture and overlay helpers need it called first. touch()
 * turns x,y pairs into multi-pointer MotionEvents sent to the pinch view, and pinchOut() spreads
 * two fingers from 200 to 300 pixels apart. matrix() and imagePoint() read the image matrix to
 * relate screen positions to image coordinates.
 */
package com.solvavo.api.ui;

import static com.solvavo.android.StartApp.launch;
import static com.solvavo.android.StartApp.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.flex.KonyFlexLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PinchZoomTest {

	KonyImage2 image;
	ViewGroup pinch;

	/** KonyMain's widget moved into its pinch and zoom view, which fills the screen. */
	void showPinchView() throws Exception {
		image = launch("ic_image_loading_icon.png");
		// The activity content is cleared so that only the pinch view, added below, occupies it.
		ViewGroup content = (ViewGroup) image.getViewObject().getParent();
		content.removeAllViews();
		((ViewGroup) image.getViewObject()).removeView(image);
		// -1 by -1 is the match-parent size, so the pinch view fills its container.
		image.setPinchAndZoomLayoutParams(null, new KonyFlexLayout.LayoutParams(-1, -1));
		pinch = image.getPinchAndZoomView();
		content.addView(pinch);
		settle();
	}

	View overlay(int left, int top) throws Exception {
		View view = new View(KonyMain.getActivityContext());
		KonyFlexLayout.LayoutParams params = new KonyFlexLayout.LayoutParams(20, 20);
		params.setMargins(left, top, 0, 0);
		pinch.addView(view, params);
		image.addOverlayWidget(view);
		settle();
		return view;
	}

	void touch(int action, float... xy) {
		// Each pointer takes an x,y pair, so a trailing odd value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Pointer ids match their indexes; meta state, buttons, device, edge flags, source and
		// flags are all 0, and both precisions are 1.
		pinch.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void pinchOut() {
		touch(MotionEvent.ACTION_DOWN, 60, 200);
		// The pointer index sits in the index bits, marking this as the second finger going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
		touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
		touch(MotionEvent.ACTION_UP, 10, 200);
	}

	float[] matrix() {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void pinchScalesWithinMaxZoomAndDragPansWithinBounds() throws Exception {
		showPinchView();
		// This is the fit scale: the smaller of the width and height ratios of the 48-pixel image.
		float fit = Math.min(320 / 48f, image.getHeight() / 48f);
		assertEquals(fit, image.currentZoom, 0.01);
		image.setMaxZoom(8);
		pinchOut();
		// The finger spread grows by 1.5 times. From a fit of 320/48 ≈ 6.67 that would give 10, so
		// the cap of 8 applies.
		assertEquals(8, image.currentZoom, 0.01);
		assertEquals(8, matrix()[Matrix.MSCALE_X], 0.01);

		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 180, 200);
		// At zoom 8 the image is 48 × 8 = 384 wide, wider than the 320 view.
		assertEquals(-32 - 20, matrix()[Matrix.MTRANS_X], 0.5); // (320 - 384) / 2, moved by 20
		touch(MotionEvent.ACTION_MOVE, -300, 200);
		touch(MotionEvent.ACTION_UP, -300, 200);
		// A 500-pixel drag is clamped at 320 − 384 = −64, where the image's right edge meets the
		// view's.
		assertEquals(320 - 384, matrix()[Matrix.MTRANS_X], 0.5);

		image.setCurrentZoomZoom(2);
		image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)); // a 0x0 pass is skipped
		image.refreshPinchAndZoomView();
		settle();
		// The zoom set above acts as a multiple of the fit scale.
		assertEquals(2 * fit, image.currentZoom, 0.01);
	}

	@Test
	public void boundsRules() {
		// Built directly without launch, since these helpers need no layout.
		KonyImage2 rules = new KonyImage2(RuntimeEnvironment.getApplication());
		// Here getBoundedDelta returns the amount past a limit, as an opposite correction (100,
		// −50), and 0 within it.
		assertEquals(100, rules.getBoundedDelta(-700, 400, 1000), 0);
		assertEquals(0, rules.getBoundedDelta(-300, 400, 1000), 0);
		assertEquals(-50, rules.getBoundedDelta(250, 400, 200), 0);
		// Here getDragDelta gives 0 when the third argument is below the second and passes 30
		// through when it is above.
		assertEquals(0, rules.getDragDelta(30, 400, 200), 0);
		assertEquals(30, rules.getDragDelta(30, 400, 500), 0);
	}

	@Test
	public void overlaysKeepTheirImagePointsThroughPinchAndPan() throws Exception {
		showPinchView();
		View first = overlay(100, 150);
		View second = overlay(200, 250);
		// Image coordinates are taken before the gestures. Mapped forward afterwards, they must
		// land on each overlay's centre again.
		float[][] points = {imagePoint(first), imagePoint(second)};
		pinchOut();
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 170, 200);
		touch(MotionEvent.ACTION_UP, 170, 200);
		View[] overlays = {first, second};
		for (int i = 0; i < 2; i++) {
			image.getImageMatrix().mapPoints(points[i]);
			// Adding 10 reaches the centre of the 20 × 20 overlay.
			assertArrayEquals(new float[] {overlays[i].getX() + 10, overlays[i].getY() + 10}, points[i], 0.5f);
		}
	}

	/**
	 * Maps an overlay's centre from view coordinates to image coordinates through the inverted
	 * image matrix.
	 */
	float[] imagePoint(View overlay) {
		float[] point = {overlay.getX() + 10, overlay.getY() + 10};
		Matrix inverse = new Matrix();
		image.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		return point;
	}

	DragEvent drag(int action, View overlay, float x, float y) {
		// The event is built by reflection so the action, position and dragged overlay can be set
		// directly.
		DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
		ReflectionHelpers.setField(event, "mAction", action);
		ReflectionHelpers.setField(event, "mX", x);
		ReflectionHelpers.setField(event, "mY", y);
		ReflectionHelpers.setField(event, "mLocalState", overlay);
		return event;
	}

	@Test
	public void longPressDragsOverlayAndDropMovesIt() throws Exception {
		showPinchView();
		View view = overlay(10, 30);
		assertEquals(30, view.getTop());
		assertEquals(20, view.getWidth());
		view.performLongClick();
		// The overlay is hidden while being dragged, and reappears when the drag ends.
		assertEquals(View.INVISIBLE, view.getVisibility());
		image.dragListener.onDrag(pinch, drag(DragEvent.ACTION_DRAG_ENDED, view, 0, 0));
		assertEquals(View.VISIBLE, view.getVisibility());

		view.performLongClick();
		image.dragListener.onDrag(pinch, drag(DragEvent.ACTION_DROP, view, 150, 120));
		assertEquals(View.VISIBLE, view.getVisibility());
		pinch.scrollTo(5, 5);
		settle();
		// The drop at 150,120 places the 20 × 20 overlay's corner at 140,110, centring it on the
		// drop point.
		assertEquals(140, view.getX(), 0);
		assertEquals(110, view.getY(), 0);
		// The pinch view's scroll is back at 0 after settling.
		assertEquals(0, pinch.getScrollX());

		image.removeOverlayWidget(view);
		assertFalse(image.overlayWidgets.contains(view));
		image.addOverlayWidget(view);
		// cleanupOverlayWidgets empties the list, including overlays added back after removal.
		image.cleanupOverlayWidgets();
		assertTrue(image.overlayWidgets.isEmpty());
	}

	@Test
	public void accessibility() throws Exception {
		AccessibilityManager manager = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
		// Accessibility must be enabled for performAccessibilityAction to take effect in these
		// checks.
		shadowOf(manager).setEnabled(true);
		image = launch("ic_image_loading_icon.png");
		image.setClickable(true);
		// Being clickable is not enough; the click action succeeds only once the image is marked
		// as a child of a model container.
		assertFalse(image.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
		image.setChildOfModelContainer(true);
		assertTrue(image.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));

		image.setAccessibilityHint("a picture");
		assertEquals("a picture", image.getContentDescription());
		assertTrue(image.isFocusable());
		// Resetting the hint clears the description and makes the image unfocusable again.
		image.resetAccessibilityHint();
		assertNull(image.getContentDescription());
		assertFalse(image.isFocusable());
	}
}
