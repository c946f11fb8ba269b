/*
 * Runs the shared data manager's connection check in the background, so the data manager must
 * already exist when the task executes.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

public final class ConnectTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        return NetService.dataManager.checkConnection();
    }
}
