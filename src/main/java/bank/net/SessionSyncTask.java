package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks for the latest messages of one conversation, up to and with the server's last seq, when
 * the local history does not reach it. Params: session key, the server's last seq (code 36,
 * "key\t(seq + 1)\t0", as SyncTask); the server relays the newest page as flow 16/20 packets.
 */
public final class SessionSyncTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		Packet dp = new Packet((byte) 0, (byte) 36, manager.manager.currentUser.getId(), "00001");
		dp.setSubField(params[0] + "\t" + (Integer.parseInt(params[1]) + 1) + "\t0");
		return manager.sendPacket(new PacketWrapper(dp));
	}
}
