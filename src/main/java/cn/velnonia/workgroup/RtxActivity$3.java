/*
 * Background task that waits for NetService.connectionManager to appear, polling once per second
 * while AppContext reports the service running. It then starts a session through ServiceStarter
 * with the stored user id and session key. If the manager or either credential is still missing,
 * it only logs.
 */
package cn.velnonia.workgroup;

import bank.app.AppContext;
import bank.app.ServiceStarter;
import bank.service.NetService;

import cn.velnonia.webrtc.Logger;

final class RtxActivity$3 implements Runnable {

	final RtxActivity activity;

	RtxActivity$3(RtxActivity rtxActivity) {
		this.activity = rtxActivity;
	}

	@Override
	public final void run() {
		try {

			// The loop ends when the manager appears or serviceRunning turns false; an interrupt
			// is printed and polling continues.
			while (NetService.connectionManager == null
					&& AppContext.getInstance().serviceRunning) {
				Logger.log("NetService Null");
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// Checked again because the loop may have ended only because the service stopped.
			if (NetService.connectionManager != null
					&& AppContext.getInstance().userId != null
					&& AppContext.getInstance().sessionKey != null) {
				final String userId = AppContext
						.getInstance().userId;
				final String sessionKey = AppContext
						.getInstance().sessionKey;

				ServiceStarter.start(
						userId, sessionKey);

			} else {
				Logger.log("NetService Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
