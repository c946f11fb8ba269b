package bank.net;

import android.os.AsyncTask;

import bank.data.model.GroupMember;
import bank.service.NetService;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a user into a group: the applicant whose request is agreed to, or oneself on accepting an
 * invitation (code 30 "gid\tuid\tIN", ServerRequests.sendMemberList); the reply "S\tgid" posts
 * 2001, "F" 326.
 */
public final class GroupJoinTask extends AsyncTask<String, Void, Boolean> {

	private String groupId;
	private String userId;

	public GroupJoinTask(String groupId, String userId) {
		this.groupId = groupId;
		this.userId = userId;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		GroupMember member = new GroupMember();
		member.setId(userId);
		List<GroupMember> members = new ArrayList<GroupMember>();
		members.add(member);
		return NetService.connectionManager.sendMemberList(groupId, members);
	}
}
