/*
 * Checks the link in the background, returning false when there is no data manager and otherwise
 * the data manager's own connection check.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

public final class CheckConnectionTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        if(NetService.dataManager==null){
            return false;
        }
    	return NetService.dataManager.checkConnection();
    }
}
