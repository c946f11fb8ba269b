package cn.velnonia.webrtc;

/**
 * One member of a meeting room and the member's state "IN|audio|video" as the IM server sends it
 * (room snapshot 1309 and state changes 1311): IN or NOTIN, ON or OFF, and ON, OFF or a queue
 * position.
 */
public final class ParticipantInfo {

	public String userId;
	public String state;

	public ParticipantInfo(String userId, String state) {
		this.userId = userId;
		this.state = state;
	}
}
