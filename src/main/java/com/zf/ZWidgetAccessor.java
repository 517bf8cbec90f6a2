package com.zf;

/**
 * Holds the intent interpreter used for widget intents.
 */
public class ZWidgetAccessor {
	private IntentInterpreter intentInterpreter;

	public void setIntentInterpreter(IntentInterpreter interpreter) {
		intentInterpreter = interpreter;
	}
}
