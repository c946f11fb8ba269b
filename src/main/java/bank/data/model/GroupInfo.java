/*
 * A group record built on SessionInfo: id, name and headUrl are the inherited fields, and the
 * getters and setters here are aliases over those or over this class's own fields. Several names
 * reach one field; for example, setDescription and setDesc both write description, setUpdateTime
 * writes version, and getOwnerId reads owner. Both lists start empty and are returned directly, so
 * callers change them in place.
 */
package bank.data.model;

import java.util.ArrayList;

/**
 * A group. groupType is "C" for a group the system created for the organisation and "G" for
 * one users created; type (from SessionInfo) is the session kind, 10 or 14.
 */
public class GroupInfo extends SessionInfo {

	public String groupType;
	public String description;
	public String notice;
	public String owner;
	public String order;
	public String version;
	public String memberVersion;
	public String memberCount;
	/**
	 * members and memberIds are separate lists, and nothing here keeps them in step.
	 */
	public ArrayList<GroupMember> members = new ArrayList<GroupMember>();
	private ArrayList<String> memberIds = new ArrayList<String>();
	public boolean membersLoaded;
	public boolean quit;
	public boolean locked;
	public String role;
	public String remark;
	public String alias;
	public String matchedMembers;
	public String inviteNumber;
	public String serverId;
	public String impGroupId;
	public String detail;
	public String prefix;
	public String extra;
	public boolean visible;

	public GroupInfo() {

	}

	public GroupInfo(String id) {
		this.id = id;
	}

	public GroupInfo(String id, String name, String order, String version) {
		this.id = id;
		this.name = name;
		this.order = order;
		this.version = version;
	}

	public GroupInfo(String id, String name, String order, String version, String headUrl) {
		// Chains to the four-argument constructor, then sets the inherited headUrl.
		this(id, name, order, version);
		this.headUrl = headUrl;
	}

	public final String getGroupId() {
		return id;
	}

	public final void setGroupId(String id) {
		this.id = id;
	}

	public final String getGroupName() {
		return name;
	}

	public final void setGroupName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setDesc(String description) {
		this.description = description;
	}

	public final String getOwnerId() {
		return owner;
	}

	public final void setUpdateTime(String version) {
		this.version = version;
	}

	public final ArrayList<GroupMember> getMembers() {
		return members;
	}

	public final ArrayList<String> getMemberIds() {
		return memberIds;
	}
}
