/*
 * After each drawn frame, lets the activity queue any pending deep-link bonus onto the render
 * thread.
 */
package com.zaldelix.ctrm;

import com.zf.ZRenderer;

import javax.microedition.khronos.opengles.GL10;

public class CtrmRenderer extends ZRenderer {

	CTRMActivity activity;

	public CtrmRenderer(CTRMActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		activity.queuePendingBonus();
	}
}
