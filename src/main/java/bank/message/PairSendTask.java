/*
 * Forwards the constructor's strings to the shared connection's sendPair on a background thread,
 * passing the first argument first, and returns its result unchanged; execute parameters are
 * ignored.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * 双参数发送
 * PairSendTask
 */
public final class PairSendTask extends AsyncTask {
    
    private String tag = "";
    private String val = "";
    
    public PairSendTask(String str, String tg) {
        super();
        tag = tg;
        val = str;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
    	
    	return NetService.dataManager.sendPair(val, tag);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
		
	}
    
}
