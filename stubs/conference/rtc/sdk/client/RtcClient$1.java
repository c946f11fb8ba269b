// Stand-in for the conference SDK's factory set-up task (RtcClient$1, which CallSession names; not to be had here).
package conference.rtc.sdk.client;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/** Creates the client's peer connection factory; run on the client's executor. */
public final class RtcClient$1 implements Runnable {
	private final RtcClient client;
	private final Context context;

	public RtcClient$1(RtcClient client, Context context) {
		this.client = client;
		this.context = context;
	}

	@Override
	public void run() {
		client.factory = new PeerConnectionFactory();
	}
}
