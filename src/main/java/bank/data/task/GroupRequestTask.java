package bank.data.task;

import android.os.AsyncTask;

import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.ServerRequests;
import bank.service.NetService;

/**
 * an async task to send message: asks to join a group, with a reason (code 55); the reply is 411
 * or 412.
 */
public final class GroupRequestTask extends AsyncTask {

	private String to = "";
	private String message = "";

	public GroupRequestTask(String to, String message) {
		this.to = to;
		this.message = message;
	}

	/**
	 * background processing
	 * 
	 * @param params
	 *            arguments for processing
	 * @return an object as the result of operation
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		ServerRequests manager = NetService.connectionManager;
		Packet packet = new Packet((byte) 0, (byte) 55, manager.manager.currentUser.getId(), "00001");
		// The recipient and sender are split by a tab, then sender name, sender id and text are
		// joined by "|".
		packet.setSubField(to + "\t" + manager.manager.currentUser.getName() + "|" + manager.manager.currentUser.getId() + "|" + message);
		new StringBuilder("dp.getSubField()").append(packet.subField);
		return manager.sendPacket(new PacketWrapper(packet));
	}
}
