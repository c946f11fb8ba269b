package cn.velnonia.webrtc;

import java.io.Serializable;

/**
 * A video meeting invite as the IM server sends it: the group, the room and its discussion, the
 * one who opened it and up to four of the invited members (name and head). The invited user's id
 * and the member count are taken but not kept.
 */
public final class WebRtcInvite implements Serializable {

	public String groupId;
	public String groupName;
	public String roomUri;
	public String roomId;
	public String discussionId;
	public String publisherHead;
	public String publisherName;
	public String member1Name, member1Head;
	public String member2Name, member2Head;
	public String member3Name, member3Head;
	public String member4Name, member4Head;

	public WebRtcInvite(String selfId, String groupId, String groupName, String roomUri, String roomId,
			String discussionId, String publisherHead, String publisherName, String number, String member1Name,
			String member1Head, String member2Name, String member2Head, String member3Name, String member3Head,
			String member4Name, String member4Head) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.roomUri = roomUri;
		this.roomId = roomId;
		this.discussionId = discussionId;
		this.publisherHead = publisherHead;
		this.publisherName = publisherName;
		this.member1Name = member1Name;
		this.member1Head = member1Head;
		this.member2Name = member2Name;
		this.member2Head = member2Head;
		this.member3Name = member3Name;
		this.member3Head = member3Head;
		this.member4Name = member4Name;
		this.member4Head = member4Head;
	}
}
