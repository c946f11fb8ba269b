// Stand-in for the room signaling SDK's JSON-RPC listener (rtc.signaling.client.rpc; the SDK can't be had here).
package rtc.signaling.client.rpc;

/** Gets the room's notifications and the replies to the requests, in the order they came. */
public interface SignalingListener {
	void onNotification(SignalingMessage message);

	void onResponse(SignalingResponse response);
}
