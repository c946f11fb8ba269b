package bank.data.task;

import android.os.AsyncTask;

import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.ServerRequests;
import bank.service.NetService;

/**
 *呼叫邀请
 * QueryGroupTask: 邀请码查群 (code 47 "INVITE\t<code>\t"); the reply fills SharedData.currentContact
 * and asks for the group's members (GPPM), or posts 566.
 */
public final class QueryGroupTask extends AsyncTask {
    
    private String invite = "";
    
    public QueryGroupTask(String inv) {
        super();
        invite = inv;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {

    	// NetService.connectionManager and its user must be set before execute, since nothing here
    	// checks for null.
    	ServerRequests server = NetService.connectionManager;
    	String body = invite;
		Packet msg = new Packet((byte) 0x00, (byte) 0x2F, server.manager.currentUser.getId(), "00001");
		// The body ends with a tab after the invite text.
		msg.setSubField("INVITE\t" + body + "\t");
		return server.sendPacket(new PacketWrapper(msg));
    }
    
}
