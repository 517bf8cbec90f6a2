/*
 * Opens the web video player activity from the game and stops it. It also gives the player's
 * JavaScript callbacks a route onto the game view's thread.
 */
package com.zf.ytplayer;

import android.app.Activity;
import android.content.Intent;

import com.zf.ZActivity;

public class ZWebPlayer {
	public static final int PLAY_VIDEO_REQUEST = 1;
	
	private static Activity context;

	public ZWebPlayer(Activity context){
		this.context = context;
	}
	
	/**
	 * Requires the stored context to be a ZActivity, and queues r onto its game view's thread.
	 */
	public static void runInNativeThread (Runnable r) {
		((ZActivity)context).gameView.queueEvent(r);
	}
	
	public void playVideo(final String url) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent j = new Intent();
				j.setClass(context, ZWebPlayerActivity.activityClass);
				j.putExtra("webViewUrl", url);
				j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivityForResult(j, PLAY_VIDEO_REQUEST);
			}
		});
	}

	public void stopVideo() {
		ZWebPlayerActivity.finishActive();
	}
}
