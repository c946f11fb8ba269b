package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * After login: asks for what arrived while the user was away (code 36, the sync request); the
 * server relays it as flow 16/20 packets.
 */
public final class LoadHistoryTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		return NetService.connectionManager.requestSync();
	}
}
