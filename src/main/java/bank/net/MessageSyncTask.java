package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks for the messages of one conversation that came after the last seq held here, when the
 * local history is whole up to it. Params: session key, last seq (code 36, "key\tMAX\tseq", as
 * SyncTask); the server relays them as flow 16/20 packets.
 */
public final class MessageSyncTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		Packet dp = new Packet((byte) 0, (byte) 36, manager.manager.currentUser.getId(), "00001");
		dp.setSubField(params[0] + "\t" + Integer.MAX_VALUE + "\t" + params[1]);
		return manager.sendPacket(new PacketWrapper(dp));
	}
}
