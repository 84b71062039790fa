package support;

import com.solvavo.android.KonyMain;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreams {

	/**
	 * Opens the asset of that name.
	 *
	 * @return the stream, or null if there is no such asset
	 */
	public static InputStream openStream(String name) {
		try {
			// This needs KonyMain to have started, since the app context is set in its onCreate.
			return KonyMain.getAppContext().getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}
}
