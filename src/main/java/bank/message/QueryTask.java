/*
 * Runs NetService.dataManager.query with the stored key and value on a background thread and
 * returns the result; onPostExecute does nothing with it.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

@SuppressWarnings({"rawtypes"})
public final class QueryTask extends AsyncTask {

    private String key;
    private String value;

    public QueryTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return NetService.dataManager.query(key, value);
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
