/*
 * Tracks the phone's call state and pauses or resumes the game's renderer and sound around calls.
 * Ringing and off-hook both count as being in a call, and idle ends it. GameSurfaceView reads
 * isInCall so that it does not resume rendering during a call.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf.util.Logger;

public class CallStateListener extends PhoneStateListener {

	private GameSurfaceView gameView;
	private boolean inCall = false;
	private ZSoundPlayer soundPlayer;

	public CallStateListener(GameSurfaceView surface, ZSoundPlayer player) {
		soundPlayer = player;
		gameView = surface;
	}

	public boolean isInCall() {
		return inCall;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Any other state value is ignored and leaves inCall unchanged.
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Logger.log("PhoneStateListener", "CALL_STATE_IDLE");
				inCall = false;
				gameView.resumeIfFocused();
				soundPlayer.callFinished();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Logger.log("PhoneStateListener", "CALL_STATE_OFFHOOK");
				inCall = true;
				gameView.pauseIfFocused();
				soundPlayer.callStarted();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Logger.log("PhoneStateListener", "CALL_STATE_RINGING");
				inCall = true;
				gameView.pauseIfFocused();
				soundPlayer.callStarted();
				break;
		}
	}

}
