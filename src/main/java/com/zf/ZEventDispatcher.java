/*
 * Holds one pending event id in a static field shared by every instance. addEvent overwrites it,
 * getNextEvent returns it and resets it to 0 when clear is true, and clearEvent resets it to 0.
 */
package com.zf;

import android.content.Context;

import com.zf.util.Logger;

public class ZEventDispatcher {
	private Context context;
	private static int event;
	public ZEventDispatcher(Context context) {
		this.context = context;
	}
	public void addEvent(int event) {
		ZEventDispatcher.event = event;
        Logger.log("Event Dispatcher", "event added: " + event);
	}
	public void clearEvent() {
        Logger.log("Event Dispatcher", "event cleared");
		ZEventDispatcher.event = 0;
	}
    public int getNextEvent(boolean clear) {
        final int event = ZEventDispatcher.event;
        Logger.log("Event Dispatcher", "event id read: " + event);
        if (clear)
            clearEvent();
		return event;
	}
}
