/*
 * Builds one packet from the current user to the stored uin and sends it off the UI thread; the
 * send result becomes the task result, which onPostExecute ignores.
 */
package bank.im.core;

import android.os.AsyncTask;

import bank.data.model.GroupMember;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.ServerRequests;
import bank.service.NetService;

/**
 * Removes a friend (code 27 to the friend); the reply is 310 or 311.
 */
@SuppressWarnings({"rawtypes"})
public final class DeleteFriendTask extends AsyncTask {
    private String uin;

    public DeleteFriendTask(String uin) {
        this.uin = uin;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Nothing here checks connectionManager or its currentUser for null, so both must be set
        // before execute().
        ServerRequests conn = NetService.connectionManager;
        String target = uin;
        GroupMember currentUser = conn.manager.currentUser;
        Packet message = new Packet((byte) 0, (byte) 27, currentUser.getId(), target);
        return conn.sendPacket(new PacketWrapper(message));
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
