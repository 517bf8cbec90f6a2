package com.zf;

import java.util.HashMap;
import java.util.Map;

/**
 * Name-to-object registry through which native code looks up the Java services.
 */
public class ZJNIManager {
	private final Map<String, Object> objects = new HashMap<>();

	public void put(String name, Object object) {
		objects.put(name, object);
	}

	public Object get(String name) {
		return objects.get(name);
	}
}
