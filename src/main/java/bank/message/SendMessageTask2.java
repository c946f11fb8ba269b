package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * an async task to send message
 */
public final class SendMessageTask2 extends AsyncTask {

	private String to = "";
	private String message = "";

	public SendMessageTask2(String to, String message) {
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
		DataManager manager = NetService.dataManager;
		Message2 packet = new Message2((byte) 0, (byte) 55, manager.appState.self.getKey(), "00001");
		// The recipient and sender are split by a tab, then sender name, sender id and text are
		// joined by "|".
		packet.setData(to + "\t" + manager.appState.self.getName() + "|" + manager.appState.self.getId() + "|" + message);
		new StringBuilder("dp.getSubField()").append(packet.subField);
		return manager.sendRequest(new FramedRequest(packet));
	}
}
