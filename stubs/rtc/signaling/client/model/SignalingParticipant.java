// Stand-in for the room signaling SDK's member entry (rtc.signaling.client.model; the SDK can't be had here).
package rtc.signaling.client.model;

/** A member of the room and whether its camera stream is published. */
public class SignalingParticipant {
	public final String id;
	public final String state;

	public SignalingParticipant(String id, String state) {
		this.id = id;
		this.state = state;
	}

	@Override
	public String toString() {
		return id + ":" + state;
	}
}
