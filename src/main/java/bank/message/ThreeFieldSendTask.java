/*
 * Joins the first three execute parameters with tabs into the body of a message using the same
 * type byte as CheckedSendTask, sends it on the shared connection without a null check, and
 * returns the send result.
 */
package bank.message;

import android.os.AsyncTask;

import bank.model.User;
import bank.service.NetService;

/**
 *三字段发送
 * ThreeFieldSendTask
 */
public final class ThreeFieldSendTask extends AsyncTask {
    
    @Override
    protected final Object doInBackground(final Object[] params) {
    	
    	String[] values = (String[]) params;
    	ServerConnection server = NetService.dataManager;
    	User user = server.state.user;
    	Message msg = new Message((byte) 0x00, (byte) 0x68, user.getKey(), "00001");
    	msg.setBody(values[0] + "\t" + values[1] + "\t" + values[2]);
    	return server.send(new FramedRequest(msg));
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
		
    	((Boolean) result).booleanValue();
    	super.onPostExecute(result); 
	}
    
}
