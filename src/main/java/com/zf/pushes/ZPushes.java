package com.zf.pushes;

import com.zf.Lifecycle;

/**
 * The push that opened the game activity, read by the engine; ZActivity fills or resets it.
 */
public class ZPushes implements Lifecycle {
	public enum PushType {
		None, Local, Remote
	}

	public static int pushType = PushType.None.ordinal();
	public static int pushId = -1;
	public static String pushTitle = "";
	public static String pushMessage = "";

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnDestroy() {
	}
}
