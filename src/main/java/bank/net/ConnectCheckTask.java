/*
 * Runs the connection manager's connect off the main thread, giving false when NetService has no
 * manager yet.
 */
package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

public final class ConnectCheckTask extends AsyncTask<Object/*params*/, Void/*progress*/, Boolean/*result*/> {

    @Override
    protected final Boolean doInBackground(Object... params) {
        if (NetService.connectionManager == null) return false;
        else return NetService.connectionManager.connect();
    }
}
