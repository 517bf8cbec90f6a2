package com.zf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The "videoPlayer" service: plays a raw video in ZVideoActivity. ZActivity reports the end of
 * playback when the activity returns with request code 0.
 */
public class ZVideoPlayer {
	public static final int PLAY_VIDEO_REQUEST = 0;

	private final Activity activity;

	public ZVideoPlayer(Context context) {
		activity = (Activity) context;
	}

	public void playVideo(final String moviePath, final boolean mute, final boolean saveAspect) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ZVideoActivity.class);
				intent.putExtra("moviePath", moviePath);
				intent.putExtra("mute", mute);
				intent.putExtra("saveAspect", saveAspect);
				activity.startActivityForResult(intent, PLAY_VIDEO_REQUEST);
			}
		});
	}
}
