package bank.data.model;

/**
 * A group event for the dispatcher: type is the event code (306, 319, 322, 406 ...), userId the
 * current user.
 */
public class GroupMessage {

	public GroupInfo group;
	public GroupMember member;
	public int type;
	public String userId;

	public final void setGroup(GroupInfo group) {
		this.group = group;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setSelfId(String userId) {
		this.userId = userId;
	}
}
