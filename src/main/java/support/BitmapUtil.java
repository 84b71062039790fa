package support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes, scales and turns bitmaps.
 */
public class BitmapUtil {

	private static final String TAG = "BitmapUtil";

	/**
	 * Turns the bitmap by the EXIF orientation that its encoded bytes hold.
	 */
	public static Bitmap adjustBitmap(byte[] bytes, Bitmap bitmap) {
		// The bytes are read only for their EXIF data; the bitmap is already decoded.
		return orient(new ByteArrayInputStream(bytes), bitmap);
	}

	/**
	 * Turns the bitmap by the EXIF orientation of the image at that URI.
	 */
	public static Bitmap adjustBitmapFromUri(Uri uri, Bitmap bitmap) {
		try {
			// A URI that can't be opened leaves the bitmap unturned.
			return orient(KonyMain.getAppContext().getContentResolver().openInputStream(uri), bitmap);
		} catch (IOException e) {
			return bitmap;
		}
	}

	private static Bitmap orient(InputStream stream, Bitmap bitmap) {
		int orientation;
		try {
			orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		} finally {
			// The stream is closed on every path. ExifInterface has read its data by the time the
			// constructor returns.
			CommonUtil.closeQuietly(stream);
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			// postScale mirrors after the rotation, so transpose is a quarter turn followed by a
			// horizontal flip.
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			// NORMAL, UNDEFINED and unknown values return the same bitmap object.
			default: return bitmap;
		}
		// This always makes a new bitmap and leaves the input as it is. A quarter turn swaps the
		// sides: 4x2 becomes 2x4.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Decodes the image at a file: or content: URI through the ContentResolver.
	 *
	 * @return the bitmap, or null if it can't be read or decoded
	 */
	public static Bitmap decodeUri(Uri uri, BitmapFactory.Options options) {
		InputStream stream = null;
		try {
			stream = KonyMain.getAppContext().getContentResolver().openInputStream(uri);
			// Data that can't be decoded gives null, which is returned as is.
			return BitmapFactory.decodeStream(stream, null, options);
		} catch (IOException e) {
			// A missing file arrives here as FileNotFoundException.
			KonyApplication.getKonyLoggerInstance().log(3, TAG, "" + e.getMessage());
			return null;
		} finally {
			CommonUtil.closeQuietly(stream);
		}
	}

	/**
	 * Decodes the bytes and scales the bitmap to the reference size.
	 */
	public static Bitmap decodeBytes(byte[] bytes, int referenceWidth, int referenceHeight) {
		if (bytes == null)
			return null;
		// A null from decoding passes through scaleBitmap unchanged.
		return scaleBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), referenceWidth, referenceHeight);
	}

	/**
	 * Scales the bitmap, keeping its aspect ratio, to fit the reference width and height; a
	 * reference that is negative (or 0) is not set, and with neither set the bitmap is kept.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int referenceWidth, int referenceHeight) {
		if (bitmap == null || (referenceWidth <= 0 && referenceHeight <= 0))
			return bitmap;
		// MAX_VALUE means no width bound, so Math.min then takes the height's scale.
		float scale = Float.MAX_VALUE;
		if (referenceWidth > 0)
			scale = (float) referenceWidth / bitmap.getWidth();
		if (referenceHeight > 0)
			scale = Math.min(scale, (float) referenceHeight / bitmap.getHeight());
		// Each side is at least 1 px, since createScaledBitmap rejects 0.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
