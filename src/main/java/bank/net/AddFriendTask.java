package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks for the profile of a user who has just become a friend (code 33, "A\tid"). The reply (410)
 * saves the user, since the id waits in ChatConnection.addedIds.
 */
public final class AddFriendTask extends AsyncTask<String, Void, Boolean> {

	private String friendId;

	public AddFriendTask(String friendId) {
		this.friendId = friendId;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		return NetService.connectionManager.sendAck(friendId);
	}
}
