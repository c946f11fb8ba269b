/*
 * Handles signaling traffic for a call held by a VideoCallActivity. onNotification dispatches on
 * the event's method name. Publish, unpublish and leave events for the other user start or stop
 * its remote stream. ICE candidates are built from the event's fields and handed, by endpointName,
 * to the self or other peer's rtcClient. onResponse applies an SDP answer to the oldest peer in
 * the activity's pendingPeers queue, clears waitingForAnswer and removes that peer, then scans any
 * participant list for the other user already publishing.
 */
package cn.velnonia.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import rtc.signaling.client.model.SignalingParticipant;
import rtc.signaling.client.rpc.SignalingListener;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;

final class VideoCallActivity$7 implements SignalingListener {

	final VideoCallActivity activity;
	VideoCallActivity$7(VideoCallActivity videoCallActivity){
				activity = videoCallActivity;
			}

			@Override
		    public final void onNotification(SignalingMessage event) {
				try {
					switch (event.method) {
					case "participantJoined":
						LogUtil.logLong(event.toString());
						break;
					case "participantPublished":
						LogUtil.logLong(event.getParam("id").toString());
						try {
							// Published events identify the participant by the id param, while the
							// unpublished and left events below use name.
							if (activity.otherUser.getId().equals(event.getParam("id").toString())) {
                                activity.onRemotePublished(activity.otherPeer);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case "participantUnpublished":
						LogUtil.logLong(event.toString());
						try {
							if (activity.otherUser.getId().equals(event.getParam("name").toString())) {
							    VideoCallActivity.onRemoteUnpublished(activity.otherPeer);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case "iceCandidate":
						LogUtil.logLong("1METHOD_ICE_CANDIDATE:" + event.toString());
						LogUtil.logLong("11METHOD_ICE_CANDIDATE:"
								+ "sdpMid:" + event.getParam("sdpMid"));
						LogUtil.logLong("12METHOD_ICE_CANDIDATE:"
								+ "sdpMLineIndex:"
								+ Integer.parseInt(String.valueOf(event
										.getParam("sdpMLineIndex"))));
						LogUtil.logLong("13METHOD_ICE_CANDIDATE:"
								+ "candidate:" + event.getParam("candidate"));

						// sdpMLineIndex goes through String.valueOf before parseInt, so both
						// numeric and text params parse; a malformed value throws, is logged by
						// the outer catch, and the candidate is dropped.
						IceCandidate candidate = new IceCandidate(
								(String) event.getParam("sdpMid"),
								Integer.parseInt(String.valueOf(event
										.getParam("sdpMLineIndex"))),
								(String) event.getParam("candidate"));
						LogUtil.logLong("2METHOD_ICE_CANDIDATE:"
								+ candidate.toString());

						// Candidates whose endpoint matches neither user are dropped.
						if (event.getParam("endpointName").equals(
								activity.selfUser.getId())) {
							activity.selfPeer.rtcClient.addRemoteIceCandidate(candidate);
							LogUtil.logLong("3 self "
									+ "METHOD_ICE_CANDIDATE:"
									+ candidate.toString());
						} else if (event.getParam("endpointName").equals(
								activity.otherUser.getId())) {
							activity.otherPeer.rtcClient.addRemoteIceCandidate(candidate);
							LogUtil.logLong("3 other "
									+ "METHOD_ICE_CANDIDATE:"
									+ candidate.toString());
						}
						break;
					case "participantLeft":
						LogUtil.logLong(event.toString());
						try {
							if (activity.otherUser.getId().equals(event.getParam("name").toString())) {
                                VideoCallActivity.onRemoteUnpublished(activity.otherPeer);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case "sendMessage":
						LogUtil.logLong(event.toString());
						break;
					case "mediaError":
						LogUtil.logLong(event.toString());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

	@Override
	public final void onResponse(SignalingResponse result) {
				boolean answered = false;
				try {

					// answered is set only once an answer is present, so the recovery in the catch
					// below changes the queue only for a failure while applying an answer.
					if (((String) result.result.get("sdpAnswer")) != null) {
						answered = true;

						SessionDescription sd = null;

						// Each answer is applied to the first pending peer, so answers are matched
						// to peers in queue order.
						sd = new SessionDescription(
								SessionDescription.Type.ANSWER,
								(String) result.result.get("sdpAnswer"));
						((CallSession) activity.pendingPeers
								.getFirst()).rtcClient.setRemoteDescription(sd);
						activity.waitingForAnswer = false;
						activity.pendingPeers.removeFirst();
					}
				} catch (Exception e) {
					// A failure applying the answer does not stop the participant check below; the
					// pending peer is dropped so the next one can connect.
					e.printStackTrace();
					if (answered && !activity.pendingPeers.isEmpty()) {
						activity.waitingForAnswer = false;
						activity.pendingPeers.removeFirst();
						activity.handler.sendEmptyMessage(10);
					}
				}

				try {
					// size() is read before the code check, so a response without a participant
					// list throws here and is logged.
					int size = result.participants.size();
					if (result.code.equals("0") && size > 0) {
						for (SignalingParticipant participant : result.participants) {
							// Only a participant in the published state that matches the other
							// user triggers onRemotePublished, as a participantPublished
							// notification would.
							if (participant.state.equals("published")) {
								if (activity.otherUser.getId().equals(participant.id)) {
									activity.onRemotePublished(activity.otherPeer);
								}
							}
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

}
