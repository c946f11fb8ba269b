// Stand-in for the conference SDK's session roles (conference.rtc.sdk.client.SessionTypes; not to be had here).
package conference.rtc.sdk.client;

public class SessionTypes {
	/** SELF publishes the local media, OTHER receives one member's. */
	public enum Role {
		SELF, OTHER
	}
}
