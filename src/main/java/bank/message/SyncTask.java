/*
 * Sends a message whose body is the fixed text SYNC and 0, separated by a tab and keyed by the
 * current user, and yields true only when a connection exists and the send succeeds.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 *状态同步
 * SyncTask
 */
public final class SyncTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
		
		boolean result = false;
		if(NetService.dataManager!=null){
			ServerConnection server = NetService.dataManager;
			Message msg = new Message((byte) 0x00, (byte) 0x6A, server.state.user.getKey(), "00001");
			msg.setBody("SYNC\t0");
			if (server.send(new FramedRequest(msg))) {
				result = true;
			}
		}		
		return result;
    }
    
}
