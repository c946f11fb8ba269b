package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * 发送信息异步任务
 */
@SuppressWarnings({"rawtypes"})
public final class SendMessageTask extends AsyncTask {
    private String uin;
    private String content;

    public SendMessageTask(String uin, String content) {
        this.uin = uin;
        this.content = content;
    }

    // NetService.dataManager and its current user are read without checks, so they must be set
    // before execute(). The send result is returned.
    @Override
    protected final Object doInBackground(Object[] params) {

        ServerConnection conn = NetService.dataManager;
        String target = uin;
        String text = content;
        Message2 message = new Message2((byte) 0x1A,
                conn.session.currentUser.getKey(), target, text);
        new StringBuilder().append(conn.session.currentUser.getKey()).append(" ").append(target).append(" ").append(text);
        return conn.send(new FramedRequest(message));
    }

    @Override
    protected final void onPostExecute(Object result) {
    }

}
