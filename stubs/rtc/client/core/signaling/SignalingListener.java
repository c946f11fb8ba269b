// Stand-in for the signaling SDK's media state callbacks (rtc.client.core.signaling.SignalingListener; the SDK can't be had here).
package rtc.client.core.signaling;

/** The state of the channel's own offers: answered (publish, subscribe) or refused. */
public interface SignalingListener {
	void onPublish();

	void onSubscribe(String streamName);

	void onPublishFail(String reason);
}
