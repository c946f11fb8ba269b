package bank.core.data;

import android.content.Context;

import bank.data.model.GroupMember;
import bank.userdb.SqliteUserStore;

/**
 * The account that last logged in on this device: its id as the login reply stored it in
 * rtx_user_self, and its own row in rtx_user.
 */
public final class AccountStore {

	private static AccountStore instance;
	private final SqliteUserStore userStore;

	private AccountStore(Context context) {
		userStore = SqliteUserStore.getInstance(context);
	}

	public static synchronized AccountStore getInstance(Context context) {
		if (instance == null) {
			instance = new AccountStore(context);
		}
		return instance;
	}

	/** The stored user, or null when none has logged in or its row is gone. */
	public GroupMember getUserInfo() {
		String id = userStore.getSelfId();
		return id == null ? null : userStore.getUser(id);
	}
}
