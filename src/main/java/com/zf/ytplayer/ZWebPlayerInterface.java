/*
 * Bridge called by the player page's JavaScript and by the activity's back key. Each callback
 * closes the player where needed and posts the matching native callback to the game view's thread
 * through ZWebPlayer.runInNativeThread.
 */
package com.zf.ytplayer;

import android.webkit.JavascriptInterface;

public class ZWebPlayerInterface {	
	private static final int WEB_PLAYER_STATE_ENDED = 0;
	public static native void onStateChanged(int state);
	public static native void onClosed();
	public static native void onOpenYoutube();
	public static native void onConnectionError();
	
	public void onBackPressed() {
		onPlayerClose(WEB_PLAYER_STATE_ENDED);//force end
	}
	
	@JavascriptInterface
	public void onPlayerStateChange(final int state) {
		// State 0 means the video ended, so the player closes first and the state is still passed
		// on afterwards.
		if( state == WEB_PLAYER_STATE_ENDED){
			ZWebPlayerActivity.finishActive();
		}
		ZWebPlayer.runInNativeThread(new Runnable() {
			@Override
			public void run() {
				ZWebPlayerInterface.onStateChanged(state);
			}
		});
	}
	
	@JavascriptInterface
	public void onPlayerClose(int state){
		ZWebPlayerActivity.finishActive();
		ZWebPlayer.runInNativeThread(new Runnable() {
			@Override
			public void run() {
				ZWebPlayerInterface.onClosed();
			}
		});
	}
}
