/*
 * Plays a video stream with PLVideoView and, for live streams, shows a chat panel. A path
 * containing "play" is treated as recorded playback: chat is hidden and the number after the last
 * underscore becomes timeOffset2, the base of the time label. Any other path is live: the group
 * comes from the intent, and VideoRequestTask sends a "V" request with state "0" on open and "1"
 * in finish. Chat messages reach onChatMessage from NetService, are posted as what 401 and are
 * added to the adapter in handleMessage2. The listener is registered in onResume and removed in
 * onStop and finish.
 */
package cn.velnonia.videoliveplayer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;
import bank.net.EmojiTable;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.service.NetService;
import bank.tools.DensityUtils;
import bank.tools.ImageOptions;
import bank.tools.InputMethodUtils;

import bank.custom.listener.ChatListener;

import cn.velnonia.webrtc.ChatAdapter;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.VideoLiveFileActivity;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.Vector;

public class VideoPlayerActivity
  extends BaseActivity
  implements View.OnClickListener, ChatListener
{

  private ListView chatList;

  private ChatAdapter chatAdapter;
  private ImageView backButton;
  private boolean initialized = false;
  private String videoPath;
  private PLVideoView videoView;
  private VideoController mediaController;
  private ImageView backIcon;
  private Toast toast = null;
  private int mode = 1;
  private boolean paused = true;
  private View bufferingIndicator;
  private LinearLayout chatLayout;
  private EditText chatInput;
  /**
   * Keeps each message sent from this screen; received messages go only to the adapter.
   */
  private Vector<ChatMessage> messages;
  private TextView timeText;
  private Button sendButton;
  /**
   * Set from the discussionId extra; stays null when that extra is absent.
   */
  private String discussionId;
  private GroupMember currentUser;
  private GroupInfo group;
  /**
   * Nonzero only in playback mode with a nonzero suffix; the time cases in handleMessage2 check it
   * so that live streams are skipped.
   */
  private int timeOffset2 = 0;

  @Override
  public void handleMessage2(Message msg)
  {
    switch (msg.what)
    {
      case 401:
        ChatMessage chatmessage = (ChatMessage)msg.obj;
        chatAdapter.addMessage(chatmessage);
        chatAdapter.notifyDataSetChanged();
        break;
      // Finishes only when the ended stream's videoUrl matches this path; it sets the app-wide
      // liveEnded flag and shows a short toast saying the live stream has ended.
      case 1324:
        if (msg.getData().getString("videoUrl").equals(videoPath))
        {
          AppContext.getInstance().liveEnded = true;
          finish();
          Toast.makeText(getApplicationContext(), "视频直播已结束", Toast.LENGTH_SHORT).show();
        }
        break;
      // 3005 shows and 3006 hides the time label; both are ignored for live streams.
      case 3005: 
        
        if (timeOffset2 != 0)
        {
          timeText.setVisibility(View.VISIBLE);
        }
        break;
      case 3006:
        
        if (timeOffset2 != 0)
        {
          timeText.setVisibility(View.GONE);
        }
        break;
      case 3004:
        
        if (timeOffset2 != 0)
        {
        	// Adds the int in msg.obj to timeOffset2 and formats the sum; substring(3) drops the
        	// leading "yy-", so the label shows month, day and time.
        	timeText.setText(VideoLiveFileActivity.formatTimestamp(String.valueOf(timeOffset2 + ((Integer)msg.obj).intValue()), "yy-MM-dd HH:mm:ss").substring(3));
        }
        break;
      default:
        break;
    }

  }

  @Override
  public boolean onChatMessage(ChatMessage chatMessage)
  {
    // Accepts only type-14 messages whose near id equals discussionId. Such a message is handed
    // over as what 401 for handleMessage2 to add, and true marks it as accepted.
    if (chatMessage.getMsgType() == 14 && chatMessage.getNearId().equals(discussionId))
    {
      Message localMessage = Message.obtain();
      localMessage.obj = chatMessage;
      localMessage.what = 401;
      enqueueMessage(localMessage);
      return true;
    }
    return false;
  }

  @Override
  public boolean onRecall(RecallNotice paramRecallNotice) { return false; }

  @Override
  public void finish()
  {
    super.finish();
    if (NetService.instance != null)
      NetService.instance.unregisterListener(this);
    // Runs for live streams only, the same condition as the onCreate branch that set group; it
    // sends state "1" for the same path.
    if (!videoPath.contains("play"))
      new VideoRequestTask().execute(new String[]{"V", group.getId(), "1", videoPath});
  }

  
  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.bt_send)
    {
      if (NetService.instance == null)
      {
        Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
      }
      else
      {
        String str = chatInput.getText().toString().trim();
        // The text sent is the input converted to HTML and then passed through
        // EmojiTable.fromHtml, not the plain trimmed text.
        String abc = Html.toHtml(chatInput.getText());
        str = EmojiTable.fromHtml(abc);
        if (!"".equals(str))
        {
          // Builds the local copy of the message: type 14, a session id that is discussionId
          // without its first character, and a random priority.
          ChatMessage chatTmp = new ChatMessage(currentUser.getId(), currentUser.getName(), discussionId, null, str.toString(), getCurrentTimeString(), currentUser.getId(), (byte) 0);
          chatTmp.setMsgType(14);
          chatTmp.setSelf(true);
          chatTmp.setSessionId(discussionId.substring(1));
          chatTmp.setPeerId(currentUser.getAvatar());
          chatTmp.setPriority(ImageOptions.randomNum());
          // The packet's num carries the same priority as the local message, and its text has each
          // <br> turned back into a newline.
          Packet localRequest13_9 = new Packet((byte)44, (byte)100, currentUser.getId(), discussionId);
          localRequest13_9.num = chatTmp.getPriority();
          localRequest13_9.name = currentUser.getName();
          localRequest13_9.setSubField(str.replaceAll("<br>", "\n"));
          localRequest13_9.subtype = 0;
          // The message is sent, shown, queued on heartbeatThread and kept in messages; then
          // NetService's incoming transport queue is cleared.
          NetService.instance.senderThread.enqueue(new PacketWrapper(localRequest13_9));
          chatAdapter.addMessage(chatTmp);
          NetService.instance.heartbeatThread.enqueue(chatTmp);
          messages.add(chatTmp);
          NetService.instance.transportWorker.incomingQueue.clear();
          GroupInfo mChat = new GroupInfo();
          mChat.setId(discussionId);
          mChat.setName(discussionId);
          mChat.type = 14;
          mChat.content = str;
          mChat.time = chatTmp.getSendTime();
          mChat.top = 0;
          mChat.unreadCount = 0;
          mChat.atCount = 0;
        } else {
        	showShortToast("内容不能为空");
        }

        // The input is cleared and the list refreshed whether or not anything was sent.
        chatInput.setText("");
        chatAdapter.notifyDataSetChanged();
      }
    }
    else if (id == R.id.iv_back)
    {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // 128 is FLAG_KEEP_SCREEN_ON; onPause clears it.
    getWindow().addFlags(128);
    setContentView(R.layout.gp_activity_player);
    this.currentUser = AppContext.CurrentUser;
    messages = new Vector<ChatMessage>();
    if (getIntent().getStringExtra("discussionId") != null)
    {
      discussionId = getIntent().getStringExtra("discussionId");
    }

    this.videoPath = getIntent().getStringExtra("videoPath");
    
    this.chatLayout = ((LinearLayout)findViewById(R.id.ll_vp_chat));
    this.sendButton = ((Button)findViewById(R.id.bt_send));
    this.sendButton.setOnClickListener(this);
    this.timeText = (TextView)findViewById(R.id.tv_currentTime);
    bufferingIndicator = findViewById(R.id.buffering_indicator);
    bufferingIndicator.setVisibility(View.VISIBLE);
    this.chatList = ((ListView)findViewById(R.id.lv_chat));
    // Touching the chat list hides the keyboard; returning false lets the list still handle the
    // touch.
    this.chatList.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        try
        {
          InputMethodUtils.hideSoftInput(chatInput, VideoPlayerActivity.this);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        return false;
      }
    });
    this.chatAdapter = new ChatAdapter(this);
    this.chatList.setAdapter(this.chatAdapter);
    this.chatAdapter.setDarkText(false);
    this.backIcon = ((ImageView)findViewById(R.id.iv_back));
    this.backIcon.setOnClickListener(this);
    this.chatInput = ((EditText)findViewById(R.id.et_chat));
    this.backButton = ((ImageView)findViewById(R.id.back_btn));
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        // Stops playback before going back, in addition to the stopPlayback call in onDestroy.
        VideoPlayerActivity.this.videoView.stopPlayback();
        VideoPlayerActivity.this.onBackPressed();
      }
    });
    boolean onDemand = false;
    int liveStream = 0;
    if (this.videoPath.contains("play"))
    {
      chatLayout.setVisibility(View.GONE);
      this.chatList.setVisibility(View.GONE);
      String tmp = videoPath.substring(this.videoPath.lastIndexOf("_") + 1);
      // For a path ending in _1500, timeOffset2 becomes 1500; a suffix that is not an integer
      // throws NumberFormatException here.
      timeOffset2 = Integer.valueOf(videoPath.substring(this.videoPath.lastIndexOf("_") + 1)).intValue();
      timeText.setText(
    		  VideoLiveFileActivity.formatTimestamp(String.valueOf(timeOffset2), "yy-MM-dd HH:mm:ss").substring(3));
    }
    else
    {
      this.timeText.setVisibility(View.GONE);
      backButton.setVisibility(View.GONE);
      backIcon.setVisibility(View.VISIBLE);
      liveStream = 1;
      group = (GroupInfo)getIntent().getSerializableExtra("group");
      // Reports state "0" for this path in the background. group must be in the intent, or getId
      // throws on null.
      new VideoRequestTask().execute(new String[]{"V", group.getId(), "0", this.videoPath});
    }
    AVOptions options;
    this.videoView = ((PLVideoView)findViewById(R.id.plvideo_view));
    android.view.ViewGroup.LayoutParams videoParams = this.videoView.getLayoutParams();
    // Sizes the view to the full display, in pixels, in both directions.
    videoParams.width = DensityUtils.getDisplayMetrics(this).widthPixels;
    videoParams.height = DensityUtils.getDisplayMetrics(this).heightPixels;
    this.videoView.setLayoutParams(videoParams);
    options = new AVOptions();
    // 视频超时时间，单位 ms
    options.setInteger("timeout", 10000);
    options.setInteger("get-av-frame-timeout", 10000);
    // 播放模式。直播传值为 1，点播为 0
    options.setInteger("live-streaming", liveStream);
    if (liveStream == 1)
    {
      onDemand = false;
      options.setInteger("delay-optimization", 1);
    }
    else
    {
      onDemand = true;
    }
    // The mediacodec option comes from the mediaCodec extra, or 0 when the extra is missing;
    // start-on-prepared is 0, and start() is called in onResume.
    options.setInteger("mediacodec", getIntent().getIntExtra("mediaCodec", 0));
    options.setInteger("start-on-prepared", 0);
    videoView.setAVOptions(options);
    this.videoView.setScreenOnWhilePlaying(true);
    this.videoView.setDisplayAspectRatio(2);
    this.videoView.setOnInfoListener(this.infoListener);
    this.videoView.setOnVideoSizeChangedListener(this.sizeChangedListener);
    this.videoView.setOnBufferingUpdateListener(this.bufferingListener);
    this.videoView.setOnCompletionListener(this.completionListener);
    this.videoView.setOnSeekCompleteListener(this.seekListener);
    this.videoView.setOnErrorListener(this.errorListener);
    this.videoView.setVideoPath(this.videoPath);
    // onDemand is true exactly when the stream is not live, and the last argument equals
    // liveStream == 1.
    this.mediaController = new VideoController(this, onDemand, liveStream != 1 ? false : true);
    this.videoView.setMediaController(this.mediaController);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    videoView.stopPlayback();
  }

  @Override
  public void onPause()
  {
    // Drops the toast reference and pauses the video; the keep-screen-on flag is cleared after
    // super.onPause.
    this.toast = null;
    this.paused = true;
    this.videoView.pause();
    super.onPause();
    getWindow().clearFlags(128);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Re-registers for chat each time the activity returns, because onStop unregisters; start()
    // then resumes playback.
    if (NetService.instance != null)
      NetService.instance.registerListener(this);
    this.paused = false;
    this.videoView.start();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if (NetService.instance != null)
      NetService.instance.unregisterListener(this);
  }

  private PLMediaPlayer.OnInfoListener infoListener = new PLMediaPlayer.OnInfoListener()
  {
    @Override
    public boolean onInfo(PLMediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt1, int paramAnonymousInt2)
    {
      new StringBuilder("onInfo: ").append(paramAnonymousInt1).append(", ").append(paramAnonymousInt2).toString();
      switch (paramAnonymousInt1)
      {
	      // Any of these info codes hides the buffering indicator, which is shown from onCreate
	      // until the first of them arrives, and again while buffering (701).
	      case 10002:
	      case 3:
	      case 702:
	        bufferingIndicator.setVisibility(View.GONE);
	        break;
	      case 701:
	        bufferingIndicator.setVisibility(View.VISIBLE);
	        break;
	      default:
	        break;
      }
      return false;
    }
  };

  private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener()
  {
    @Override
    public boolean onError(PLMediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt)
    {
      // For error -1 the player retries with every "play" in the path replaced by "vod". videoPath
      // itself is unchanged, so each such error retries the same address. Any other error shows a
      // connection toast and finishes.
      if (paramAnonymousInt == -1)
      {
    	  // 将地址中的 play 替换为 vod 后重新播放
    	  videoView.setVideoPath(videoPath.replaceAll("play", "vod"));
          videoView.start();
      }
      else
      {
        Toast.makeText(VideoPlayerActivity.this, "连接错误，请稍后重试", Toast.LENGTH_SHORT).show();
        finish();
      }
      return true;
    }
  };
  
  private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener()
  {
    @Override
    public void onCompletion(PLMediaPlayer paramAnonymousMediaPlayer)
    {
    	 // Reaching the end of playback closes the activity; for live streams, finish also sends
    	 // the state "1" request.
    	 finish();
    }
  };

  private PLMediaPlayer.OnBufferingUpdateListener bufferingListener = new PLMediaPlayer.OnBufferingUpdateListener()
  {
    @Override
    public void onBufferingUpdate(PLMediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt)
    {
    }
  };

  private PLMediaPlayer.OnSeekCompleteListener seekListener = new PLMediaPlayer.OnSeekCompleteListener()
  {
    @Override
    public void onSeekComplete(PLMediaPlayer paramAnonymousMediaPlayer)
    {
    }
  };

  private PLMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener()
  {
    @Override
    public void onVideoSizeChanged(PLMediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt1, int paramAnonymousInt2)
    {
      new StringBuilder("onVideoSizeChanged: ").append(paramAnonymousInt1).append(",").append(paramAnonymousInt2).toString();
    }
  };
  
  /**
   * Raw AsyncTask. doInBackground casts its Object... params to String[], which works because
   * callers pass a String[] as the varargs array; passing separate arguments would arrive as an
   * Object[] and throw ClassCastException.
   */
  static final class VideoRequestTask extends AsyncTask
  {
    /**
     * Params are the action, group id, state and video path. Returns false if the send throws, for
     * example when NetService.connectionManager is null.
     */
    private static Boolean sendRequest(String... params) { Boolean mBack;
      try {
    	  mBack = NetService.connectionManager.sendQuad(params[0], params[1], params[2], params[3]);
      } catch (Exception e) {
        e.printStackTrace();
        mBack = false;
      }
      return mBack;
    }

	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest((String[])params);
	}
  }
}
