package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Refuses a group request: a join request ("R", userId the applicant) or an invitation ("IR",
 * userId oneself) (code 30 "gid\tuid\tanswer", as GroupJoinTask agrees with "IN"); the reply
 * "S\tgid" posts 2001, "F" 326.
 */
public final class GroupInviteTask extends AsyncTask<String, Void, Boolean> {

	private String groupId;
	private String userId;
	private String answer;

	public GroupInviteTask(String groupId, String userId, String answer) {
		this.groupId = groupId;
		this.userId = userId;
		this.answer = answer;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		Packet dp = new Packet((byte) 0, (byte) 30, manager.manager.currentUser.getId(), "00001");
		dp.setSubField(groupId + "\t" + userId + "\t" + answer);
		return manager.sendPacket(new PacketWrapper(dp));
	}
}
