package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.solvavo.api.ui.KonyImage2;

import java.io.BufferedInputStream;
import java.io.InputStream;

import support.AccessibilityConfig;

/**
 * The app's activity: shows the image that the launching Intent's data names.
 */
public class KonyMain extends Activity {

	public static int mSDKVersion = Build.VERSION.SDK_INT;
	public static int targetSDKVersion = Build.VERSION.SDK_INT;
	private static KonyMain activityContext;
	private static Context appContext;
	private static int appType;
	private static final Handler activityHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static getters return null until the first onCreate has run.
		appContext = getApplicationContext();
		activityContext = this;
		targetSDKVersion = getApplicationInfo().targetSdkVersion;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt gives 0 when the meta-data has no appType.
			appType = info.metaData != null ? info.metaData.getInt("appType") : 0;
		} catch (PackageManager.NameNotFoundException e) {
			appType = 0;
		}
		AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		// When there is no AccessibilityManager, accessibility counts as off.
		AccessibilityConfig.accessibilityEnabled = manager != null && manager.isEnabled();

		KonyImage2 image = new KonyImage2(this);
		// getDataString is null when the Intent carries no data.
		image.setImageUri(getIntent().getDataString());
		image.applyLayout();
		setContentView(image.getViewObject());
	}

	public static KonyMain getActivityContext() {
		return activityContext;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static int getAppType() {
		return appType;
	}

	public static void postToActivityHandler(Runnable runnable) {
		activityHandler.post(runnable);
	}

	public static void runOnMainThread(Runnable runnable) {
		// On the main thread the runnable runs before this returns. From any other thread it is
		// only queued.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			activityHandler.post(runnable);
	}

	/**
	 * Gets the id of the raw or drawable resource of that name, its extension dropped.
	 *
	 * @return the id, or 0 if there is none
	 */
	public int getResourceID(String name) {
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole. "a.b.png" gives "a.b".
		String resName = dot > 0 ? name.substring(0, dot) : name;
		// Raw is looked up first, so a raw resource wins over a drawable with the same name.
		int id = getResources().getIdentifier(resName, "raw", getPackageName());
		return id != 0 ? id : getResources().getIdentifier(resName, "drawable", getPackageName());
	}

	/**
	 * Opens the resource of that name; the stream supports mark, so its content type can be sniffed.
	 *
	 * @return the stream, or null if there is no such resource
	 */
	public InputStream getResourceStream(String name) {
		int id = getResourceID(name);
		return id > 0 ? new BufferedInputStream(getResources().openRawResource(id)) : null;
	}
}
