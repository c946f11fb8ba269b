/*
 * Sends the first execute parameter as the body of a message keyed by the current user's key, and
 * yields true only when a connection exists and its send succeeds.
 */
package bank.message;

import android.os.AsyncTask;

import bank.model.User;
import bank.service.NetService;

/**
 *用户搜索操作
 * QueryUserTask
 */
public final class QueryUserTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object[] params) {

		boolean result = false;
		String[] values = (String[]) params;

		if(NetService.dataManager!=null){

			ServerConnection server = NetService.dataManager;
			String body = values[0];
			User user = server.state.user;
			Message msg = new Message((byte) 0x00, (byte) 0x65, user.getKey(), "00001");
			msg.setBody(body);
			if (server.send(new FramedRequest(msg))) {
				result = true;
			}
		}
		return result;
	}

}
