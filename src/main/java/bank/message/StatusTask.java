/*
 * Holds two background senders over the shared connection, each yielding true only when a
 * connection exists and the send succeeds: the outer task sends the two status fields, and the
 * nested InitTask sends the fixed body init.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * 在线状态
 * StatusTask
 */
public final class StatusTask extends AsyncTask {
    
    /**
     * These fields are package-private, so other classes in bank.message can set them before
     * execute; left unset, the body is 0 and 0 joined by a tab.
     */
    String leftValue = "0";
    String rightValue = "0";
    
    @Override
    protected final Object doInBackground(Object[] params) {
		
		boolean result = false;
		if (NetService.dataManager!=null){
			ServerConnection server = NetService.dataManager;
			String left = leftValue;
			String right = rightValue;
			Message msg = new Message((byte) 0x00, (byte) 0x16, server.state.user.getKey(), "00001");
			msg.setBody(left + "\t" + right);
			if (server.send(new FramedRequest(msg))) {
				result = true;
			}
		}	
		return result;
	}
    
    public static final class InitTask extends AsyncTask {
		
		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean result = false;
			if(NetService.dataManager!=null){
				ServerConnection server = NetService.dataManager;
				Message msg = new Message((byte) 0x00, (byte) 0x75, server.state.user.getKey(), "00001");
				msg.setBody("init");
				if (server.send(new FramedRequest(msg))) {
					result = true;
				}
			}			
			return result;
		}
		
	}

}
