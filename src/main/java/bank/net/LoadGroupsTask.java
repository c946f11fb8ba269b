package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * After login: asks for all of the user's groups (code 117, answered with "S\tGPM" records).
 */
public final class LoadGroupsTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		Packet dp = new Packet((byte) 0, (byte) 117, manager.manager.currentUser.getId(), "00001");
		dp.setSubField("GPM\t0");
		return manager.sendPacket(new PacketWrapper(dp));
	}
}
