package com.solvavo.android;

import android.app.Application;
import android.util.Log;

/**
 * The application of the app; it holds the logger that the widgets write to.
 */
public class KonyApplication extends Application {

	private static final KonyLogger logger = new KonyLogger();

	public static KonyLogger getKonyLoggerInstance() {
		return logger;
	}

	/**
	 * Writes to android.util.Log; levels 0 debug, 1 info, 2 warning, 3 error.
	 */
	public static class KonyLogger {
		public void log(int level, String tag, String msg) {
			// Log.DEBUG + level maps 0 to DEBUG and 3 to ERROR. A null msg prints as "null".
			Log.println(Log.DEBUG + level, tag, String.valueOf(msg));
		}
	}
}
