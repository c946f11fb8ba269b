package bank.message;

import android.os.AsyncTask;

import bank.model.Stop;
import bank.service.NetService;

@SuppressWarnings({"rawtypes"})
public final class StatusTask2 extends AsyncTask {
    private String uin;

    public StatusTask2(String uin) {
        this.uin = uin;
    }

    // Needs a connection with a current user. The send result is returned and then ignored by
    // onPostExecute.
    @Override
    protected final Object doInBackground(Object[] params) {
        ServerConnection conn = NetService.dataManager;
        String target = uin;
        Stop currentUser = conn.session.currentUser;
        Message2 message = new Message2((byte) 0, (byte) 27, currentUser.getKey(), target);
        return conn.send(new FramedRequest(message));
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
