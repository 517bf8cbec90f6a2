package com.zf;

import android.content.Intent;

/**
 * Turns an intent that reached the game activity into an event id for the event dispatcher.
 */
public abstract class IntentInterpreter {
	public abstract int interpret(Intent intent);
}
