package com.solvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.api.ui.KonyImage2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app under Robolectric, the Android host here: KonyMain with the image URI that
 * -Duri gives as its Intent's data. It lets loading finish, prints the widget's load state and the
 * size of what it shows, and writes the screen to target/screen.png. The README's start command
 * runs it; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Indexed directly by getLoadState(), so the states must stay within 0..5 and this order must
	 * match their values.
	 */
	private static final String[] STATES = {"", "IDLE", "LOADING", "LOADED", "ERROR", "READY"};

	@Test
	public void start() throws Exception {
		// Without -Duri the Intent has no data.
		KonyImage2 image = launch(System.getProperty("uri", ""));
		Drawable shown = image.getDrawable();
		System.out.println("KonyImage2 load state: " + STATES[image.getLoadState()]
				+ (shown != null ? ", shows " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight() : ", shows no drawable")
				+ ", view " + image.getWidth() + "x" + image.getHeight()
				+ (image.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		Bitmap bitmap = draw(image.getRootView());
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}

	/**
	 * Starts KonyMain with that URI as its Intent's data (none when blank), waits for loading to
	 * finish and gives the widget that it shows.
	 */
	public static KonyImage2 launch(String uri) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Only the empty string skips the data; " " is still parsed and set.
		if (!uri.isEmpty())
			intent.setData(Uri.parse(uri));
		// setup() runs create, start and resume and makes the window visible, so the views get
		// measured and laid out.
		KonyMain main = Robolectric.buildActivity(KonyMain.class, intent).setup().get();
		ViewGroup content = main.findViewById(android.R.id.content);
		// The content view is the image's view object, and its first child is the KonyImage2.
		KonyImage2 image = (KonyImage2) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		settle();
		return image;
	}

	/**
	 * Draws the view, as it is laid out, into a new bitmap.
	 */
	public static Bitmap draw(View view) {
		// The view must have been laid out, since a bitmap with a 0 side is rejected.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Runs the main looper until no background task runs and nothing is due on it.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Gives up after 10 s, so a task that never ends can't hang the run.
		long end = System.currentTimeMillis() + 10000;
		do {
			// Advancing the looper's clock runs delayed posts. The sleep gives background threads
			// real time to progress.
			looper.idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while ((pool.getTaskCount() > pool.getCompletedTaskCount() || !looper.isIdle()) && System.currentTimeMillis() < end);
		// A last idle runs whatever the final task posted.
		looper.idle();
	}
}
