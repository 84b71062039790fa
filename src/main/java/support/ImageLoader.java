package support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by name, from the network and from streams. An instance stands for one image
 * object: a name, a Drawable, a BitmapSource or another ImageLoader.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	/** Downloaded images by URL: a BitmapDrawableWrapper, or the bytes of a GIF. */
	private static final Map<String, Object> networkCache = Collections.synchronizedMap(new HashMap<String, Object>());

	private final Object imageObject;

	public ImageLoader(Object imageObject) {
		this.imageObject = imageObject;
	}

	public Drawable getDrawable() {
		return getDrawableFromObject(imageObject);
	}

	/**
	 * Loads the drawable resource of that name, its extension dropped; for app type 3 the asset
	 * of that name.
	 *
	 * @return the drawable, or null if there is none
	 */
	public static Drawable loadDrawable(String name) {
		// App type 3 opens the asset by its full name, extension kept. Other types look up
		// resources without the extension.
		if (KonyMain.getAppType() == 3) {
			InputStream stream = AssetStreams.openStream(name);
			if (stream == null)
				return null;
			// Data that can't be decoded gives null, which is returned as no drawable.
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			CommonUtil.closeQuietly(stream);
			return bitmap != null ? new BitmapDrawableWrapper(bitmap) : null;
		}
		// This needs the activity; before KonyMain starts, getActivityContext is null.
		int id = KonyMain.getActivityContext().getResourceID(name);
		return id > 0 ? KonyMain.getAppContext().getResources().getDrawable(id, null) : null;
	}

	public static Object getCachedImage(String url, Boolean cacheEnabled) {
		// Unboxing a null cacheEnabled throws NullPointerException.
		return cacheEnabled ? networkCache.get(url) : null;
	}

	/** Empties the cache of downloaded images. */
	public static void clearCache() {
		networkCache.clear();
	}

	/**
	 * Downloads an image: GIF content comes back as its bytes, any other image as a
	 * BitmapDrawableWrapper. With the cache enabled the result is kept under its URL.
	 *
	 * @return the image, or null when the download or the decoding fails
	 */
	public static Object downloadImage(String url, Boolean cacheEnabled) {
		HttpURLConnection connection = null;
		InputStream stream = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status outside 200-299 fails, including a 3xx that HttpURLConnection does not
			// follow itself.
			if (connection.getResponseCode() / 100 != 2) {
				KonyApplication.getKonyLoggerInstance().log(3, TAG, "Download of " + url + " failed: " + connection.getResponseCode());
				return null;
			}
			stream = connection.getInputStream();
			// If reading fails partway, the body arrives here cut short rather than as an
			// exception.
			byte[] bytes = readBytes(stream);
			String type = connection.getContentType();
			Object image;
			// The GIF signature or a content type naming gif keeps the raw bytes, so the GIF is
			// not flattened to one frame.
			if (isGif(bytes) || (type != null && type.toLowerCase().contains("gif"))) {
				image = bytes;
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// An undecodable body is neither returned nor cached.
				if (bitmap == null)
					return null;
				image = new BitmapDrawableWrapper(bitmap);
			}
			// Only successes are cached, so a URL that failed is fetched again next time.
			if (cacheEnabled)
				networkCache.put(url, image);
			return image;
		} catch (IOException e) {
			KonyApplication.getKonyLoggerInstance().log(3, TAG, "Download of " + url + " failed: " + e);
			return null;
		} finally {
			// Both run on every path, including the early returns.
			CommonUtil.closeQuietly(stream);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static boolean isGif(byte[] bytes) {
		// This checks only "GIF", so GIF87a and GIF89a both match. A body under 3 bytes never
		// matches.
		return bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
	}

	/**
	 * Reads the stream to its end; on an error, what was read so far.
	 */
	public static byte[] readBytes(InputStream stream) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = stream.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			KonyApplication.getKonyLoggerInstance().log(3, TAG, "" + e.getMessage());
		}
		// An empty stream gives an empty array, never null.
		return out.toByteArray();
	}

	/**
	 * Converts density-independent pixels to pixels of this screen.
	 */
	public static int toPixels(int dp) {
		// At density 2.625, 10 dp is 26.25, which rounds to 26.
		return Math.round(dp * KonyMain.getAppContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * Gives the drawable of an image object: a name, a Drawable, a BitmapSource or an ImageLoader.
	 *
	 * @return the drawable, or null for anything else
	 */
	public static Drawable getDrawableFromObject(Object imageObject) {
		// Checks run in this order, so an object that is both a Drawable and a BitmapSource is
		// used as a Drawable.
		if (imageObject instanceof String)
			return loadDrawable((String) imageObject);
		if (imageObject instanceof Drawable)
			return (Drawable) imageObject;
		if (imageObject instanceof BitmapSource) {
			Bitmap bitmap = ((BitmapSource) imageObject).getBitmap();
			return bitmap != null ? new BitmapDrawableWrapper(bitmap) : null;
		}
		if (imageObject instanceof ImageLoader)
			return ((ImageLoader) imageObject).getDrawable();
		// Null and byte arrays, such as downloaded GIFs, give null.
		return null;
	}
}
