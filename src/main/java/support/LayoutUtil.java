package support;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtil {

	/**
	 * Sets the margins, ordered left, top, right, bottom, on the view's parameters.
	 */
	public static void applyMargins(int[] margins, View view, ViewGroup.MarginLayoutParams params) {
		// The array needs at least four entries. requestLayout shows the change only if params are
		// the view's own.
		params.setMargins(margins[0], margins[1], margins[2], margins[3]);
		view.requestLayout();
	}
}
