/*
 * Turns an incoming intent into a game code by handing the intent's request code to native code.
 */
package com.zaldelix.ctrm;

import android.content.Intent;

import com.zf.IntentInterpreter;

import java.util.HashMap;
import java.util.Map;

public class WidgetIntentInterpreter extends IntentInterpreter {
	private static final Map<Integer,String> NOTIFICATION_CODES = new HashMap<Integer,String>() {{
		put(1, "SHOWMAP");
		put(2, "SHOWACHIEVEMENTS");
		put(3, "SHOWSTOREHINTS");
		put(4, "SHOWSTOREBOMBS");
		put(5, "SHOWSTORETELEPORTS");
	}};

	@Override
	public int interpret(Intent intent) {
		// An intent with no "requestCode" extra is passed on as -1.
		int requestCode = intent.getIntExtra("requestCode", -1);
		return getCodeForNotification(requestCode);
	}

	public native int getCodeForNotification(int requestCode);

}
