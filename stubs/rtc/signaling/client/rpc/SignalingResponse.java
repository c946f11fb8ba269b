// Stand-in for the room signaling SDK's JSON-RPC reply (rtc.signaling.client.rpc; the SDK can't be had here).
package rtc.signaling.client.rpc;

import java.util.List;
import java.util.Map;

import rtc.signaling.client.model.SignalingParticipant;

/**
 * A reply: the request id as text, the result's fields (an error's fields for a refusal) and,
 * for joinRoom, the members already in the room.
 */
public class SignalingResponse {
	public final String code;
	public final Map<String, Object> result;
	public final List<SignalingParticipant> participants;

	public SignalingResponse(String code, Map<String, Object> result, List<SignalingParticipant> participants) {
		this.code = code;
		this.result = result;
		this.participants = participants;
	}

	@Override
	public String toString() {
		return code + " " + result + " " + participants;
	}
}
