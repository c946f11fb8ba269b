package bank.core.userdb;

import android.content.Context;

import bank.tools.Preferences;

/**
 * How many items of each kind (KNOWLEDGE, EXAM ...) a user has not read yet, kept in the app's
 * preferences.
 */
public final class UnreadCountStore {
	private static UnreadCountStore instance;
	private final Preferences preferences;

	private UnreadCountStore(Context context) {
		preferences = Preferences.getInstance(context);
	}

	public static synchronized UnreadCountStore getInstance(Context context) {
		if (instance == null) {
			instance = new UnreadCountStore(context);
		}
		return instance;
	}

	public int getCount(String userId, String type) {
		return preferences.get("unread_" + userId + "_" + type, 0);
	}

	public void setCount(String userId, String type, int count) {
		preferences.put("unread_" + userId + "_" + type, count);
	}
}
