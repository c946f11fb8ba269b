/*
 * Sends a message with no body, keyed by AppContext's current user id rather than the connection
 * state's user key, and returns the send result; the connection must already be set.
 */
package bank.message;

import android.os.AsyncTask;

import bank.app.AppContext;
import bank.service.NetService;

/**
 * 系统就绪通知
 * SysReadyTask
 */
public final class SysReadyTask extends AsyncTask {


    public SysReadyTask(){
    	super();


    }

    @Override
    protected final Object doInBackground(Object[] params) {
		ServerConnection server = NetService.dataManager;
		Message msg = new Message((byte) 0x00, (byte) 0x17, AppContext.CurrentUser.getId(), "00001");

		Boolean send = server.send(new FramedRequest(msg));
		return send;
    }

}
