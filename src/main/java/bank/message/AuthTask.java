/*
 * Sends a login request in the background by packing the account, password and device id into one
 * packet keyed by the current user's key and handing it to the shared data manager.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * user auth task
 */
public final class AuthTask extends AsyncTask {

    private String account;
    private String password;
    private String deviceId;

    public AuthTask(String account, String password, String deviceId) {
        this.password = password;
        this.account = account;
        this.deviceId = deviceId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        DataManager manager = NetService.dataManager;
        Message2 packet = new Message2((byte) 0, (byte) 30, manager.appState.self.getKey(), "00001");
        // Each field is followed by a tab, so account a, password p and device d give a\tp\td\t
        // with a trailing tab.
        packet.setData(account + "\t" + password + "\t" + deviceId + "\t");
        return manager.sendRequest(new FramedRequest(packet));
    }

    /**
     * The send result becomes the task's result, but it is ignored here.
     */
    @Override
    protected final void onPostExecute(Object result) {
    }
}
