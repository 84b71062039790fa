package com.solvavo.api.util;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtil {

	/**
	 * Closes the stream, if there is one, and ignores any error.
	 */
	public static void closeQuietly(Closeable closeable) {
		// Null is accepted so callers can close in finally even when opening failed.
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do: the stream is done with
		}
	}
}
