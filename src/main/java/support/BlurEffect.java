package support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws over a view a blurred copy of what the view shows, in the view's overlay. The copy is
 * taken again each time the view draws (refresh) and blurred by scaling it down by the radius and
 * drawing it back up with filtering.
 */
public class BlurEffect extends Drawable {

	private View view;
	private float radius;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap blurred;
	private boolean capturing = false;

	/**
	 * @param radius the blur radius in pixels
	 * @param alpha the opacity of the blurred copy, 0-255
	 */
	public void apply(View view, float radius, int alpha) {
		// The effect leaves the old view's overlay first, so it is only ever in one overlay.
		if (this.view != view) {
			release();
			this.view = view;
			view.getOverlay().add(this);
		}
		// A radius below 1 would scale up. 1 means no downscale.
		this.radius = Math.max(1, radius);
		setAlpha(alpha);
		// Bounds match the view now, and updateBounds keeps them in step after relayout.
		setBounds(0, 0, view.getWidth(), view.getHeight());
		refresh();
		view.invalidate();
	}

	/**
	 * Keeps the blur to the view's bounds as its parent lays it out.
	 */
	public void updateBounds(int left, int top, int right, int bottom) {
		setBounds(0, 0, right - left, bottom - top);
	}

	/**
	 * Takes and blurs a new copy of what the view shows.
	 */
	public void refresh() {
		if (view == null || capturing || view.getWidth() <= 0 || view.getHeight() <= 0)
			return;
		Bitmap copy = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// view.draw also draws the overlay; the flag stops refresh recursing into itself.
		capturing = true;
		try {
			view.draw(new Canvas(copy));
		} finally {
			// The flag is reset even if the view's drawing throws.
			capturing = false;
		}
		// Radius 40 on a 400x400 view gives 10x10. Drawing that back up with filtering spreads
		// each pixel over about 40.
		int width = Math.max(1, Math.round(copy.getWidth() / radius));
		int height = Math.max(1, Math.round(copy.getHeight() / radius));
		blurred = Bitmap.createScaledBitmap(copy, width, height, true);
		copy.recycle();
	}

	public void release() {
		if (view != null)
			view.getOverlay().remove(this);
		view = null;
		// Dropping the bitmap means a later apply shows no old blur.
		blurred = null;
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn while capturing, so the blur never ends up in its own source.
		if (blurred != null && !capturing)
			canvas.drawBitmap(blurred, null, getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent, because the alpha set by apply can be below 255.
		return PixelFormat.TRANSLUCENT;
	}
}
