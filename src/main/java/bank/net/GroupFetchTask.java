package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks for the members of a group just joined, from version "0" (code 42, "gid\t0"); the reply
 * fills the stored group (331/328).
 */
public final class GroupFetchTask extends AsyncTask<String, Void, Boolean> {

	private String groupId;

	public GroupFetchTask(String groupId) {
		this.groupId = groupId;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		return NetService.connectionManager.sendRename(groupId, "0");
	}
}
