/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, storing String and int
 * values by key. The first getInstance call creates the instance, and later callers get the same
 * object whatever context they pass. The getX and putX names only forward to the get and put
 * overloads.
 */
package bank.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's settings, in one SharedPreferences file.
 */
public final class Preferences {

	private static Preferences instance;
	public Context context;
	private final SharedPreferences shared;

	private Preferences(Context context) {
		// The application context is kept rather than the caller's, so the long-lived singleton
		// does not hold an Activity.
		this.context = context.getApplicationContext();
		this.shared = this.context.getSharedPreferences("ALIM", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}

	public String get(String key, String defValue) {
		return shared.getString(key, defValue);
	}

	public int get(String key, int defValue) {
		// SharedPreferences throws ClassCastException here if the key was stored as a String.
		return shared.getInt(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return get(key, defValue);
	}

	public String getString(String key, String defValue) {
		return get(key, defValue);
	}

	public void put(String key, String value) {
		// commit writes synchronously on the calling thread, and its success result is dropped.
		shared.edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		shared.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, value);
	}
}
