/*
 * Sends a text message to one user on a background thread through the shared NetService
 * connection. It returns true only when a connection exists and send accepts the framed request.
 */
package cn.velnonia.webrtc;

import android.os.AsyncTask;

import bank.message.FramedRequest;
import bank.message.Message2;
import bank.message.ServerConnection;
import bank.service.NetService;

public final class MessageTasks {
	/**
	 * 发送消息任务
	 * 
	 */
	public static final class SendMessageTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {

			 boolean success = true;
			String[] args = (String[]) params;
			if (NetService.dataManager != null) {
				ServerConnection connection = NetService.dataManager;
				// params must hold two Strings, the target user id then the content, each followed
				// by a tab in the message body.
				String targetUserID = args[0], messageContent = args[1];
				Message2 message = new Message2((byte) 0, (byte) -95,
						connection.session.user.getId(), "00001");
				message.setContent(targetUserID + "\t" + messageContent + "\t");
				if (!connection.send(new FramedRequest(message))) {
					success = false;
				}
			} else {
				success = false;
			}
			return success;
		}
	}
}
