package bank.data.model;

/**
 * A contact event for the dispatcher: eventType 2 deletes, 5 is a department member, 300 a login
 * or new friend; userId is the current user.
 */
public class MemberEvent {

	public GroupMember member;
	public int eventType;
	public String userId;

	public final void setMember(GroupMember member) {
		this.member = member;
	}

	public final void setType(int eventType) {
		this.eventType = eventType;
	}

	public final void setSelfId(String userId) {
		this.userId = userId;
	}
}
