/*
 * Asks the server in the background for group details with a code 0x1c "account\tG\ttoken" packet;
 * returns false when NetService has no connection manager.
 */
package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

public final class RequestTask extends AsyncTask {

	private String account;
	private String token;

	public RequestTask(String account, String token) {

		this.account = account;
		this.token = token;

	}

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean success = false;
		if (NetService.connectionManager == null) {
			return success;
		}
		success = NetService.connectionManager.sendGroup(account, token);
		return success;
	}

	/**
	 * The result is not used after the task finishes.
	 */
	@Override
	protected final void onPostExecute(Object b) {

	}
}
