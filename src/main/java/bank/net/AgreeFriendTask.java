package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * 发送信息异步任务: answers a friend request (code 26 to the applicant, "S" agrees, "F" refuses);
 * the reply is 316.
 */
@SuppressWarnings({"rawtypes"})
public final class AgreeFriendTask extends AsyncTask {
    private String uin;
    private String content;

    public AgreeFriendTask(String uin, String content) {
        this.uin = uin;
        this.content = content;
    }

    // NetService.connectionManager and its current user are read without checks, so they must be set
    // before execute(). The send result is returned.
    @Override
    protected final Object doInBackground(Object[] params) {

        ServerRequests conn = NetService.connectionManager;
        String target = uin;
        String text = content;
        Packet message = new Packet((byte) 0x1A,
                conn.manager.currentUser.getId(), target, text);
        new StringBuilder().append(conn.manager.currentUser.getId()).append(" ").append(target).append(" ").append(text);
        return conn.sendPacket(new PacketWrapper(message));
    }

    @Override
    protected final void onPostExecute(Object result) {
    }

}
