package com.zf.pushes;

import android.content.Context;

/**
 * The "pushLocalScheduler" service the engine schedules local notifications through.
 */
public class ZPushesLocalScheduler {
	private final Context context;

	public ZPushesLocalScheduler(Context context) {
		this.context = context;
	}
}
