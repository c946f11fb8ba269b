/*
 * Sends a message with no body, keyed by the current user's key, and returns the send result; the
 * connection is read without a null check, so it must be set before execute.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 *状态同步
 * SyncStateTask
 */
public final class SyncStateTask extends AsyncTask {

    public SyncStateTask() { super(); }

    @Override
    protected final Object doInBackground(Object[] params) {
    	
		ServerConnection server = NetService.dataManager;
		Message msg = new Message((byte)0x00, (byte) 0x66, server.state.user.getKey(), "00001");
		return server.send(new FramedRequest(msg));
    }

}
