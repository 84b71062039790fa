package support;

import android.graphics.Color;

public class ColorParser {

	/**
	 * Gives the colour of a string that Color.parseColor takes, "#RRGGBB" or "#AARRGGBB" or a name.
	 */
	public static int parseColor(String color) {
		// A string it can't parse throws IllegalArgumentException.
		return Color.parseColor(color);
	}
}
