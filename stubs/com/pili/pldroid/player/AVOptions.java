// Stand-in for the Pili player SDK's AVOptions (the SDK can't be had here): named integer options.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {

	private final Map<String, Integer> integers = new HashMap<String, Integer>();

	public void setInteger(String key, int value) {
		integers.put(key, Integer.valueOf(value));
	}

	public int getInteger(String key, int defaultValue) {
		Integer value = integers.get(key);
		return value == null ? defaultValue : value.intValue();
	}
}
