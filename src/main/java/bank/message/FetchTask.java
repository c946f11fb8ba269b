/*
 * Runs a fetch for one uin on a background thread through the shared NetService.dataManager,
 * always passing "0" as the second argument; onPostExecute does nothing with the result.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

@SuppressWarnings({"rawtypes"})
public final class FetchTask extends AsyncTask {
    private String uin;

    public FetchTask(String uin) {
        this.uin = uin;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return NetService.dataManager.fetch(uin, "0");
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
