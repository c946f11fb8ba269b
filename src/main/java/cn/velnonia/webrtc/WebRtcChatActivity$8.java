/*
 * Keeps the call's peer connections in step with signalling events. Participant ids from
 * notifications and responses are matched against the userId of each CallSession in the activity's
 * members list, and only the first match is used. Publish events, and published participants in a
 * response, go to queueForConnect; unpublish and leave events go to markLeft; ICE candidates go to
 * the matching session's rtcClient. An SDP answer is applied to the session at the head of
 * connectQueue, which is then dequeued and the connecting flag cleared.
 */
package cn.velnonia.webrtc;

import java.util.Iterator;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import rtc.signaling.client.model.SignalingParticipant;
import rtc.signaling.client.rpc.SignalingListener;
import rtc.signaling.client.rpc.SignalingMessage;
import rtc.signaling.client.rpc.SignalingResponse;

final class WebRtcChatActivity$8 implements SignalingListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$8(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onNotification(SignalingMessage message)
	{
		try
		{
			// Each event names the member through a different parameter: id for
			// participantPublished, name for unpublished and left, and endpointName for
			// iceCandidate. Join, sendMessage and mediaError events are only logged.
			if (message.method.equals("participantJoined"))
			{
				Logger.log(message.toString());
			}
			else if (message.method.equals("participantPublished"))
			{
				Logger.log(message.getParam("id").toString());
				try
				{
					Iterator<CallSession> iterator = this.activity.members.iterator();
					do
					{
						if (!iterator.hasNext()) {
							break;
						}
						CallSession session = (CallSession)iterator.next();
						if (session.userId.equals(message.getParam("id").toString()))
						{
							this.activity.queueForConnect(session);
							break;
						}
					} while (true);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			else if (message.method.equals("participantUnpublished"))
			{
				Logger.log(message.toString());
				try
				{
					Iterator<CallSession> iterator = this.activity.members.iterator();
					do
					{
						if (!iterator.hasNext()) {
							break;
						}
						CallSession session = (CallSession)iterator.next();
						if (session.userId.equals(message.getParam("name").toString()))
						{
							WebRtcChatActivity.markLeft(session);
							break;
						}
					} while (true);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			else if (message.method.equals("iceCandidate"))
			{
				Logger.log("1METHOD_ICE_CANDIDATE:" + message.toString());
				
				Logger.log("11METHOD_ICE_CANDIDATE:sdpMid:" + message.getParam("sdpMid"));
				// A missing or non-numeric sdpMLineIndex makes parseInt throw here already; like
				// any failure in this branch, it reaches the outer catch, which drops it without
				// logging.
				Logger.log("12METHOD_ICE_CANDIDATE:sdpMLineIndex:" + Integer.parseInt(String.valueOf(message.getParam("sdpMLineIndex"))));
				Logger.log("13METHOD_ICE_CANDIDATE:candidate:" + message.getParam("candidate"));
				Iterator<CallSession> iterator = this.activity.members.iterator();
				do
				{
					if (!iterator.hasNext()) {
						break;
					}
					CallSession session = (CallSession)iterator.next();
					if (message.getParam("endpointName").equals(session.userId))
					{
						IceCandidate iceCandidate = new IceCandidate(
								(String)message.getParam("sdpMid"),
								Integer.parseInt(String.valueOf(message.getParam("sdpMLineIndex"))),
								(String)message.getParam("candidate"));
						
						Logger.log("2METHOD_ICE_CANDIDATE:" + iceCandidate.toString());
						// Only the first session whose userId matches gets the candidate, and a
						// candidate for an unknown endpoint is dropped.
						session.rtcClient.addRemoteIceCandidate(iceCandidate);
						Logger.log("3METHOD_ICE_CANDIDATE:" + iceCandidate.toString());
						break;
					}
				} while (true);
			}
			else if (message.method.equals("participantLeft"))
			{
				Logger.log(message.toString());
				try
				{
					Iterator<CallSession> iterator = this.activity.members.iterator();
					do
					{
						if (!iterator.hasNext()) {
							break;
						}
						CallSession session = (CallSession)iterator.next();
						if (session.userId.equals(message.getParam("name").toString()))
						{
							WebRtcChatActivity.markLeft(session);
							break;
						}
					} while (true);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			else if (message.method.equals("sendMessage"))
			{
				Logger.log(message.toString());
			}
			else if (message.method.equals("mediaError"))
			{
				Logger.log(message.toString());
			}
		}
		catch (Exception e2) {}
	}
	
	@Override
	public final void onResponse(SignalingResponse response)
	{
		boolean answered = false;
		// The queue is shared with the UI thread and the QueueThread, which lock it too.
		synchronized (this.activity.connectQueue)
		{
			try
			{
				// An answer belongs to the head of connectQueue. The head is dequeued and connecting
				// cleared once the answer is handled, even if applying it fails; an empty queue throws.
				if (response.result.get("sdpAnswer") != null)
				{
					// Set before anything that can throw, so the catch dequeues only when the
					// failure happened while handling an answer, not for a response that carries
					// none.
					answered = true;
					SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, (String)response.result.get("sdpAnswer"));
					((CallSession)this.activity.connectQueue.getFirst()).rtcClient.setRemoteDescription(description);
					this.activity.connecting = false;
					this.activity.connectQueue.removeFirst();
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				// If getFirst threw because the queue was empty, the isEmpty check stops
				// removeFirst from throwing a second time inside the catch.
				if (answered && !this.activity.connectQueue.isEmpty())
				{
					this.activity.connecting = false;
					this.activity.connectQueue.removeFirst();
				}
			}
		}
		try
		{
			// Size is read before the code check, so a null participant list throws here even when
			// code is not "0"; the catch only logs it.
			int size = response.participants.size();
			if ((response.code.equals("0")) && (size > 0))
			{
				Iterator<SignalingParticipant> iterator1 = response.participants.iterator();
				do
				{
					if (!iterator1.hasNext()) {
						break;
					}
					SignalingParticipant participant = (SignalingParticipant)iterator1.next();
					// Only participants in the published state are connected; with code "0" and
					// two published participants, both matching sessions are queued in response
					// order.
					if (participant.state.equals("published"))
					{
						Iterator<CallSession> iterator = this.activity.members.iterator();
						do
						{
							if (!iterator.hasNext()) {
								break;
							}
							CallSession session = (CallSession)iterator.next();
							if (session.userId.equals(participant.id))
							{
								this.activity.queueForConnect(session);
								break;
							}
						} while (true);
					}
				} while (true);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
