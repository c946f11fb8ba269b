/*
 * Sends a three-field message built from the first parameter to the shared server connection in
 * the background, and yields whether the send succeeded; a null connection gives false.
 */
package bank.message;

import android.os.AsyncTask;

import bank.model.User;
import bank.service.NetService;

/**
 *校验后发送
 * CheckedSendTask
 */
public final class CheckedSendTask extends AsyncTask {
    
    @Override
    protected final Object doInBackground(final Object[] params) {
    	
		boolean result = true;
		String[] values = (String[]) params;
    	if (NetService.dataManager!=null) {
    		ServerConnection server = NetService.dataManager;
    		String target = values[0];
    		// 第二个参数必须是整数
    		Integer.parseInt(values[1]);
    		User user = server.state.user;
    		Message msg = new Message((byte) 0x00, (byte) 0x68, user.getKey(), "00001");
    		msg.setBody(target + "\t2147483647\t0");
    		if (!server.send(new FramedRequest(msg)))
    			result = false;
    	} else
    		result = false;
		
		return result;
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
		
    	((Boolean) result).booleanValue();
    	super.onPostExecute(result); 
	}
    
}
