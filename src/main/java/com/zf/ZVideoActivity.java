/*
 * Plays a video from the app's raw resources in full screen and closes as soon as playback
 * completes, the screen is touched or back is pressed. The resource name, the mute flag and the
 * aspect flag come from the starting intent. onPrepared applies the mute and, when requested,
 * resizes the view to keep the video's proportions. onPause and onResume pause and restart the
 * view along with the activity.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

public class ZVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

	private boolean muted;

	private Runnable pendingRunnable = null;
	private VideoView videoView;

	private boolean keepAspect = false;

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void enterFullScreen() {
		ZActivities.makeFullScreen(this);
	}

	public static native void nativePlaybackFinished();

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen mode and the no-title feature are both requested before setContentView,
		// which Android requires for requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		enterFullScreen();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// No system UI hide flags are set.
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && pendingRunnable != null) {
						pendingRunnable.run();
					}
				}

			});
		}
		// The layout and view ids are looked up by name at run time; if either is absent,
		// getIdentifier returns 0 and inflating the layout fails.
		int resourceId = getResources().getIdentifier("video_view", "layout", getPackageName());
		int playerViewId = getResources().getIdentifier("video_player", "id", getPackageName());
		View playerView = View.inflate(this, resourceId, null);
		videoView = playerView.findViewById(playerViewId);
		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
		videoView.requestFocus();
		setContentView(playerView);
		muted = getIntent().getBooleanExtra("mute", false);
		keepAspect = getIntent().getBooleanExtra("saveAspect", false);
		String path   = getIntent().getStringExtra("moviePath");
		String videoName = path.substring(0, path.lastIndexOf('.'));
		Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName);
		videoView.setVideoURI(videoUri);
		videoView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		// Pause the VideoView.
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (muted) {
			// Setting volume 0 on both channels silences the video without stopping it.
			mp.setVolume(0, 0);
		}
		if (keepAspect) {
			float videoAspectRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			int screenWidth = size.x;
			int screenHeight = size.y;
			float screenAspectRatio = screenWidth/(float)screenHeight;

			ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
			// A video wider than the screen fills the width and is letterboxed; for example,
			// 1920x1080 (1.78) on a 1280x800 screen (1.6) becomes 1280x720. Otherwise the video
			// fills the height, so a 4:3 video on the same screen becomes 1066x800.
			if (videoAspectRatio > screenAspectRatio) {
				layoutParams.width = screenWidth;
				layoutParams.height = (int) (screenWidth / videoAspectRatio);
			} else {
				layoutParams.width = (int) (screenHeight * videoAspectRatio);
				layoutParams.height = screenHeight;
			}
			videoView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		videoView.start();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch event, including the first press, ends playback.
		finish();
		return true;
	}


    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && pendingRunnable != null) {
        	pendingRunnable.run();
        }
    }

}
