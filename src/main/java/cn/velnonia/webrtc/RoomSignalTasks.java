package cn.velnonia.webrtc;

import android.os.AsyncTask;

import bank.service.NetService;

public final class RoomSignalTasks {

	/**
	 * Sends a room command for a one-to-one call: params[0] the command (ENTER, END), params[1] the
	 * room id. Returns false when there is no server connection.
	 */
	public static final class SignalTask extends AsyncTask<String, Object, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			if (NetService.connectionManager == null) {
				return false;
			}
			return NetService.connectionManager.sendTriple(params[1], params[0], null);
		}
	}
}
