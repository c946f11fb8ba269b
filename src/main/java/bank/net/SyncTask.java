package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Asks for the messages of one conversation that are missing between two seqs. Params: session
 * key, newest seq, last seq held (code 36, "key\tnewSeq\toldSeq"); the server relays them as flow
 * 16/20 packets.
 */
public final class SyncTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		Packet dp = new Packet((byte) 0, (byte) 36, manager.manager.currentUser.getId(), "00001");
		dp.setSubField(params[0] + "\t" + params[1] + "\t" + params[2]);
		return manager.sendPacket(new PacketWrapper(dp));
	}
}
