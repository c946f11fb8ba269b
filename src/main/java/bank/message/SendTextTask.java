/*
 * Hands the constructor's text to the shared connection's sendText in the background and returns
 * its result; execute parameters are ignored.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 *会话发送
 * SendTextTask
 */
public final class SendTextTask extends AsyncTask {

    //会话内容
    private String text;

    public SendTextTask(String txt) { text = txt; }

    @Override
    protected final Object doInBackground(Object[] params) {

    	return NetService.dataManager.sendText(text);
    }

    @Override
    protected final void onPostExecute(Object result) {

	}

}
