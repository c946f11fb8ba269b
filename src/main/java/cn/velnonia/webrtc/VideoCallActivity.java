package cn.velnonia.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import rtc.client.core.config.ClientConfig;
import rtc.client.core.signaling.SignalingChannel;
import rtc.client.core.signaling.SignalingListener;

/**
 * One-to-one video call in room roomId with the member in extra "other". The local camera is
 * published first; the other member's stream is received once it is published. Until then the
 * other member's avatar shows over a blurred copy of it. The control bar sets mute, speaker and
 * camera, and hangs up with END.
 */
public class VideoCallActivity extends BaseActivity implements View.OnClickListener {

	ImageView blurBackgroundView;
	ImageView avatarView;
	private TextView stateText;
	GroupMember selfUser;
	GroupMember otherUser;
	private String roomId;
	private boolean audioOn;
	private boolean videoOn;
	private boolean speakerOn;
	private SignalingChannel signalClient;
	CallSession selfPeer;
	CallSession otherPeer;
	/** Peers waiting to connect; only the head connects, and its answer removes it. */
	LinkedList<CallSession> pendingPeers = new LinkedList<CallSession>();
	boolean waitingForAnswer = false;
	private VideoCallPopupWindow controlBar;
	private boolean destroyed = false;

	/**
	 * 1 signaling connected: join and publish. 2 the other member published (obj is its peer). 10
	 * a peer's ICE connected: the next peer may connect. 11 a touch on the control bar's free
	 * area, passed on to the screen.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case 1:
				signalClient.join(selfUser.getId(), roomId, 0);
				pendingPeers.add(selfPeer);
				connectNext();
				break;
			case 2:
				if (!pendingPeers.contains(msg.obj) && !((CallSession) msg.obj).started) {
					pendingPeers.add((CallSession) msg.obj);
				}
				connectNext();
				break;
			case 10:
				if (otherUser.getId().equals(msg.obj)) {
					stateText.setText("通话中");
					avatarView.setVisibility(View.GONE);
					blurBackgroundView.setVisibility(View.GONE);
				}
				connectNext();
				break;
			case 11:
				dispatchTouchEvent((MotionEvent) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private void connectNext() {
		if (!waitingForAnswer && !pendingPeers.isEmpty()) {
			waitingForAnswer = true;
			pendingPeers.getFirst().connect();
		}
	}

	/** Called on the signaling thread when the other member's stream is published. */
	final void onRemotePublished(CallSession peer) {
		handler.sendMessage(handler.obtainMessage(2, peer));
	}

	/** The peer's stream is gone: marked left before its client is closed. */
	static void onRemoteUnpublished(CallSession peer) {
		WebRtcChatActivity.markLeft(peer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gp_activity_video_call);
		selfUser = AppContext.CurrentUser;
		otherUser = (GroupMember) getIntent().getSerializableExtra("other");
		roomId = getIntent().getStringExtra("roomId");
		audioOn = getIntent().getBooleanExtra("isAudioOn", true);
		videoOn = getIntent().getBooleanExtra("isVideoOn", true);

		blurBackgroundView = (ImageView) findViewById(R.id.iv_blur);
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		stateText = (TextView) findViewById(R.id.tv_state);
		((TextView) findViewById(R.id.tv_name)).setText(otherUser.getName());
		stateText.setText("正在等待对方接受邀请");
		ImageLoader.getInstance().displayImage(otherUser.getAvatar(), avatarView, ImageOptions.avatarOptions,
				new VideoCallActivity$6(this));

		// The local view is mirrored in the upper right quarter; the other member fills the view.
		GLSurfaceView videoView = (GLSurfaceView) findViewById(R.id.glSurface1);
		VideoRendererGui.setView(videoView, new VideoCallActivity$8(this));
		VideoRenderer.Callbacks remoteRenderer = VideoRendererGui.create(0, 0, 100, 100,
				RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
		VideoRenderer.Callbacks localRenderer = VideoRendererGui.create(70, 0, 30, 30,
				RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);

		ClientConfig config = new ClientConfig();
		config.initialize();
		signalClient = new SignalingChannel(config,
				"https://" + AppContext.serverHost("203.0.113.10") + ":8443/room", new SignalingListener() {
					@Override
					public void onPublish() {
					}

					@Override
					public void onSubscribe(String streamName) {
					}

					@Override
					public void onPublishFail(String reason) {
						Toast.makeText(getApplicationContext(), "视频连接失败", Toast.LENGTH_SHORT).show();
					}
				});
		signalClient.setRoomListener(new VideoCallActivity$7(this));
		selfPeer = new CallSession(this, selfUser.getId(), roomId, signalClient, handler, localRenderer);
		selfPeer.audioOn = audioOn;
		selfPeer.videoOn = videoOn;
		otherPeer = new CallSession(this, otherUser.getId(), roomId, signalClient, handler, remoteRenderer);
		signalClient.connect();
		// Waits for the signaling connection, then lets the handler join the room.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!destroyed && !signalClient.isConnected()) {
						Thread.sleep(200L);
					}
					if (!destroyed) {
						handler.sendMessage(handler.obtainMessage(1));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

		controlBar = new VideoCallPopupWindow(this, this, handler);
		controlBar.setVideoState(videoOn);
		speakerOn = !((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
		setSpeaker(speakerOn);
		// Shown at the bottom once the window can hold it.
		final View root = findViewById(R.id.rl_root);
		root.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					controlBar.showAtLocation(root, Gravity.BOTTOM, 0, 0);
				}
			}
		});
	}

	private void setSpeaker(boolean on) {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
		speakerOn = on;
		controlBar.setSpeakerState(!on);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_silent) {
			audioOn = !audioOn;
			selfPeer.setAudioOn(audioOn);
			controlBar.silentIcon.setImageResource(audioOn ? R.drawable.gp_webrtcsilentoff_selector
					: R.drawable.gp_webrtcsilenton_selector);
		} else if (id == R.id.iv_speaker) {
			setSpeaker(!speakerOn);
		} else if (id == R.id.iv_video) {
			videoOn = !videoOn;
			selfPeer.setVideoOn(videoOn);
			controlBar.setVideoState(videoOn);
		} else if (id == R.id.iv_leave) {
			new RoomSignalTasks.SignalTask().execute("END", roomId);
			finish();
		}
	}

	/** 3012: the other member hung up this call. */
	@Override
	public void handleMessage2(Message msg) {
		if (msg.what == 3012 && roomId.equals(msg.obj)) {
			Toast.makeText(getApplicationContext(), "对方挂断了电话", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		destroyed = true;
		controlBar.dismiss();
		for (CallSession peer : new CallSession[] { selfPeer, otherPeer }) {
			if (peer.started) {
				peer.rtcClient.stop();
				peer.rtcClient.dispose();
			}
		}
		if (signalClient.isConnected()) {
			signalClient.leave(1);
		}
		signalClient.close();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
	}
}
