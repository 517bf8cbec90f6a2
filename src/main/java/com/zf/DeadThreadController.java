package com.zf;

import com.zf.util.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Installed as the default handler. It logs the thread's death, then runs at most one recovery
 * action; with none, the handler it replaced ends the process as before.
 */
public class DeadThreadController implements Thread.UncaughtExceptionHandler {

	public interface RecoveryAction {

		public void recover();

	}

	public Map<String, RecoveryAction> handlers = new TreeMap<>();
	private final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.log("ZDeadThreadController", "Thread " + thread.getName() + " died, exception was: ");
		ex.printStackTrace();
		Logger.log("ZDeadThreadController", "Trying to handling exception");

		// Frames are scanned innermost first, with keys in sorted order. The first key found in a
		// class or method name wins; with no match, the replaced handler gets the exception.
		for (StackTraceElement element : ex.getStackTrace()) {
			for (String key : handlers.keySet()) {
				if (element.getClassName().contains(key) || element.getMethodName().contains(key)) {
					Logger.log("ZDeadThreadController", "Handle found! I hope, we will not die!");
					handlers.get(key).recover();
					return;
				}
			}
		}
		if (systemHandler != null) {
			systemHandler.uncaughtException(thread, ex);
		}
	}

}
