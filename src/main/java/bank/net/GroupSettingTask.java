/*
 * Sends one code-0x6B packet from the current user carrying an action and a target, plus a detail
 * for some actions, and returns whether the send succeeded.
 */
package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 *会话操作
 * GroupSettingTask
 */
public final class GroupSettingTask extends AsyncTask {
    
    private String action = "";
    private String target = "";
    private String detail = "";
    
    public GroupSettingTask(String act, String trg, String dtl) {
        super();
        action = act;
        target = trg;
        detail = dtl;
    }
    
	@Override
    protected final Object doInBackground(Object[] params) {
		
		boolean result = false;
		// With no connection the task returns false without sending anything.
		if(NetService.connectionManager!=null){
			ServerRequests server = NetService.connectionManager;
			String act = action;
			String trg = target;
			String dtl = detail;
			Packet msg = new Packet((byte) 0x00, (byte) 0x6B, server.manager.currentUser.getId(), "00001");
			// Only these four actions carry the third field; for any other action, e.g. ("X",
			// "g1", "d"), just "X\tg1" is sent and the detail is dropped.
			if (!act.equals("DISTURB") && !act.equals("TOP") && !act.equals("UNDO") && !act.equals("UNREAD")) {
				msg.setSubField(act + "\t" + trg);
			} else {
				// 这几种操作需要附带详情
				msg.setSubField(act + "\t" + trg + "\t" + dtl);
			}
			if (server.sendPacket(new PacketWrapper(msg))) {
				result = true;
			}
		}		
		return result;
    }
    
}
