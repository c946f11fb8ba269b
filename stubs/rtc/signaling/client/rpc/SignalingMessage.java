// Stand-in for the room signaling SDK's JSON-RPC notification (rtc.signaling.client.rpc; the SDK can't be had here).
package rtc.signaling.client.rpc;

import java.util.Map;

/** A notification: its method and params. */
public class SignalingMessage {
	public final String method;
	private final Map<String, Object> params;

	public SignalingMessage(String method, Map<String, Object> params) {
		this.method = method;
		this.params = params;
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	@Override
	public String toString() {
		return method + " " + params;
	}
}
