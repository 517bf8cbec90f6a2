package com.zf;

import android.content.Context;

/**
 * The "reviewRequest" service the engine asks for an app review through.
 */
public class ZReviewRequest {
	private final Context context;
	private final GameSurfaceView view;

	public ZReviewRequest(Context context, GameSurfaceView view) {
		this.context = context;
		this.view = view;
	}
}
