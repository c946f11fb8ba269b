package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 *呼叫邀请
 * InviteTask
 */
public final class InviteTask extends AsyncTask {
    
    private String invite = "";
    
    public InviteTask(String inv) {
        super();
        invite = inv;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {

    	// NetService.dataManager and its user must be set before execute, since nothing here
    	// checks for null.
    	ServerConnection server = NetService.dataManager;
    	String body = invite;
		Message msg = new Message((byte) 0x00, (byte) 0x2F, server.state.user.getKey(), "00001");
		// The body ends with a tab after the invite text.
		msg.setBody("INVITE\t" + body + "\t");
		return server.send(new FramedRequest(msg));
    }
    
}
