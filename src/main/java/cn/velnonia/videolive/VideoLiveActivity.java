/*
 * Publishes the camera to videoUrl through streamingManager while the live's discussion chat runs
 * beside the preview. Streaming state callbacks are moved onto the UI thread, where they set the
 * record button and the action text. The first STREAMING state announces the live exactly once.
 * Each camera frame goes through onDrawFrame, which renders it with BeautyFilter into an offscreen
 * texture that is reallocated whenever the frame size changes; the surface callbacks create, size
 * and release that filter and texture. Sent chat goes out as packets, and incoming type 14
 * messages for discussionId come back as message 401 to the adapter.
 */
package cn.velnonia.videolive;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bank.custom.listener.ChatListener;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.service.NetService;
import bank.tools.FileUtils;
import bank.tools.ImageOptions;

import cn.velnonia.webrtc.ChatAdapter;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.MicrophoneStreamingSetting;
import com.pili.pldroid.streaming.StreamStatusCallback;
import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.StreamingSessionListener;
import com.pili.pldroid.streaming.StreamingState;
import com.pili.pldroid.streaming.StreamingStateListener;
import com.pili.pldroid.streaming.SurfaceTextureCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Streams a group's live from the camera (extras videoUrl, group, selfInfo and discussionId, from
 * RtxGroupActivity on 1319). The action text or the record button starts the stream; the first
 * time it runs the group is told: the "V" command with state "0" and a live message (subtype 6,
 * text "videoUrl|discussionId"). The live's discussion chat shows beside the preview. Leaving the
 * screen ends the live with the "F" command. Subclasses create streamingManager in onCreate.
 */
public class VideoLiveActivity extends BaseActivity
	implements CameraPreviewFrameView.Listener, StreamingStateListener, SurfaceTextureCallback, StreamingSessionListener,
		StreamStatusCallback, View.OnClickListener, ChatListener
{
	/** Message 3 mutes or unmutes the microphone. */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Any other message code is ignored. Each message 3 flips muted and applies the new
			// value to both the stream and the button label, so the two never disagree.
			if (msg.what == 3)
			{
				muted = !muted;
				streamingManager.mute(muted);
				muteButton.setText(muted ? "取消静音" : "静音");
			}
		}
	};
	/**
	 * startStreamTask reads this to choose between stopping and starting; SHUTDOWN and IOERROR
	 * clear it.
	 */
	boolean streaming;
	boolean torchOn;
	private boolean muted;
	/** Set once the group has been told of the live. */
	private boolean announced;
	View recordButton;
	View torchButton;
	private TextView muteButton;
	TextView actionText;
	EditText chatInput;
	private ChatAdapter chatAdapter;
	/**
	 * Used without a null check in onResume, onPause, onDestroy, the handler and every task, so it
	 * must exist before onResume runs.
	 */
	CameraStreamingManager streamingManager;
	CameraStreamingSetting cameraSetting;
	MicrophoneStreamingSetting microphoneSetting;
	StreamingProfile streamingProfile;
	private String videoUrl;
	private String discussionId;
	private GroupInfo group;
	private GroupMember selfInfo;

	private BeautyFilter beautyFilter;
	/**
	 * Single-element arrays because the GLES20 gen and delete calls take arrays. Together with
	 * frameWidth and frameHeight, they hold the offscreen target for onDrawFrame; a width of 0
	 * means nothing is allocated.
	 */
	private final int[] frameBuffer = new int[1];
	private final int[] frameTexture = new int[1];
	private int frameWidth;
	private int frameHeight;
	/**
	 * Passed as the filter's matrix so the quad is drawn untransformed.
	 */
	private final float[] identityMatrix = new float[16];
	// A full-surface quad as a triangle strip, and its texture corners.
	private final FloatBuffer vertexBuffer = ShaderUtils.createFloatBuffer(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
	/**
	 * Each texture pair lines up with the vertex at the same index, so (-1,-1) samples (0,0) and
	 * (1,1) samples (1,1). With a stride of 8 bytes (two 4-byte floats), both buffers are read in
	 * step.
	 */
	private final FloatBuffer texBuffer = ShaderUtils.createFloatBuffer(new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

	/** Starts the stream, or stops it while it runs. */
	Runnable startStreamTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (streaming)
			{
				streamingManager.stopStreaming();
			} else
			{
				streamingManager.startStreaming();
			}
		}
	};
	/** Switches between the front and the back camera. */
	Runnable delayedClickTask = new Runnable()
	{
		@Override
		public void run()
		{
			streamingManager.switchCamera();
		}
	};
	/** Takes a snapshot of the preview. */
	Runnable clickTask = new Runnable()
	{
		@Override
		public void run()
		{
			// A new task is built on every click because an AsyncTask can execute only once.
			new SnapshotTask(VideoLiveActivity.this).execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 128 = FLAG_KEEP_SCREEN_ON
		getWindow().addFlags(128);
		setContentView(R.layout.gp_activity_video_live);
		videoUrl = getIntent().getStringExtra("videoUrl");
		discussionId = getIntent().getStringExtra("discussionId");
		group = (GroupInfo) getIntent().getSerializableExtra("group");
		selfInfo = (GroupMember) getIntent().getSerializableExtra("selfInfo");

		// The stream opens on the front camera and publishes to the videoUrl extra.
		cameraSetting = new CameraStreamingSetting().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
		microphoneSetting = new MicrophoneStreamingSetting();
		streamingProfile = new StreamingProfile().setPublishUrl(videoUrl);
		// Set once here; onDrawFrame reads it on every frame.
		Matrix.setIdentityM(identityMatrix, 0);

		actionText = (TextView) findViewById(R.id.tv_live_action);
		actionText.setOnClickListener(new VideoLiveActivity$3(this));
		recordButton = findViewById(R.id.bt_live_record);
		recordButton.setOnClickListener(new VideoLiveActivity$6(this));
		torchButton = findViewById(R.id.bt_live_torch);
		torchButton.setOnClickListener(new VideoLiveActivity$4(this));
		muteButton = (TextView) findViewById(R.id.bt_live_mute);
		muteButton.setOnClickListener(new VideoLiveActivity$2(this));
		findViewById(R.id.bt_live_switch).setOnClickListener(new VideoLiveActivity$5(this));
		findViewById(R.id.bt_live_snapshot).setOnClickListener(new VideoLiveActivity$7(this));
		// Nothing starts before the camera is ready.
		updateRecordState(false);
		// Stays disabled until setActionText re-enables it on READY.
		actionText.setEnabled(false);

		chatInput = (EditText) findViewById(R.id.et_live_chat);
		findViewById(R.id.bt_live_send).setOnClickListener(this);
		ListView chatList = (ListView) findViewById(R.id.lv_live_chat);
		chatList.setOnTouchListener(new VideoLiveActivity$8(this));
		chatAdapter = new ChatAdapter(this);
		chatAdapter.setDarkText(false);
		chatList.setAdapter(chatAdapter);
	}

	/** The focus mark shown where the preview is tapped. */
	protected void initFocusIndicator()
	{
		FocusIndicatorRotateLayout focusLayout = (FocusIndicatorRotateLayout) findViewById(R.id.focus_indicator_rotate_layout);
		// Needs streamingManager to exist already, so call this only after it is created.
		streamingManager.setFocusAreaIndicator(focusLayout, focusLayout.findViewById(R.id.focus_indicator));
	}

	/** Lets the record button be pressed, or not. */
	void updateRecordState(boolean enabled)
	{
		// All three are set together so that a disabled button neither reacts to taps nor takes
		// focus.
		recordButton.setEnabled(enabled);
		recordButton.setClickable(enabled);
		recordButton.setFocusable(enabled);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// NetService.instance may be null. The chat listener is held only between onResume and
		// onPause, so chat arrives only while the screen is in front.
		if (NetService.instance != null)
			NetService.instance.registerListener(this);
		streamingManager.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (NetService.instance != null)
			NetService.instance.unregisterListener(this);
		streamingManager.pause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		streamingManager.destroy();
	}

	@Override
	public void finish()
	{
		super.finish();
		// 结束直播
		new LiveCommandTask().execute("F", group.getGroupId(), videoUrl, null);
	}

	@Override
	public void onStateChanged(final StreamingState state, Object extra)
	{
		// The streaming callbacks may come from another thread, so all view changes run on the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (state)
				{
					case READY:
						updateRecordState(true);
						setActionText("开始直播");
						break;
					case STREAMING:
						handler.post(new VideoLiveActivity$12(VideoLiveActivity.this));
						updateRecordState(true);
						setActionText("结束直播");
						// The flag keeps a stop followed by a restart from telling the group a
						// second time.
						if (!announced)
						{
							announced = true;
							announce();
						}
						break;
					case IOERROR:
						showShortToast("直播连接失败，请稍后再试");
						// the stream is off, as after SHUTDOWN
					case SHUTDOWN:
						streaming = false;
						// The button is returned to its start look and its pressed state is
						// cleared.
						recordButton.setBackground(getResources().getDrawable(R.drawable.gp_video_recorder_start_btn));
						recordButton.setPressed(false);
						updateRecordState(true);
						setActionText("开始直播");
						break;
					default:
						break;
				}
			}
		});
	}

	private void setActionText(String text)
	{
		actionText.setText(text);
		// This re-enables actionText, undoing the disable from onCreate.
		actionText.setEnabled(true);
		actionText.setClickable(true);
		actionText.setTextColor(getResources().getColor(R.color.gp_white));
	}

	/**
	 * 开通直播: the server tells the group's members of the live, and the live message in the group
	 * lets them open it.
	 */
	private void announce()
	{
		new LiveCommandTask().execute("V", group.getGroupId(), "0", videoUrl);
		// The packet goes from the self id to the group id. num is random, and the sub field joins
		// the two values with a bar, so videoUrl "u" and discussionId "d" give "u|d".
		Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getId(), group.getGroupId());
		packet.num = ImageOptions.randomNum();
		packet.name = selfInfo.getName();
		packet.subtype = 6;
		packet.setSubField(videoUrl + "|" + discussionId);
		// With no sender thread the packet is dropped, but the "V" command above has already been
		// sent.
		if (NetService.senderThread != null)
			NetService.senderThread.enqueue(new PacketWrapper(packet));
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.bt_live_send)
		{
			String text = chatInput.getText().toString().trim();
			// The text is trimmed first, so input made only of whitespace is rejected too.
			if ("".equals(text))
			{
				showShortToast("内容不能为空");
				return;
			}
			// Built as our own type 14 message, the same type onChatMessage accepts from others.
			ChatMessage message = new ChatMessage(selfInfo.getId(), selfInfo.getName(), discussionId, null, text, getCurrentTimeString(), selfInfo.getId(), (byte) 0);
			message.setMsgType(14);
			message.setSelf(true);
			message.setPriority(ImageOptions.randomNum());
			Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getId(), discussionId);
			// The random priority doubles as the packet's num, so the shown message and the sent
			// packet share one number.
			packet.num = message.getPriority();
			packet.name = selfInfo.getName();
			packet.setSubField(text);
			if (NetService.senderThread != null)
				NetService.senderThread.enqueue(new PacketWrapper(packet));
			// The message is shown locally even when no sender thread queued the packet.
			chatAdapter.addMessage(message);
			chatAdapter.notifyDataSetChanged();
			chatInput.setText("");
		}
	}

	@Override
	public boolean onChatMessage(ChatMessage chatMessage)
	{
		// Only the live's discussion messages (type 14) are taken, shown through message 401.
		if (chatMessage.getMsgType() == 14 && chatMessage.getNearId().equals(discussionId))
		{
			Message message = Message.obtain();
			message.obj = chatMessage;
			message.what = 401;
			// The message is handed on through enqueueMessage, and handleMessage2 adds it to the
			// adapter.
			enqueueMessage(message);
			return true;
		}
		return false;
	}

	@Override
	public boolean onRecall(RecallNotice notice)
	{
		return false;
	}

	@Override
	public void handleMessage2(Message msg)
	{
		// Only code 401 is handled; other codes are ignored.
		if (msg.what == 401)
		{
			chatAdapter.addMessage((ChatMessage) msg.obj);
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Tap coordinates are truncated to whole pixels before focusing.
		return streamingManager.doSingleTapUp((int) e.getX(), (int) e.getY());
	}

	@Override
	public void onSurfaceCreated()
	{
		// A new filter is built each time a surface is created, while that surface's GL context is
		// current.
		beautyFilter = new BeautyFilter(this);
	}

	@Override
	public void onSurfaceChanged(int width, int height)
	{
		beautyFilter.setSize(width, height);
	}

	@Override
	public void onSurfaceDestroyed()
	{
		beautyFilter.release();
		// The offscreen target is deleted and its size reset to 0, so the next onDrawFrame
		// allocates fresh names instead of reusing deleted ones.
		GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
		GLES20.glDeleteTextures(1, frameTexture, 0);
		frameWidth = 0;
		frameHeight = 0;
	}

	/** Draws the camera frame through the beauty filter into a texture of its own and hands that on. */
	@Override
	public int onDrawFrame(int texId, int texWidth, int texHeight, float[] transformMatrix)
	{
		// 36160 = GL_FRAMEBUFFER, 3553 = GL_TEXTURE_2D, 36064 = GL_COLOR_ATTACHMENT0
		if (frameWidth != texWidth || frameHeight != texHeight)
		{
			// A width of 0 means nothing was allocated yet, so the first frame skips the delete.
			if (frameWidth != 0)
			{
				GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
				GLES20.glDeleteTextures(1, frameTexture, 0);
			}
			// For example, a change from 720x1280 to 1280x720 lands here and builds a texture and
			// framebuffer of the new size.
			GLES20.glGenTextures(1, frameTexture, 0);
			GLES20.glBindTexture(3553, frameTexture[0]);
			// 6408 = GL_RGBA, 5121 = GL_UNSIGNED_BYTE, 10240/10241 = MAG/MIN_FILTER, 9729 = GL_LINEAR
			GLES20.glTexImage2D(3553, 0, 6408, texWidth, texHeight, 0, 6408, 5121, null);
			GLES20.glTexParameteri(3553, 10240, 9729);
			GLES20.glTexParameteri(3553, 10241, 9729);
			GLES20.glGenFramebuffers(1, frameBuffer, 0);
			GLES20.glBindFramebuffer(36160, frameBuffer[0]);
			GLES20.glFramebufferTexture2D(36160, 36064, 3553, frameTexture[0], 0);
			// The texture is unbound once attached; the framebuffer is bound again below on every
			// frame anyway.
			GLES20.glBindTexture(3553, 0);
			frameWidth = texWidth;
			frameHeight = texHeight;
		}
		GLES20.glBindFramebuffer(36160, frameBuffer[0]);
		// The viewport matches the texture size, so the quad fills the whole target.
		GLES20.glViewport(0, 0, texWidth, texHeight);
		// This draws 4 vertices of 2 coordinates each, with 8-byte strides, sampling the camera
		// texture texId.
		beautyFilter.draw(identityMatrix, vertexBuffer, 4, 2, 8, texBuffer, texId, 8);
		// The default framebuffer is restored so that later drawing is not redirected. The
		// filtered texture is returned in place of texId.
		GLES20.glBindFramebuffer(36160, 0);
		return frameTexture[0];
	}

	/** Writes a snapshot as JPEG to path. */
	void saveSnapshot(final String path, Bitmap bitmap) throws IOException
	{
		// The stream is closed in finally even when compress throws.
		FileOutputStream out = new FileOutputStream(path);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally
		{
			out.close();
		}
		// The toast goes through the UI thread because this may run off it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showShortToast("截图已保存: " + path);
			}
		});
	}

	/** Captures one frame of the preview into a new file under workgroup/picture. */
	static final class SnapshotTask extends AsyncTask<Void, Void, Void>
	{
		final VideoLiveActivity activity;

		SnapshotTask(VideoLiveActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The name is live_ plus the current milliseconds, so each snapshot gets its own file.
			String path = FileUtils.createWorkgroupFile("picture", "live_" + System.currentTimeMillis(), ".jpeg").getPath();
			activity.streamingManager.captureFrame(720, 1280, new SnapshotTask$1(this, path));
			return null;
		}
	}

	/** Sends one live command (sendQuad, code -102): the command letter, the group id and two values. */
	static final class LiveCommandTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// Arguments are the command, the group id and two values; finish, for example,
				// passes "F", the group id, videoUrl and null. Any exception becomes false.
				return NetService.connectionManager.sendQuad(params[0], params[1], params[2], params[3]);
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}
}
