package com.zf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Activity helpers for the engine and for the shell's full-screen activities.
 */
public class ZActivities {
	private final Context context;

	public ZActivities(Context context) {
		this.context = context;
	}

	/**
	 * Hides the system bars with the same flags ZActivity uses.
	 */
	public static void makeFullScreen(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
