package support;

import android.graphics.Bitmap;

/**
 * Anything that can hand over an image as a bitmap.
 */
public interface BitmapSource {
	/**
	 * This may return null, and callers here then show no drawable.
	 */
	Bitmap getBitmap();
}
