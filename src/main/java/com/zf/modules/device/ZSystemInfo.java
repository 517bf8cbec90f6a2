/*
 * Wraps the activity that the ServiceLocator reports as current when createServiceInstance runs,
 * and registers one ZSystemInfo built on it. getPackageName and getAppVersion read from that
 * activity, while getLocaleStatic works without an instance.
 */
package com.zf.modules.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.zf3.core.ServiceLocator;

import java.util.Locale;

/**
 * Device and app information, registered in the ServiceLocator.
 */
public class ZSystemInfo {
	private final Activity activity;

	private ZSystemInfo(Activity activity) {
		this.activity = activity;
	}

	public static void createServiceInstance() {
		ServiceLocator.getInstance().register(new ZSystemInfo(ServiceLocator.getInstance().getCurrentActivity()));
	}

	/**
	 * The device's language code, with "br" for Portuguese and "he" for Hebrew.
	 */
	public static String getLocaleStatic() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("pt")) {
			return "br";
		}
		// Java's Locale can report Hebrew under the legacy code "iw", so that is the code compared
		// here.
		if (language.equals("iw")) {
			return "he";
		}
		return language;
	}

	public String getPackageName() {
		return activity.getPackageName();
	}

	public String getAppVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
