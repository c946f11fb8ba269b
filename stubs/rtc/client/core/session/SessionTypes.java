// Stand-in for the signaling SDK's session record (rtc.client.core.session.SessionTypes; the SDK can't be had here).
package rtc.client.core.session;

import conference.rtc.sdk.client.RtcClient;

/** One stream and the client that carries it. */
public class SessionTypes {
	public String streamLabel;
	public RtcClient client;
}
