/*
 * Holds one shared instance of the ad network debug settings and exposes it through static methods
 * that take an ad format as an int. Each method converts the int with AdFormat.fromInt and passes
 * it to the inherited instance method of the same name, so native callers can read and set
 * per-format enabled and loading flags.
 */
package com.ixvotix.talrator.debug;

import com.ixvotix.core.debug.AdNetworkDebugSettings;

public class TalratorDebugSettings extends AdNetworkDebugSettings {
	private static final TalratorDebugSettings s_instance = new TalratorDebugSettings();
	
	public static TalratorDebugSettings instance() {
		return s_instance;
	}

	public static boolean isFormatEnabled(int formatId) {
		return s_instance.isFormatEnabled(AdFormat.fromInt(formatId));
	}
	
	public static boolean isFormatLoading(int formatId) {
		return s_instance.isFormatLoading(AdFormat.fromInt(formatId));
	}
	
	public static void setFormatEnabled(int formatId, boolean formatEnabled) {
		s_instance.setFormatEnabled(AdFormat.fromInt(formatId), formatEnabled);
	}

	public static void setFormatLoading(int formatId, boolean formatLoading) {
		s_instance.setFormatLoading(AdFormat.fromInt(formatId), formatLoading);
	}
	
}
