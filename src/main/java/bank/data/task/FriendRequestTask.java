package bank.data.task;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks a user to become a friend, with a reason (code 25); the reply is 313 (sent) or 421.
 */
public final class FriendRequestTask extends AsyncTask<String, Void, Boolean> {

	private String friendId;
	private String reason;

	public FriendRequestTask(String friendId, String reason) {
		this.friendId = friendId;
		this.reason = reason;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		return NetService.connectionManager.requestNewFd(friendId, reason);
	}
}
