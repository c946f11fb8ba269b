/*
 * A plain holder of one call record as fourteen string fields, all set at once by the constructor.
 * It is Serializable so it can pass through Java serialization whole.
 */
package cn.velnonia.webrtc;

import java.io.Serializable;

/**
 * A video meeting or call (one webrtc_db1 row). The fields follow the table's columns.
 */
public class CallRecord implements Serializable {

	public String selfId;
	public String groupId;
	public String groupName;
	public String roomUri;
	public String roomId;
	public String discussionId;
	public String targetHead;
	public String targetName;
	public String state;
	public String time;
	public String num;
	public String hasRead;
	public String number;
	public String isSelfCreated;

	/**
	 * The parameters follow the field order. Since every one is a String, swapping two of them
	 * compiles without error.
	 */
	public CallRecord(String selfId, String groupId, String groupName, String roomUri, String roomId,
			String discussionId, String targetHead, String targetName, String state, String time,
			String num, String hasRead, String number, String isSelfCreated) {
		this.selfId = selfId;
		this.groupId = groupId;
		this.groupName = groupName;
		this.roomUri = roomUri;
		this.roomId = roomId;
		this.discussionId = discussionId;
		this.targetHead = targetHead;
		this.targetName = targetName;
		this.state = state;
		this.time = time;
		this.num = num;
		this.hasRead = hasRead;
		this.number = number;
		this.isSelfCreated = isSelfCreated;
	}
}
