package support;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.solvavo.android.KonyMain;

/**
 * A drawable of a decoded bitmap, at the density of the app's resources.
 */
public class BitmapDrawableWrapper extends BitmapDrawable {
	public BitmapDrawableWrapper(Bitmap bitmap) {
		// This needs KonyMain to have started. The resources set the density the intrinsic size is
		// scaled to.
		super(KonyMain.getAppContext().getResources(), bitmap);
	}
}
