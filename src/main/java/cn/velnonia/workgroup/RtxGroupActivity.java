/*
 * Runs the group chat screen: it loads a session's stored messages into a MessageAdapter, builds
 * outgoing text, picture, voice, video and location messages, and sends them as Packets through
 * NetService. Media is uploaded first by AsyncTask chains, and their results send the final packet
 * under the same local id (the ChatMessage priority) that the placeholder row already shows.
 * Events from outside arrive as Messages in handleMessage2, keyed by integer codes, and through
 * the ChatListener callbacks. Each sent message is also kept in pendingMessages. A Timer task
 * hands entries older than three seconds to a main-thread Handler, and onRecall removes entries
 * that match a recall notice. onCreate must run first, because it builds the adapter, the pending
 * queue and the timer that the rest of the code uses, and it builds the last two only when the
 * "Bean" extra holds a GroupInfo.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.GroupMessage;
import bank.data.model.ShareInfo;
import bank.userdb.ChatManager;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.net.ChatMessage;
import bank.net.EmojiTable;
import bank.net.MessageDispatcher;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.net.SyncTask;
import bank.custom.adapter.EmojiGridAdapter;
import bank.custom.adapter.EmotionPagerAdapter;
import bank.custom.adapter.MessageAdapter;
import bank.custom.adapter.ViewPagerAdapter;
import bank.custom.listener.ChatListener;
import bank.custom.ui.MyEditText;
import bank.custom.ui.TimeoutProgressDialog;
import bank.custom.ui.VolumeViewer;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ClipboardUtil;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;
import bank.tools.ImageCopier;
import bank.tools.ImageOptions;
import bank.tools.Md5;
import bank.tools.PermissionUtil;
import bank.tools.Preferences;
import bank.tools.SessionEncoder;
import bank.voice.VoiceRecorder;

import cn.velnonia.videolive.SWCodecCameraStreamingActivity;
import cn.velnonia.videolive.StreamConfig;
import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.SelectWebRtcMemberActivity;
import cn.velnonia.webrtc.WebrtcAdapter;
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as its own click, refresh and list listener. It registers with NetService as
 * a ChatListener in onRestart and after group-card results, and unregisters in onStop, in finish
 * and before it opens the group card.
 */
public class RtxGroupActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ChatListener {
	private static boolean debugFlag = false;
	/**
	 * Message used by the copy item of the context menu; its receiver name holds the text that
	 * gets copied.
	 */
	protected ChatMessage contextMessage; // currently selected message
	protected ListView chatList;
	protected CheckBox mustReadBox;
	protected MessageAdapter messageAdapter;
	/**
	 * Set to the group id in onCreate. Every outgoing Packet and ChatMessage uses it as the
	 * receiver and session id.
	 */
	protected String receiverId;
	private SwipeRefreshLayout refreshLayout;
	protected ImageView backIcon;
	private TextView titleView, rightTextView, countText, volumeText;
	protected Button sendButton, popButton, voiceButton, keyboardButton, sendVoiceButton;
	/**
	 * Read from the "Bean" intent extra. When its sessionName is null, onCreate fills it with "G"
	 * plus the group id, and the history queries, the duplicate filter and the "sessionName"
	 * checks all depend on that value.
	 */
	GroupInfo groupInfo;
	private GroupMember selfInfo;
	/**
	 * Becomes 1 when the stored history's last and lowest sequence numbers are both 1. While it is
	 * nonzero, handleMessage2 code 402 skips incoming messages whose version equals it.
	 */
	private int historyState = 0;
	private ChatManager chatDao;
	protected MyEditText chatInput;
	private SessionDatabase historyDao;
	private SqliteUserStore sessionDao;
	View focusedLine;
	private ProgressBar progressBar;
	/**
	 * Shown while a live stream is being created; message codes 1319 and 1320 dismiss it.
	 */
	private TimeoutProgressDialog loadingDialog;
	// >>>> notify resending messages with handler
	private Vector<ChatMessage> pendingMessages;
	/**
	 * Runs PendingMessageChecker with no initial delay and then every 6000 ms. The checker cancels
	 * it itself once chatActive turns false.
	 */
	private Timer pendingTimer;
	private PendingMessageChecker pendingChecker;
	/**
	 * Created on the main thread in onCreate, so its handleMessage runs on the UI thread even
	 * though the checker posts to it from the Timer thread.
	 */
	private Handler resendHandler;

	// <<<< notify resending messages with handler
	// >>>> voice message
	private Dialog voiceDialog;
	protected ImageView volumeImage;
	private VoiceRecorder voiceRecorder;
	private RelativeLayout volumeLayout, exitLayout;
	protected ImageView rightIcon;
	private VolumeViewer volumeViewer;
	/**
	 * Compared with the touch Y coordinate, which is relative to the press-to-talk button. At 0,
	 * dragging above the button's top edge marks the recording as cancelled.
	 */
	private int cancelThreshold = 0;
	// <<<< voice message
	private int[] pictureRandoms;
	protected String lineSeparator = "\n";

	// >>>> emotion messages
	private ArrayList<View> emotionViews;
	private ViewPager emotionPager;

	private ImageView[] dotImages;
	Button popEmotionButton;
	String textDraft;
	String textCache;
	protected boolean started = false;

	// <<<< emotion messages

	private boolean inputReady = false;
	// >>>> mention
	private String userId, userName;
	private MentionHandler mentionHandler;
	boolean updating = false;
	/**
	 * Starts at 1 and grows by one for each mention with a non-null user id; the code shown only
	 * counts it.
	 */
	private int mentionCount = 1;

	/**
	 * Index just after a typed '@', where the chosen member's name is inserted. For example,
	 * typing '@' at index 5 sets it to 6.
	 */
	int cursorStart, mentionCursor;
	HashMap<String, String> mentionedUsers;
	int scrollY;
	// the mention-deleting watcher RtxGroupActivity$10 keeps its state here
	String lastText, textBeforeCursor;
	int selectionBefore, selectionAfter, atIndex;
	boolean atPending, atRemoved;

	/**
	 * Grows or shrinks the bottom input bar as the number of wrapped lines changes, and swaps the
	 * pop button for the send button when text appears.
	 */
	class InputTextWatcher implements TextWatcher {
		private InputTextWatcher() {
		}

		InputTextWatcher(byte unused) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the wrapped line count after the change. lastLineCount holds the count from
			// the previous change, so only the difference is applied.
			int lines_count = chatInput.getLineCount();
			ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
			// Nothing is resized or toggled while the bar's layout height is 0.
			if (layoutParams.height != 0) {
				if (lines_count > 0 && lines_count <= 5 && lines_count != lastLineCount) {
					if (lines_count > lastLineCount) {
						// Each line adds 20 * (densityDpi / 160) pixels, using integer division.
						// At 480 dpi the factor is 3, so going from 1 to 3 lines adds 2 * 20 * 3 =
						// 120 px. At 240 dpi the factor is 1, because the fraction is dropped.
						layoutParams.height += (lines_count - lastLineCount) * 20 * (screenDensity / 160); // 加高度
						lastLineCount = lines_count;
					} else if (lines_count < lastLineCount) {
						layoutParams.height -= (lastLineCount - lines_count) * 20 * (screenDensity / 160); // 减高度
						lastLineCount = lines_count;
					}

				} else if (lines_count > 5) {
					// Above five lines the height is pinned at the base height plus 80
					// density-scaled pixels, which is four extra lines' worth. lastLineCount stays
					// 5, so later shrinking is measured from five lines.
					if (layoutParams.height != baseInputHeight + ((screenDensity / 160) * 80)) {
						layoutParams.height = baseInputHeight + ((screenDensity / 160) * 80);
					}

					lastLineCount = 5;
				}
				currentInputHeight = layoutParams.height;

				// A nonzero count means characters were inserted. The input group's width is
				// frozen at its current pixel width before the send button replaces the pop
				// button. The pop button comes back only when a deletion leaves the field empty.
				if (count != 0) {
					newInputGroup.getLayoutParams().width = newInputGroup.getWidth();
					sendButton.setVisibility(View.VISIBLE);
					popButton.setVisibility(View.GONE);
				} else {
					if (chatInput.length() == 0) {
						popButton.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Starts at 1 to match an empty, single-line input.
	 */
	int lastLineCount = 1;
	/**
	 * Captured from the bottom bar's layout params in onCreate, before any typing. The five-line
	 * cap is computed from it.
	 */
	int baseInputHeight = 0;
	int currentInputHeight = 0;

	/**
	 * Click handler for one emotion page. A code containing "142" acts as a backspace; any other
	 * code is turned into an image span and appended to the input.
	 */
	final class EmotionItemClickListener implements AdapterView.OnItemClickListener {
		String[] emojiCodes;

		public EmotionItemClickListener(String[] codes) {
			emojiCodes = codes;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The click position indexes the same EmojiTable page array that onCreate gives the
			// page's EmojiGridAdapter, so cells and codes stay aligned only while both use one
			// array.
			String code = emojiCodes[arg2];
			// The code number plus a fixed offset is passed to getDrawable as the resource id, and
			// the image is drawn at half its intrinsic size.
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable drawable = getResources().getDrawable(id + 2130837730);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
					return drawable;
				}
			};
			if (code.contains("142")) {
				int selectionStart = chatInput.getSelectionStart();// 获取光标的位置
				int selectionEnd = chatInput.getSelectionEnd();// 获取光标的位置
				// With a collapsed cursor, the one character before it is deleted; with a
				// selection, the selection is deleted. At position 0 nothing happens.
				if (selectionStart > 0) {
					if (selectionStart == selectionEnd) {
						Editable editable = chatInput.getText();
						editable.delete(selectionStart - 1, selectionStart);
					} else {
						Editable editable = chatInput.getText();
						editable.delete(selectionStart, selectionEnd);
					}
				}
			} else {
				// Html.fromHtml turns the img tag into an image span. It is appended at the end of
				// the text, not at the cursor.
				Spanned spanned = Html.fromHtml("<img src='" + code + "'/>", imgGetter, null);
				chatInput.getText().append(spanned);
			}
		}
	}

	private String voiceFileName = "";
	private String voiceDuration = "";
	RelativeLayout newInputGroup;
	protected boolean resumed = false;
	private ShareInfo shareInfo;
	/**
	 * Passed as the third value to SyncTask when pull-to-refresh has no older stored rows to load.
	 */
	private final int initialSeq = 0;
	/**
	 * Session message type used in queries and in outgoing messages. onCreate sets it to 10 for
	 * groups of type 0, and to the group's own type otherwise.
	 */
	private int msgType = 0, msgTypeUnused = 0;
	private int pageSize = 20;
	/**
	 * Cleared in finish; PendingMessageChecker cancels the timer on its next run after seeing
	 * false.
	 */
	private boolean chatActive = true, unusedFlag = false;
	/**
	 * Set when handleMessage2 code 402 accepts an incoming message whose format is -128, the same
	 * value the must-read checkbox sends.
	 */
	private boolean mustReadFlag = false;
	protected boolean enabled = true;

	private RelativeLayout bottomLayout;
	/**
	 * densityDpi of the default display, filled in onCreate and used by the input-height
	 * arithmetic.
	 */
	private int screenDensity = 0;

	private ArrayList<StreamConfig> configs = new ArrayList<StreamConfig>();

	// 开启视频直播
	private String videoUrl;

	private TextView webrtcText;
	RelativeLayout webrtcPanel;
	private Button webrtcAddButton;
	private ListView webrtcListView;
	WebrtcAdapter webrtcAdapter;
	ArrayList<CallRecord> webrtcRecords = new ArrayList<CallRecord>();
	boolean isGroup = false;

	private CallRecordDao webrtcManager;

	/**
	 * Counters for a multi-picture batch. addedCount advances as each placeholder is shown, and
	 * sendCount advances as each upload result is sent. sendMultiPartMessage resets all three
	 * fields, and pictureRandoms, when sendCount reaches pictureCount.
	 */
	private int pictureCount = 0, addedCount = 0, sendCount = 0;

	/**
	 * 是否开启录制语音
	 */
	private boolean isRecording = false;

	private ViewPager appPager;
	private ArrayList<GridView> appViews;
	private ViewPagerAdapter appAdapter; /// 主界面上方应用滑动Adapter
	private List<Map<String, Object>> data_list;

	private SimpleAdapter sim_adapter;

	/**
	 * The two sub-panels inside panelLayout: popButton toggles the app grid and popEmotionButton
	 * toggles the emotion pages.
	 */
	private LinearLayout bottomWebRTC, bottomEmotion;

	KPSwitchPanelLinearLayout panelLayout;
	/**
	 * The four page-indicator dots, one for each emotion page.
	 */
	private ArrayList<View> dotViews;

	/**
	 * Builds one GridView page of seven app actions (photo, camera, short video, location, video
	 * meeting, live stream, rich push). With four columns the seven items fill two rows.
	 */
	private void initAppGridView() {
		appViews = new ArrayList<GridView>();
		data_list = new ArrayList<Map<String, Object>>();
		final int count = 7;
		// Each entry maps "image" and "text", which the SimpleAdapter binds to the icon and name
		// views of gp_item.
		for (int i = 0; i < count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("image", R.drawable.gp_chat_icon_picture);
				map.put("text", "照片");
			}

			if (i == 1) {
				map.put("image", R.drawable.gp_chat_icon_camera);
				map.put("text", "拍照");
			}

			if (i == 2) {
				map.put("image", R.drawable.gp_chat_icon_video);
				map.put("text", "小视频");
			}

			if (i == 3) {
				map.put("image", R.drawable.gp_chat_icon_location);
				map.put("text", "位置");
			}

			if (i == 4) {
				map.put("image", R.drawable.gp_videoconference_selector);
				map.put("text", "视频会议");
			}

			if (i == 5) {
				map.put("image", R.drawable.gp_videolive_selector);
				map.put("text", "视频直播");
			}

			if (i == 6) {
				map.put("image", R.drawable.gp_dataicon);
				map.put("text", "图文推送");
			}

			data_list.add(map);
		}
		String[] from = { "image", "text" };
		int[] to = { R.id.ivAppIcon, R.id.tvAppName };
		sim_adapter = new SimpleAdapter(this, data_list, R.layout.gp_item, from, to);
		// Only this one GridView is created, so all seven items share a single pager page.
		GridView gridView = new GridView(this);

		gridView.setAdapter(sim_adapter);
		// 4是每行显示的图标个数
		gridView.setNumColumns(4);

		gridView.setSelector(new ColorDrawable(Color.WHITE));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow the order the map entries were built in, so reordering those
				// entries means renumbering the cases. Each permission helper is called with true
				// first. A false return runs the action now; otherwise onRequestPermissionsResult
				// re-checks and runs it.
				switch (arg2) {
				case 0: {
					// 发照片
					if (!PermissionUtil.requestStoragePermission(RtxGroupActivity.this, true)) {
						openGallery();
					}
				}
					break;
				case 1: {
					// 拍照
					if (!PermissionUtil.requestStorageCameraPermission(RtxGroupActivity.this, true)) {
						openCamera();
					}
				}
					break;
				case 2: {
					// 拍摄小视频
					if (!PermissionUtil.requestStorageAudioCameraPermission(RtxGroupActivity.this, true)) {
						openVideoRecord();
					}
				}
					break;
				case 3: {
					// 发位置
					if (!PermissionUtil.requestLocationPhonePermission(RtxGroupActivity.this, true)) {
						openLocation();
					}
				}
					break;
				case 4: {
					// 视频会议
					if (!PermissionUtil.requestCameraAudioPermission(RtxGroupActivity.this, true)) {
						openMemberSelect();
					}
				}
					break;
				case 5: {
					// 开始直播
					if (!PermissionUtil.requestCameraAudioLocationPermission(RtxGroupActivity.this, true)) {
						startGroupLive();
					}
				} break;
				case 6: {
					// 图文推送
					String url = "http://" + AppContext.serverHost("203.0.113.10") + ":8080/sjzb/index.php/home/index/index?group_id=";
					String url1 = "&userId=php";

					// pathHelper is created at the end of onCreate, and groupInfo and selfInfo
					// must be set. Item 6 asks for no permission and opens a web page for this
					// group and user.
					String uid = pathHelper.encode(selfInfo.getUserId());

					String str = url + groupInfo.getGroupId() + url1 + uid;

					Intent intent = new Intent(RtxGroupActivity.this, UrlWebViewActivity.class);
					intent.putExtra("webview", str);
					intent.putExtra("title", "图文推送");
					startActivity(intent);

				} break;
				default:
					break;
				}
			}
		});
		appViews.add(gridView);
		appAdapter = new ViewPagerAdapter(appViews);
		appPager.setAdapter(appAdapter);

	}

	/**
	 * Keeps the index of the highlighted dot and moves the focused background on each page change.
	 * It starts at 0 to match onCreate, which focuses the first dot, and it relies on there being
	 * one dot per emotion page.
	 */
	private final class DotPageChangeListener implements ViewPager.OnPageChangeListener {
		private int currentPage = 0;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			dotViews.get(currentPage).setBackgroundResource(R.drawable.gp_dot_normal);
			dotViews.get(arg0).setBackgroundResource(R.drawable.gp_dot_focused);
			currentPage = arg0;
		}
	}

	/**
	 * Replaces the adapter contents with stored messages between startSeq and endSeq. After each
	 * stored message it appends the pending messages recorded under that message's version, so
	 * unsent local messages appear right after the message they followed. Finally it clears the
	 * group's unread and @ counters.
	 */
	private void loadHistoryMessages(int startSeq, int endSeq) {

		messageAdapter.clearMessages();
		List<ChatMessage> messageInfos = ChatDatabase.getInstance(this).loadMessagesBySeqRange(selfInfo.getUserId(), groupInfo.sessionName, msgType, startSeq, endSeq);
		for (ChatMessage messageInfo : messageInfos) {
			// A null receiver name becomes "", because showResendDialog and the copy menu call
			// string methods on it.
			if (messageInfo.getReceiverName() == null) {
				messageInfo.setReceiverName("");
			}
			messageAdapter.appendMessage(messageInfo);

			List<ChatMessage> pendingMsgs = ChatDatabase.getInstance(this).loadPendingMessages(selfInfo.getUserId(), groupInfo.sessionName, msgType, messageInfo.version);

			for (ChatMessage m : pendingMsgs) {
				if (m.getReceiverName() == null) {
					m.setReceiverName("");
				}
				messageAdapter.appendMessage(m);
			}
		}
		messageAdapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE); // cancel history load animation
		groupInfo.unreadCount = 0;
		groupInfo.atCount = 0;

	}

	/**
	 * Creates the local placeholder for a picture: format byte 2, with the local file path as the
	 * body and a fresh random local id. sendMultiPartMessage later sends the real picture under
	 * the same id.
	 */
	private void addLocalTextMessage(String content) {
		ChatMessage localMessage;
		GroupMember userInfo = AppContext.CurrentUser;
		localMessage = new ChatMessage(userInfo.getUserId(), userInfo.getName(), receiverId, groupInfo.getGroupName(), content, getCurrentTimeString(), userInfo.getUserId(), (byte) 2);
		localMessage.setMsgType(msgType);
		localMessage.setSelf(true);
		localMessage.setSessionId(receiverId);
		localMessage.content = groupInfo.sessionName;
		localMessage.setKind(selfInfo.getUserType());
		localMessage.setPriority(ImageOptions.randomNum());
		// Batch case: for three picked paths the array has three slots, and the first, second and
		// third calls fill slots 0, 1 and 2. If onActivityResult did not allocate the array, it is
		// created here.
		if (pictureCount > 1) {
			if (pictureRandoms != null) {
				pictureRandoms[addedCount] = localMessage.getPriority();
				addedCount++;
			} else {
				pictureRandoms = new int[pictureCount];
				pictureRandoms[addedCount] = localMessage.getPriority();
				addedCount++;
			}
		}
		localMessage.index = messageAdapter.nextIndex;
		localMessage.timestamp = ImageOptions.timestamp();
		// Stores the latest local id under "MesRandom". For a single picture, sendMultiPartMessage
		// reads that key back so the final message carries the placeholder's id.
		AppContext.preferences.put("MesRandom", localMessage.getPriority());
		if (NetService.instance != null) {
			NetService.instance.heartbeatThread.enqueue(localMessage);
		}
		localMessage.ttl = 0;

		messageAdapter.addMessage(localMessage);
		sentCount2++;

	}

	/**
	 * Sends a type-44/100 packet with subtype 1, the code in the sub-field and emoType as the
	 * packet number; no row is added locally. UploadAudioTask uses it to send "duration|fileId"
	 * under the voice placeholder's local id.
	 */
	public final void sendEmotionMessage(String emoCode, int emoType) {
		GroupMember selfInfo = AppContext.CurrentUser;
		Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
		packet.num = emoType;
		packet.name = selfInfo.getName();
		packet.setSubField(emoCode);
		packet.subtype = 1;
		if (NetService.instance != null)
			NetService.instance.senderThread.enqueue(new PacketWrapper(packet));
	}

	/**
	 * Final step of a video send, called after both uploads succeed. The body pairs the
	 * thumbnail's file id with the video's, the localId comes from sendLocalFileMessage's
	 * placeholder, and the body is saved to the unsent store before the packet goes out with
	 * subtype 3.
	 */
	public final void sendFileMessage(String fileName, String li, int localId) {
		if (NetService.instance == null) {
			Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
			return;
		}
		// The body is stored with updateUnsentBody so that a later resend can rebuild the message
		// from the unsent store.
		String body = fileName + "|" + li;
		if (body != null) {
			GroupMember selfInfo = AppContext.CurrentUser;

			ChatMessage messageInfo = new ChatMessage(selfInfo.getUserId(), selfInfo.getName(), receiverId, groupInfo.getGroupName(), body, getCurrentTimeString(), selfInfo.getUserId(),
					(byte) 3);
			messageInfo.setMsgType(msgType);
			messageInfo.setSelf(true);
			messageInfo.setSessionId(receiverId);
			messageInfo.content = groupInfo.sessionName;
			messageInfo.setKind(this.selfInfo.getUserType());
			messageInfo.setPriority(localId);
			// save send content for resend
			AppContext.chatDatabase.updateUnsentBody(this.selfInfo.getUserId(), messageInfo.getPriority(), body, messageInfo.content);
			Packet p = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
			p.num = messageInfo.getPriority();
			p.name = selfInfo.getName();
			p.setSubField(fileName + "|" + li);
			p.subtype = 3;

			if (NetService.instance != null)
				NetService.instance.senderThread.enqueue(new PacketWrapper(p));
			pendingMessages.add(messageInfo);
			messageAdapter.insertMessage(messageInfo);
		}

	}

	/**
	 * Builds the format-1 (voice) placeholder and returns its random local id. Callers pass the
	 * duration first and the file path second, so the body reads "duration|path". UploadAudioTask
	 * later sends the uploaded file under that same id.
	 */
	public final int sendTextMessage(String content, String duration) {
		int localId = 0;
		String stringBody = content + "|" + duration;
		// Clearing the input also runs the text watcher, which brings the pop button back once the
		// field is empty.
		chatInput.setText("");
		if (!"".equals(stringBody)) {
			ChatMessage localMessage;
			GroupMember userInfo = AppContext.CurrentUser;
			localMessage = new ChatMessage(userInfo.getUserId(), userInfo.getName(), receiverId, groupInfo.getGroupName(), stringBody, getCurrentTimeString(), userInfo.getUserId(),
					(byte) 1);
			localMessage.setMsgType(msgType);
			localMessage.setSelf(true);
			localMessage.setSessionId(receiverId);
			localMessage.content = groupInfo.sessionName;
			localMessage.setKind(selfInfo.getUserType());
			localMessage.setPriority(ImageOptions.randomNum());
			localMessage.index = messageAdapter.nextIndex;
			localMessage.timestamp = ImageOptions.timestamp();
			localMessage.status = ChatMessage.SendState.SENDING;
			messageAdapter.addMessage(localMessage);
			sentCount2++;

			if (NetService.instance != null)
				NetService.instance.heartbeatThread.enqueue(localMessage);
			// Added to the pending queue so the checker hands it to resendHandler once more than
			// three seconds have passed since its send time.
			pendingMessages.add(localMessage);
			messageAdapter.notifyDataSetChanged();
			localId = localMessage.getPriority();
		} else {
			showShortToast("内容不能为空");
		}
		return localId;
	}

	/**
	 * Called from UploadPicTask after a successful upload with the thumbnail id, size and file id.
	 * If any of the four is empty, a toast is shown and nothing is sent.
	 */
	public final void sendMultiPartMessage(String midUrl, String width, String height, String url) {
		if (NetService.instance == null) {
			Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
			return;
		}
		final String thumbUrl = midUrl;
		final String w = width;
		final String h = height;
		final String filePath = url;
		if (!"".equals(thumbUrl) && !"".equals(w) && !"".equals(h) && !"".equals(filePath)) {
			String stringBody = thumbUrl + "|" + w + "|" + h + "|" + filePath;
			GroupMember selfInfo = AppContext.CurrentUser;

			ChatMessage messageInfo = new ChatMessage(selfInfo.getUserId(), selfInfo.getName(), receiverId, groupInfo.getGroupName(), stringBody, getCurrentTimeString(), selfInfo.getUserId(),
					(byte) 2);
			messageInfo.setMsgType(msgType);
			messageInfo.setSelf(true);
			messageInfo.setSessionId(receiverId);
			messageInfo.content = groupInfo.sessionName;
			messageInfo.setKind(this.selfInfo.getUserType());

			// reuse the local id that was assigned when the picture was added to the list
			if (pictureCount <= 1) {
				// For a single picture, the id comes from the "MesRandom" key written by
				// addLocalTextMessage. For a batch, each result takes the next slot; with
				// pictureCount 3, results take slots 0, 1 and 2, and the third result resets the
				// batch fields.
				messageInfo.setPriority(Preferences.getInstance(this).get("MesRandom", 0));
			} else if (pictureCount > 1 && sendCount < pictureCount) {
				messageInfo.setPriority(pictureRandoms[sendCount]);
				sendCount++;
				if (sendCount >= pictureCount) {
					pictureCount = 0;
					addedCount = 0;
					sendCount = 0;
					pictureRandoms = null;
				}
			}
			// save send content for resend
			AppContext.chatDatabase.updateUnsentBody(this.selfInfo.getUserId(), messageInfo.getPriority(), stringBody, messageInfo.content);

			Packet p = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
			p.num = messageInfo.getPriority();
			p.name = selfInfo.getName();
			p.setSubField(stringBody);
			p.subtype = 2;

			if (NetService.instance != null)
				NetService.instance.senderThread.enqueue(new PacketWrapper(p));
			messageAdapter.insertMessage(messageInfo);
			messageAdapter.notifyDataSetChanged();
			pendingMessages.add(messageInfo);
		} else {
			showShortToast("不能发送空内容");
		}
	}

	/**
	 * Looks up this user's nickname in the group, using the session name without its first
	 * character. For "G123" the lookup uses "123". It falls back to the account name.
	 */
	private String getSelfName() {
		String userName = chatDao.getNickname(groupInfo.sessionName.substring(1, groupInfo.sessionName.length()), selfInfo.getUserId(), selfInfo.getUserId());
		if (userName == null) { return selfInfo.getName(); }
		return userName;
	}

	/**
	 * Asks before resending a failed message. On confirm, the unsent record and the row with the
	 * same local id are removed. Media whose body is still a local path is processed again from
	 * the start: a picture is re-uploaded, a video or voice message gets a new placeholder and
	 * upload. Any other message is re-sent as stored, under its original local id.
	 */
	public final void showResendDialog(final ChatMessage message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.gp_MyDialog2));
		builder.setTitle("重新发送");
		builder.setMessage("消息发送失败, 重新发送该条消息?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
				try {
					AppContext.chatDatabase.deleteUnsentMessage(selfInfo.getUserId(), message.getPriority());
					messageAdapter.removeMessage(message.getPriority());
					// Format 2 checks for an "http" prefix, while formats 3 and 1 check whether
					// "http" appears anywhere in the body.
					if (message.format == 2 && !message.getReceiverName().startsWith("http")) {
						sendPicture(message.getReceiverName(), true);
					} else if (message.format == 3 && !message.getReceiverName().contains("http")) {
						// Splitting with -1 keeps empty trailing parts, so "a|" gives ["a", ""]
						// and parts[1] exists. A body without "|" throws, and the catch below only
						// prints the error.
						String[] parts = message.getReceiverName().split("\\|", -1);
						String pictureName = parts[0];
						String videoName = parts[1];
						int localId = sendLocalFileMessage(pictureName, videoName);
						new UploadVideoTask(pictureName, videoName, localId).execute();
					} else if (message.format == 1 && !message.getReceiverName().contains("http")) {
						String[] parts = message.getReceiverName().split("\\|", -1);
						String filePath = parts[1];
						String duration = parts[0];
						int localId = sendTextMessage(duration, filePath);
						new UploadAudioTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio", duration, filePath, localId).execute();
					} else {
						// The same ChatMessage object is reused. Its send time is reset so the
						// checker's three-second window restarts, and it gets a new index at the
						// end of the list.
						packet.num = message.getPriority();
						packet.name = getSelfName();
						packet.setSubField(message.getReceiverName());
						packet.subtype = message.format;
						message.setRead(true);
						message.status = ChatMessage.SendState.SENDING;
						message.setSendTime(getCurrentTimeString());
						message.index = messageAdapter.nextIndex;
						message.timestamp = ImageOptions.timestamp();
						if (NetService.instance != null)
							NetService.instance.heartbeatThread.enqueue(message);
						if (NetService.instance != null)
							NetService.instance.senderThread.enqueue(new PacketWrapper(packet));
						pendingMessages.add(message);
						messageAdapter.addMessage(message);
						messageAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Besides finishing, this clears the group's @-self flag and resets its near-message number.
	 * It also stops listening to NetService, stops the pending checker through chatActive, and
	 * posts code 3002 to ConversationFragment.
	 */
	@Override
	public void finish() {
		super.finish();
		ChatDatabase.getInstance(this).updateAtContainSelf(selfInfo.getUserId(), groupInfo.sessionName, "0");
		setResult(RESULT_OK);
		// handleMessage2 code 402 compares incoming messages with this preference, so after "NO"
		// is stored no session matches it.
		AppContext.preferences.put("sessionName", "NO");
		ChatDatabase.getInstance(this).resetNearMsgNo(selfInfo.getUserId(), "G" + receiverId);
		if (NetService.instance != null)
			NetService.instance.unregisterListener(this);
		chatActive = false;
		pendingMessages.clear();
		Message message = new Message();
		message.what = 3002;
		ConversationFragment.postMessage(message);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// "<br>" in the stored text becomes a newline before it goes to the clipboard. The save-as
		// item only shows a toast.
		if (itemId == R.string.gp_menu_copy) {
			if (contextMessage != null) {
				ClipboardUtil.copyText(contextMessage.getReceiverName().replaceAll("<br>", "\n"), appContext);
			}
		} else if (itemId != R.string.gp_menu_resend && itemId == R.string.gp_menu_saveas) {
			try {
				showShortToast("图片已保存至sd卡/zssq/" + selfInfo.getUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
	}

	@Override
	protected void onCreate(Bundle state) {

		super.onCreate(state);
		setContentView(R.layout.gp_chat);

		webrtcManager = CallRecordDao.getInstance();
		historyDao = SessionDatabase.getInstance(appContext);
		chatDao = ChatManager.getInstance();
		mentionedUsers = new HashMap<String, String>();
		// The adapter is created before any views are looked up; later lines attach it to the
		// list, to refreshLayout and to resendHandler.
		messageAdapter = new MessageAdapter(this, null);

		loadingDialog = new TimeoutProgressDialog(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		rightTextView = (TextView) findViewById(R.id.rightTv);
		rightIcon = (ImageView) findViewById(R.id.rightIv);
		sendButton = (Button) findViewById(R.id.chat_send);
		chatList = (ListView) findViewById(R.id.chat_list);
		chatInput = (MyEditText) findViewById(R.id.chat_input);
		focusedLine = findViewById(R.id.id_text_fucosed);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
		mustReadBox = (CheckBox) findViewById(R.id.must_read);
		popButton = (Button) findViewById(R.id.pop_btn);
		appPager = (ViewPager) findViewById(R.id.myviewpager);

		bottomWebRTC = (LinearLayout) findViewById(R.id.bottom_vp);
		bottomEmotion = (LinearLayout) findViewById(R.id.bottom_emotion);
		popEmotionButton = (Button) findViewById(R.id.pop_emotion);

		// input
		newInputGroup = (RelativeLayout) findViewById(R.id.id_new_input_group);
		voiceButton = (Button) findViewById(R.id.chat_voice);
		keyboardButton = (Button) findViewById(R.id.chat_keyboard);
		sendVoiceButton = (Button) findViewById(R.id.chat_sendvoice);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
		refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		rightTextView.setVisibility(View.GONE);

		rightIcon.setBackgroundResource(R.drawable.gp_title_icon_group);
		rightIcon.setVisibility(View.VISIBLE);
		sessionDao = SqliteUserStore.getInstance(appContext);
		// The current user is read once here. The rest of the activity treats selfInfo as
		// non-null.
		selfInfo = AppContext.CurrentUser;

		// webrtc
		webrtcText = (TextView) findViewById(R.id.tv_webrtc);
		webrtcText.setOnClickListener(new RtxGroupActivity$1(this));
		webrtcPanel = (RelativeLayout) findViewById(R.id.rl_webrtc);
		webrtcListView = (ListView) findViewById(R.id.lv_webrtc);
		webrtcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				webrtcPanel.setVisibility(View.GONE);
			}
		});
		webrtcAddButton = (Button) findViewById(R.id.bt_webrtc_add);
		// Opens member selection without the permission check that openMemberSelect's grid item
		// goes through. Request code 0 is also used for the album, so results come back through
		// the album branch of onActivityResult.
		webrtcAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RtxGroupActivity.this, SelectWebRtcMemberActivity.class);
				intent.putExtra("groupId", groupInfo.getGroupId());
				startActivityForResult(intent, 0);
			}
		});

		webrtcAdapter = new WebrtcAdapter(this, configs);
		webrtcListView.setAdapter(webrtcAdapter);

		// >>>> emotions panel
		initAppGridView();

		// Four emotion pages. Each page's click listener and grid adapter are built from the same
		// EmojiTable page, and each page shows 9 columns.
		GridView gridView1 = new GridView(this);
		gridView1.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.PAGE_1));

		GridView gridView2 = new GridView(this);
		gridView2.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.PAGE_2));

		GridView gridView3 = new GridView(this);
		gridView3.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.PAGE_3));

		GridView gridView4 = new GridView(this);
		gridView4.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.PAGE_4));

		EmojiGridAdapter emotionGridAdapter1 = new EmojiGridAdapter(this, EmojiTable.PAGE_1);
		EmojiGridAdapter emotionGridAdapter2 = new EmojiGridAdapter(this, EmojiTable.PAGE_2);
		EmojiGridAdapter emotionGridAdapter3 = new EmojiGridAdapter(this, EmojiTable.PAGE_3);
		EmojiGridAdapter emotionGridAdapter4 = new EmojiGridAdapter(this, EmojiTable.PAGE_4);

		emotionViews = new ArrayList<View>();

		gridView1.setAdapter(emotionGridAdapter1);
		gridView1.setNumColumns(9);
		gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView2.setAdapter(emotionGridAdapter2);
		gridView2.setNumColumns(9);
		gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView3.setAdapter(emotionGridAdapter3);
		gridView3.setNumColumns(9);
		gridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView4.setAdapter(emotionGridAdapter4);
		gridView4.setNumColumns(9);
		gridView4.setSelector(new ColorDrawable(Color.TRANSPARENT));

		emotionViews.add(gridView1);
		emotionViews.add(gridView2);
		emotionViews.add(gridView3);
		emotionViews.add(gridView4);

		// Sized to the four emotion pages.
		dotImages = new ImageView[emotionViews.size()];

		emotionPager = (ViewPager) findViewById(R.id.emotionviewpager);
		EmotionPagerAdapter emotionAdapter = new EmotionPagerAdapter(emotionViews);

		emotionPager.setAdapter(emotionAdapter);

		dotViews = new ArrayList<View>();
		dotViews.add(findViewById(R.id.dot_1));
		dotViews.add(findViewById(R.id.dot_2));
		dotViews.add(findViewById(R.id.dot_3));
		dotViews.add(findViewById(R.id.dot_4));

		// The first dot starts focused, matching DotPageChangeListener's initial page 0.
		dotViews.get(0).setBackgroundResource(R.drawable.gp_dot_focused);

		dotViews.get(1).setBackgroundResource(R.drawable.gp_dot_normal);
		dotViews.get(2).setBackgroundResource(R.drawable.gp_dot_normal);
		dotViews.get(3).setBackgroundResource(R.drawable.gp_dot_normal);
		emotionPager.setOnPageChangeListener(new DotPageChangeListener());

		// 处理底部菜单的弹出与打开
		panelLayout = (KPSwitchPanelLinearLayout) findViewById(R.id.panel_root);
		panelLayout.setIgnoreRecommendHeight(true);
		// Attaches the input and two sub-panels to panelLayout: popButton triggers the app grid
		// and popEmotionButton triggers the emotion pages.
		KPSwitchConflictUtil.attach(panelLayout, chatInput, new RtxGroupActivity$7(this), new KPSwitchConflictUtil.SubPanelAndTrigger(bottomWebRTC, popButton),
				new KPSwitchConflictUtil.SubPanelAndTrigger(bottomEmotion, popEmotionButton));

		KeyboardUtil.attach(this, panelLayout, new RtxGroupActivity$8(this));

		// <<<< emotions panel

		chatList.setOnTouchListener(new RtxGroupActivity$9(this));

		backIcon.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		keyboardButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		chatList.setOnItemClickListener(this);

		voiceRecorder = new VoiceRecorder();
		// The listener shares the single voiceRecorder, which onPause releases.
		sendVoiceButton.setOnTouchListener(new VoiceRecordTouchListener(voiceRecorder));
		refreshLayout.setOnRefreshListener(this);
		chatInput.setOnClickListener(this);
		// Wraps InputTextWatcher and adds mention detection. A single typed '@' (count 1) opens
		// the member list, while pasting "@a" (count 2) does not.
		chatInput.addTextChangedListener(new TextWatcher() {
			private final InputTextWatcher heightWatcher = new InputTextWatcher();

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				heightWatcher.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				heightWatcher.onTextChanged(s, start, before, count);
				// typing "@" opens the member list to pick someone to mention
				if (count == 1 && s.charAt(start) == '@') {
					mentionCursor = start + 1;
					openMemberList();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				heightWatcher.afterTextChanged(s);
			}
		});
		// Read before any text changes, so it is the one-line height that the five-line cap is
		// added to.
		baseInputHeight = bottomLayout.getLayoutParams().height;

		if ("no".equals(getIntent().getStringExtra("needzhuan"))) {
			progressBar.setVisibility(View.GONE);
		}

		// May be null. In that case the whole block below is skipped, leaving receiverId, msgType,
		// pendingMessages and the timer unset.
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("Bean");
		shareInfo = (ShareInfo) getIntent().getSerializableExtra("share");

		messageAdapter.mode = MessageAdapter.Mode.GROUP;
		mentionHandler = new MentionHandler();
		messageAdapter.listView = chatList;
		messageAdapter.refreshLayout = refreshLayout;
		// The handler is bound to the main looper because it is created here, on the UI thread.
		resendHandler = new ResendHandler(messageAdapter);
		chatList.setAdapter(messageAdapter);

		chatList.requestFocus();

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenDensity = dm.densityDpi;

		timeHelper = new Md5();
		if (groupInfo != null) {
			titleView.setText(groupInfo.getGroupName());
			receiverId = groupInfo.getGroupId();

			// A group opened with type 0 chats as type 10. The original 0 still decides
			// setResult(1) on the way back.
			if (groupInfo.type == 0) {
				msgType = 10;
			} else {
				msgType = groupInfo.type;
			}

			if (groupInfo.sessionName == null) { // depends on where the RtxGroupActivity is called from
				groupInfo.sessionName = ("G" + groupInfo.getGroupId());
			}
			// With endSeq 120 and a lower bound of 101 from queryMinSeq, rows 101 to 120 are
			// loaded. An endSeq of 0 means nothing is stored, and the spinner stays until a later
			// message code hides it.
			int endSeq = historyDao.getLastSeq(selfInfo.getUserId(), groupInfo.sessionName);
			int startSeq = historyDao.queryMinSeq(selfInfo.getUserId(), groupInfo.sessionName, endSeq);
			if (endSeq == 1 && startSeq == 1) {
				historyState = 1;
			}
			if (endSeq != 0) {
				progressBar.setVisibility(View.GONE);
				loadHistoryMessages(startSeq, endSeq);
			}

			if (getIntent().getBooleanExtra("hideProgressbar", false)) {
				progressBar.setVisibility(View.GONE);
			}
			pendingMessages = new Vector<ChatMessage>();

			pendingTimer = new Timer();
			pendingChecker = new PendingMessageChecker();
			// Delay 0 and period 6000 ms, so the first check runs right away.
			pendingTimer.schedule(pendingChecker, 0L, 6000L);
			messageAdapter.groupInfo = this.groupInfo;
		}

		// A "videoUrl" extra sends a "V" request with the group id, "0" and the URL. This needs
		// groupInfo, which is used without a null check.
		if (getIntent().getStringExtra("videoUrl") != null) {
			// 开通直播
			new GroupVideoTask().execute("V", groupInfo.getGroupId(), "0", getIntent().getStringExtra("videoUrl"));
			webrtcPanel.setVisibility(View.GONE);
		}

		// The global needRefresh flag is consumed once: it is cleared here and the spinners are
		// hidden.
		if (AppContext.needRefresh) {

			// 移除一次
			AppContext.needRefresh = false;
			progressBar.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
		}

		// Created last. The rich-push grid item uses it, so that item relies on onCreate having
		// finished.
		pathHelper = new SessionEncoder();
	}

	/**
	 * Press-and-hold recording. DOWN starts the recorder, the volume poller and the countdown.
	 * MOVE above cancelThreshold marks the recording as cancelled. UP sends or discards it, and
	 * CANCEL discards it. It always returns false.
	 */
	private final class VoiceRecordTouchListener implements View.OnTouchListener {
		private long startTime, endTime;
		private VolumePollThread vThread;
		private CountdownThread cThread;
		/**
		 * Created when the listener is constructed in onCreate, so volume updates posted from the
		 * poll thread run on the UI thread.
		 */
		private Handler volumeHandler = new VolumeHandler();
		private boolean cancelled = false;

		/**
		 * Stops both threads whenever the dialog closes, including when it is dismissed by the
		 * back key.
		 */
		private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopThreads();
			}
		};
		private VoiceRecorder recorder;

		public VoiceRecordTouchListener(VoiceRecorder recorder) {
			this.recorder = recorder;
		}

		/**
		 * Only clears the running flags and drops the references. Each thread exits at its next
		 * loop check, up to 200 ms or one second later.
		 */
		private void stopThreads() {
			if (vThread != null) {
				vThread.running = false;
				vThread = null;
			}
			if (cThread != null) {
				cThread.running = false;
				cThread = null;
			}
			if (recorder != null)
				recorder.setRecording(false);
		}

		/**
		 * Recordings shorter than 1000 ms are discarded and their file deleted. Longer ones become
		 * a voice placeholder through sendTextMessage, followed by an audio upload under the
		 * returned id.
		 */
		private void finishRecording() {
			isRecording = false;

			stopThreads();
			voiceDialog.dismiss();

			// Both the finger-up path and the 59-second timeout arrive here. isRecording is
			// cleared first, so an UP after the timeout is ignored.
			if (System.currentTimeMillis() - startTime < 1000L) {
				Toast.makeText(RtxGroupActivity.this, "时间太短！", Toast.LENGTH_SHORT).show();
				if (recorder.filePath != null && !"".equals(recorder.filePath)) {
					FileUtils.deleteFile(recorder.filePath);
				}
			} else {
				recorder.setRecording(false);
				endTime = System.currentTimeMillis();
				// Whole seconds plus "''": a 4700 ms recording becomes "4''".
				voiceDuration = (int) ((endTime - startTime) / 1000L) + "''";
				int localId = sendTextMessage(voiceDuration, recorder.filePath);
				new UploadAudioTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio", voiceDuration, recorder.filePath, localId).execute();
			}
		}

		/**
		 * Drops the recording and deletes its file, if a path was set.
		 */
		private void cancelRecording() {
			isRecording = false;

			stopThreads();

			voiceDialog.dismiss();

			if (recorder != null && recorder.filePath != null && !"".equals(recorder.filePath)) {
				FileUtils.deleteFile(recorder.filePath);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button = (Button) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// If a permission request had to be shown, nothing starts and isRecording stays
				// false, so the matching UP does nothing.
				if (!PermissionUtil.requestAudioPermission(RtxGroupActivity.this, true)) {
					try {
						// The dialog is inflated once and reused; its child views are stored in
						// activity fields that the threads and handler use.
						if (voiceDialog == null) {
							voiceDialog = new Dialog(RtxGroupActivity.this, R.style.gp_dialog);
							View view = LayoutInflater.from(RtxGroupActivity.this).inflate(R.layout.gp_record_voice_dialog, null);

							countText = (TextView) view.findViewById(R.id.tv_num);
							volumeText = (TextView) view.findViewById(R.id.volume_txt);
							volumeLayout = (RelativeLayout) view.findViewById(R.id.volume_lay);
							exitLayout = (RelativeLayout) view.findViewById(R.id.exit_lay);
							volumeViewer = (VolumeViewer) view.findViewById(R.id.volume);
							volumeImage = (ImageView) view.findViewById(R.id.volume_img);
							voiceDialog.setContentView(view);
							voiceDialog.setOnDismissListener(onDismiss);
							Window dialogWindow = voiceDialog.getWindow();
							dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						}

						// A hidden volume view means the last recording reached the countdown, so
						// the volume view is restored and the count text reset before showing.
						if (volumeViewer.getVisibility() == View.GONE) {
							volumeText.setText(getResources().getString(R.string.gp_cancel_voice1));

							countText.setVisibility(View.GONE);
							volumeViewer.setVisibility(View.VISIBLE);
							volumeImage.setVisibility(View.VISIBLE);
							countText.setText("10");
						}
						voiceDialog.show();
						isRecording = true;
						button.setText(R.string.gp_voice_send);
						// The file name combines a millisecond timestamp with timeHelper's id for
						// the group.
						voiceFileName = "msg_p2g_" + System.currentTimeMillis() + "_" + timeHelper.newUniqueId(groupInfo.getGroupId()) + ".amr";
						recorder.setFileName(voiceFileName);
						recorder.setRecording(true);
						startTime = System.currentTimeMillis();
						volumeLayout.setVisibility(View.VISIBLE);
						exitLayout.setVisibility(View.GONE);

						vThread = new VolumePollThread();
						vThread.start();

						cThread = new CountdownThread();
						cThread.start();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isRecording) {
					button.setText(R.string.gp_voice_speak);
					if (!cancelled) {
						finishRecording();
					} else {
						cancelRecording();
					}
					cancelled = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isRecording) {
					// Dragging above the threshold shows the exit layout and marks the recording
					// as cancelled. Moving back below clears the mark, so only the finger's last
					// position counts at UP.
					if (event.getY() < cancelThreshold) {
						cancelled = true;
						exitLayout.setVisibility(View.VISIBLE);
						volumeLayout.setVisibility(View.GONE);
						button.setText(R.string.gp_cancel_voice2);
						break;
					}
					cancelled = false;
					exitLayout.setVisibility(View.GONE);
					volumeLayout.setVisibility(View.VISIBLE);
					button.setText(R.string.gp_voice_send);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isRecording) {
					button.setText(R.string.gp_voice_speak);
					cancelRecording();
				}
				break;
			default:
				break;
			}

			// Returning false leaves the event to the button's own handling.
			return false;
		}

		// polls the recording volume and stops the recording after 59 seconds
		private final class VolumePollThread extends Thread {
			volatile boolean running = true;
			/**
			 * Ensures the 59-second stop is posted only once, even though the loop keeps running
			 * until stopThreads clears the flag.
			 */
			boolean timeoutFired = false;

			@Override
			public void run() {
				while (running) {
					try {
						sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checked after each 200 ms sleep, so the stop fires at most about 200 ms
					// after 59 seconds.
					if ((System.currentTimeMillis() - startTime) >= 59000L && !timeoutFired) {
						timeoutFired = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendVoiceButton.setText(R.string.gp_voice_speak);
								finishRecording();
							}
						});

					}
					if (recorder == null || !running) {
						break;
					}
					// Zero amplitudes are skipped; any other value travels as the Message's what
					// field to VolumeHandler.
					int amplitude = recorder.getAmplitude();
					if (amplitude != 0) {
						volumeHandler.sendEmptyMessage(amplitude);
					}
				}
			}
		}

		// shows the countdown during the last ten seconds of a recording
		private final class CountdownThread extends Thread {
			/**
			 * Starts at 59 and drops by one each second, reaching 10 after about 49 seconds. The
			 * first tick in range swaps the volume view for the count text "10", and at 0 the text
			 * becomes "!".
			 */
			int secondsLeft = 59;
			volatile boolean running = true;

			@Override
			public void run() {
				while (running) {
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					secondsLeft--;
					if (secondsLeft <= 10 && secondsLeft >= 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (volumeViewer.getVisibility() == View.VISIBLE) {
									volumeViewer.setVisibility(View.GONE);
									volumeImage.setVisibility(View.GONE);
									countText.setText("10");
									countText.setVisibility(View.VISIBLE);
								} else {
									// Reads secondsLeft when the runnable runs, not when it was
									// posted.
									countText.setText(String.valueOf(secondsLeft));
								}
								if (secondsLeft == 0) {
									countText.setText("!");
									volumeText.setText("说话时间超长");
								}
							}
						});
					}
				}
			}
		}

		final class VolumeHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				volumeViewer.setVolumeValue(msg.what);
			}
		}
	}

	/**
	 * Calls prepareWorkDir before the picker (request 0) because sendPicture writes its copies
	 * into workDir.
	 */
	private void openGallery() {
		if (FileUtils.isExternalStorageAvailable()) {
			this.prepareWorkDir();
			Intent intent = new Intent(this, ImagePickerActivity.class);
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, "未找到存储卡，无法找到相册！", Toast.LENGTH_SHORT).show();
		}
	}

	String workDir = "";

	private String pictureFileName;

	/**
	 * The camera is told to write into a named file under workDir; the camera branch of
	 * onActivityResult checks that the same file exists before sending it.
	 */
	private void openCamera() {

		if (FileUtils.isExternalStorageAvailable()) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			this.prepareWorkDir();
			pictureFileName = "msg_p2g_" + System.currentTimeMillis() + "_" + timeHelper.newUniqueId("T" + groupInfo.getGroupId()) + ".jpeg";

			// The output path is built from the external root, workDir and the generated file
			// name; onActivityResult rebuilds the same path.
			Uri uri = Uri.fromFile(new File(FileUtils.externalRoot + workDir + File.separator + pictureFileName));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 1);

		} else {
			Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request code 3. The result must carry "pictureName" and "videoName" extras.
	 */
	private void openVideoRecord() {
		Intent intent = new Intent(this, RecordVideoActivity.class);
		intent.putExtra("userId", groupInfo.getGroupId());
		startActivityForResult(intent, 3);
	}

	private void openLocation() {
		Intent intent = new Intent(this, LocationDemo.class);
		intent.putExtra("userId", groupInfo.getGroupId());
		startActivityForResult(intent, 4);
	}

	private void openMemberSelect() {
		Intent intent = new Intent(this, SelectWebRtcMemberActivity.class);
		intent.putExtra("groupId", groupInfo.getGroupId());
		startActivityForResult(intent, 0);
	}

	/**
	 * Sends a "C" request for the group and shows the loading dialog. The outcome arrives as
	 * message code 1319 or 1320.
	 */
	private void startGroupLive() {
		new GroupVideoTask().execute("C", groupInfo.getGroupId(), null, null);
		loadingDialog.setMessage("正在创建直播，请稍后...");
		loadingDialog.show();
	}

	/**
	 * workDir becomes "workgroup/<userId>" relative to the external root, and the directory is
	 * created if it is missing.
	 */
	private void prepareWorkDir() {
		workDir = CHAT_IMAGE_DIR + File.separator + selfInfo.getUserId();
		if (!FileUtils.externalDirExists(workDir)) {
			FileUtils.createExternalDirs(workDir);
		}
	}

	/**
	 * Static entry point that opens the member list for the given activity.
	 */
	static void access$9300(RtxGroupActivity activity) {
		activity.openMemberList();
	}

	/**
	 * Hides the keyboard and opens the member list with request 9. A result code of 8 inserts the
	 * chosen name at mentionCursor.
	 */
	private void openMemberList() {
		KeyboardUtil.hideKeyboard(chatInput);
		Intent intent = new Intent(this, Gp_MemberListAcitvity.class);
		intent.putExtra("GroupInfo", groupInfo);
		startActivityForResult(intent, 9);
	}

	private Md5 timeHelper;
	private int retryCount = 0;

	/**
	 * Merges the stored rows for a sequence range with the adapter's current rows. It then removes
	 * duplicates and rows whose count is 2, sorts by version, and rebuilds the adapter. When the
	 * database returns fewer rows than the range spans, the query is repeated, up to three extra
	 * times.
	 */
	private void refreshMessages(int startSeq, int endSeq) {
		int currentMinSeq;
		List<ChatMessage> messageInfos;
		while (true) {
			currentMinSeq = messageAdapter.firstSeq;
			// When the adapter's first sequence is past endSeq (loading an older page), the range
			// ends at endSeq; otherwise it ends at the last stored sequence. With firstSeq 101 and
			// a request for 81..100, twenty rows are expected.
			int beforeSeq = currentMinSeq > endSeq ? endSeq : historyDao.getLastSeq(selfInfo.getUserId(), groupInfo.sessionName);
			messageInfos = ChatDatabase.getInstance(this).loadMessagesBySeqRange(selfInfo.getUserId(), groupInfo.sessionName, msgType, startSeq, beforeSeq);
			// Each retry queries the same range again unless the adapter's firstSeq has changed.
			// After three retries, whatever was returned is used, and retryCount is reset for the
			// next call.
			if (messageInfos.size() == (beforeSeq - startSeq + 1) || retryCount >= 3) {
				break;
			}
			retryCount++;
			endSeq = beforeSeq;
		}
		retryCount = 0;
		List<ChatMessage> list1 = new ArrayList<ChatMessage>();
		list1.addAll(messageInfos);
		list1.addAll(messageAdapter.getMessages());
		messageAdapter.clearMessages();
		// Duplicates are found by ChatMessage's equals and hashCode. Database rows come first in
		// list1, so their copy is kept over the adapter's copy.
		Set<ChatMessage> set = new HashSet<ChatMessage>();
		List<ChatMessage> list2 = new ArrayList<ChatMessage>();
		for (int i = 0; i < list1.size(); i++) {
			ChatMessage currentMessage = list1.get(i);
			if (set.add(currentMessage) && currentMessage.count != 2) {
				list2.add(currentMessage);
			}
		}

		list1.clear();
		list1.addAll(list2);

		try {
			// Sorts ascending by version. If sorting throws, the error is printed and the unsorted
			// order is kept.
			Collections.sort(list1, new Comparator() {
				@Override
				public int compare(Object a, Object b) {
					ChatMessage one = (ChatMessage) a;
					ChatMessage two = (ChatMessage) b;
					return one.version - two.version;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (ChatMessage m : list1) {
			messageAdapter.appendMessage(m);
		}

		messageAdapter.notifyDataSetChanged();
		groupInfo.unreadCount = 0;
		groupInfo.atCount = 0;
		refreshLayout.setRefreshing(false);

		// scroll to the message that was on top before loading
		if (currentMinSeq > endSeq) {
			// Posts code 0 with the index of the row whose version equals the old first sequence.
			// handleMessage2 then calls setSelection, so the view stays on the message that was at
			// the top.
			List<ChatMessage> clist = messageAdapter.messages;
			int num = clist.size();
			for (int i = 0; i < num; i++) {
				if (clist.get(i).version == currentMinSeq) {
					Message msg = Message.obtain();
					msg.what = 0;
					msg.arg1 = i;
					enqueueMessage(msg);
				}
			}
		}

	}

	private SessionEncoder pathHelper;

	/**
	 * Tapping a message row closes the panel and keyboard and resets the emotion button's icon.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		KPSwitchConflictUtil.hidePanelAndKeyboard(panelLayout);
		popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
	}

	/**
	 * Long clicks are consumed and do nothing else.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		return true;
	}

	/**
	 * Back for a type-0 group first sets result code 1. The try block also catches a null
	 * groupInfo, so finish still runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (groupInfo.type == 0) {
					setResult(1, new Intent());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches clicks by view id: input focus, send, the group card (from either title view),
	 * back, voice mode and keyboard mode.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.chat_input) {
			popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
			focusedLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
			chatInput.requestFocus();

		} else if (id == R.id.chat_send) {

			// Without NetService nothing is sent and the draft stays in the input.
			if (NetService.instance == null) {
				Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
				return;
			}

			String text = chatInput.getText().toString().trim();

			// Whitespace-only input is cleared and rejected.
			if (text.trim().isEmpty()) {
				chatInput.setText("");
				showShortToast("内容不能为空");
				return;
			} else {

				if (!chatInput.getText().toString().trim().equals(text)) {
					text = "!!!!!!!";
				} else if (chatInput.getText().toString().trim().equals(text) && !text.equals("&")) {
					// The input's spans are converted to HTML, where emotion images become img
					// tags, and EmojiTable then turns that HTML into the code form that is sent.
					text = EmojiTable.toEmojiCode(Html.toHtml(chatInput.getText()));
				}

				// Appends a "<@id>" tag for each picked member whose "@name " still appears,
				// including the trailing space. With u7 mapped to "Ann ", text containing "@Ann "
				// gains "<@u7>" at its end; deleting the space after the name drops the tag.
				for (String key : mentionedUsers.keySet()) {
					text = text.contains("@" + mentionedUsers.get(key)) ? text + "<@" + key + ">" : text;
				}
				// The limit is applied after the tags are added, so tags count toward the 300
				// characters and can be cut off.
				if (text.length() > 300) {
					text = text.substring(0, 300);
				}

				if (!"".equals(text)) {
					// A checked must-read box sends format byte -128, which is also used as the
					// packet subtype; otherwise both are 0.
					int type = mustReadBox.isChecked() ? -128 : 0;

					ChatMessage messageInfo = new ChatMessage(selfInfo.getUserId(), selfInfo.getName(), receiverId, groupInfo.getGroupName(), text, getCurrentTimeString(), selfInfo.getUserId(),
							(byte) type);
					messageInfo.setMsgType(msgType);
					messageInfo.setSelf(true);
					messageInfo.setSessionId(receiverId);
					messageInfo.content = groupInfo.sessionName;
					messageInfo.setKind(selfInfo.getUserType());
					messageInfo.setPriority(ImageOptions.randomNum());
					messageInfo.status = ChatMessage.SendState.SENDING;
					messageInfo.index = messageAdapter.nextIndex;
					messageInfo.timestamp = ImageOptions.timestamp();
					if (NetService.instance != null)
						NetService.instance.heartbeatThread.enqueue(messageInfo);
					Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
					packet.num = messageInfo.getPriority();
					packet.name = getSelfName();
					// Only the packet converts "<br>" to newlines. The local row keeps the HTML
					// form.
					packet.setSubField(messageInfo.getReceiverName().replaceAll("<br>", "\n"));

					packet.subtype = (byte) type;

					if (NetService.instance != null)
						NetService.instance.senderThread.enqueue(new PacketWrapper(packet));

					messageAdapter.addMessage(messageInfo);
					sentCount2++;

					pendingMessages.add(messageInfo);
					if (NetService.instance != null)
						NetService.instance.transportWorker.pendingQueue.reset();

					GroupInfo ses = new GroupInfo();

					ses.setGroupId(receiverId);
					ses.setGroupName(groupInfo.getGroupName());
					ses.type = msgType;
					ses.content = text;
					ses.time = messageInfo.getSendTime();
					ses.top = 0;
					ses.unreadCount = 0;
					ses.msgSubType = (byte) type;

				} else {
					showShortToast("内容不能为空");
				}

			}
			// Cleared after every send attempt, including rejected ones, so mentions must be
			// picked again for the next message.
			mentionedUsers.clear();

			// clear msgContent and reset buttons
			chatInput.setText("");
			messageAdapter.notifyDataSetChanged();
		} else if (id == R.id.rightTv) {
			// Listening stops before the group card opens; the group-card branch of
			// onActivityResult registers again for result codes 10 and 9.
			Intent intent = new Intent(this, RtxGroupCardActivity.class);
			intent.putExtra("GROUP_CARD", groupInfo);
			if (NetService.instance != null)
				NetService.instance.unregisterListener(this);
			startActivityForResult(intent, 2);

		} else if (id == R.id.rightIv) {
			Intent intent = new Intent(this, RtxGroupCardActivity.class);
			intent.putExtra("GROUP_CARD", groupInfo);
			if (NetService.instance != null)
				NetService.instance.unregisterListener(this);
			startActivityForResult(intent, 2);

		} else if (id == R.id.backIcon) {
			AppContext.preferences.put("sessionName", "NO");
			if (groupInfo.type == 0) {
				setResult(1, new Intent());
			}
			finish();
		} else if (id == R.id.chat_voice) {
			// Switches to voice mode: the text input and panels are hidden and the press-to-talk
			// button is shown. The keyboard button reverses this.
			popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
			KeyboardUtil.hideKeyboard(chatInput);
			chatInput.clearFocus();
			newInputGroup.setVisibility(View.GONE);
			voiceButton.setVisibility(View.GONE);
			chatInput.setVisibility(View.GONE);
			panelLayout.setVisibility(View.GONE);
			popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
			sendButton.setVisibility(View.GONE);
			popButton.setVisibility(View.VISIBLE);
			popEmotionButton.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.VISIBLE);
			sendVoiceButton.setVisibility(View.VISIBLE);
			messageAdapter.resetVoiceState();
		} else if (id == R.id.chat_keyboard) {
			// Coming back from voice mode, the send button returns if a draft is still in the
			// input.
			focusedLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
			if (chatInput.getText().length() != 0) {
				popButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);
			}
			newInputGroup.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.GONE);
			sendVoiceButton.setVisibility(View.GONE);
			voiceButton.setVisibility(View.VISIBLE);
			chatInput.setVisibility(View.VISIBLE);
			chatInput.requestFocus();
			KeyboardUtil.showKeyboard(chatInput);
		}

	}

	/**
	 * The mention and '@' keyboard handling runs for every request code. The media and group
	 * branches below run only when resultCode is not 0 (Activity.RESULT_CANCELED).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (AppContext.getInstance().isForeground) {
			messageAdapter.notifyDataSetChanged();
		}
		// Member list result (request 9, result 8): the chosen name is inserted right after the
		// typed '@', the cursor moves past it, and the keyboard reopens after 200 ms.
		if (requestCode == 9 && resultCode == 8) {
			userId = data.getStringExtra("userId");
			if (userId != null) {
				mentionCount++;
			}

			// The trailing space is part of the stored name, which is what the contains check in
			// onClick matches.
			userName = data.getStringExtra("userName") + " ";
			mentionedUsers.put(userId, userName);
			int position = mentionCursor;
			chatInput.getEditableText().insert(mentionCursor, userName);
			chatInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyboardUtil.showKeyboard(chatInput);
				}
			}, 200L);
			chatInput.setSelection(position + userName.length());

		}
		// If the text still ends with '@', for example after the member list was cancelled, the
		// keyboard reopens after 200 ms.
		if (chatInput.getText().toString().endsWith("@")) {
			chatInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyboardUtil.showKeyboard(chatInput);
				}
			}, 200L);
		}
		if (resultCode != 0) {
			switch (requestCode) {
			case 0: // album
				if (data != null) {
					try {
						String pathName = data.getStringExtra("path");
						String[] sendPicName = pathName.split("###", -1);
						// pictureCount is the number of picked paths: "a###b" gives 2 names and a
						// 2-slot id array.
						pictureCount = sendPicName.length;
						// A single path needs no id array, because addLocalTextMessage uses the
						// array only when pictureCount is above 1.
						if (pictureCount > 1) {
							pictureRandoms = new int[pictureCount];
						}
						addedCount = 0;
						sendCount = 0;
						if (sendPicName != null) {
							for (String s : sendPicName) {
								// Empty segments, such as the one after a trailing "###", are
								// skipped.
								if (s != null && !s.isEmpty()) {
									try {
										sendPicture(s, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							break;
						}
						if (data.getExtras() != null) {
							Bitmap bitmap = (Bitmap) data.getExtras().get("data");
							Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
							Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
							cursor.moveToFirst();
							String path = cursor.getString(column_index);

							if (path != null && !path.isEmpty()) {
								try {
									sendPicture(path, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						}
						showLongToast("图片获取失败");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
			// The photo must exist at the path openCamera chose. It is shown as a placeholder and
			// uploaded with delete off, so the captured file is kept.
			case 1: // camera
				try {
					if (!FileUtils.externalFileExists(pictureFileName, workDir)) {
						Toast.makeText(RtxGroupActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
						break;
					}
					String imagePath = FileUtils.externalRoot + workDir + File.separator + pictureFileName;

					try {
						ImageCopier.copy(imagePath, new File(imagePath));
					} catch (Exception e) {
						e.printStackTrace();
					}
					addLocalTextMessage(imagePath);
					new UploadPicTask(imagePath, false).execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2: // group card / live video
				// Group-card results: 10 clears the list, 9 reloads history and sets the title
				// from the latest group message, and 1 passes the result up and finishes. Both 10
				// and 9 register the listener again. The streaming activity started by code 1319
				// also uses request 2.
				if (resultCode == 10) {
					messageAdapter.clearMessages();
					messageAdapter.notifyDataSetChanged();

					if (NetService.instance != null) // re-enable to receive messages
						NetService.instance.registerListener(this);

				} else if (resultCode == 9) {
					int endSeq = historyDao.getLastSeq(selfInfo.getUserId(), groupInfo.sessionName);
					int startSeq = historyDao.queryMinSeq(selfInfo.getUserId(), groupInfo.sessionName, endSeq);
					if (endSeq != 0) {
						loadHistoryMessages(startSeq, endSeq);
					}

					String msg = AppContext.chatDatabase.getNearGpMsg(selfInfo.getUserId(), groupInfo.sessionName);
					if (msg != null)
						titleView.setText(msg);

					if (NetService.instance != null) // re-enable to receive messages
						NetService.instance.registerListener(this);

				} else if (resultCode == 1) {
					setResult(1, data);
					finish();
				}
				break;

			// The placeholder's local id travels through UploadVideoTask and UploadFileTask to
			// sendFileMessage, so the final packet carries the same number.
			case 3: { // capture video
				String pictureName = data.getStringExtra("pictureName");
				String videoName = data.getStringExtra("videoName");
				if (pictureName != null && videoName != null) {

					int localId = sendLocalFileMessage(pictureName, videoName);
					new UploadVideoTask(pictureName, videoName, localId).execute();
				}
				break;
			}
			case 4: { // location
				if (NetService.instance == null) {
					Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
					break;
				}
				double[] location = data.getDoubleArrayExtra("location");
				String locStr = data.getStringExtra("loc_msg");
				String[] loc = locStr.split(",");
				// Only the first comma-separated part of "loc_msg" is kept. "Place,Extra" with
				// {31.2, 121.4} gives "Place|31.2|121.4".
				String stringBody = loc[0] + "|" + Double.toString(location[0]) + "|" + Double.toString(location[1]);

				GroupMember selfInfo = AppContext.CurrentUser;
				ChatMessage messageInfo = new ChatMessage(selfInfo.getUserId(), selfInfo.getName(), receiverId, groupInfo.getGroupName(), stringBody, getCurrentTimeString(), selfInfo.getUserId(),
						(byte) 4);
				messageInfo.setMsgType(msgType);
				messageInfo.setSelf(true);
				messageInfo.setSessionId(receiverId);
				messageInfo.setKind(this.selfInfo.getUserType());
				messageInfo.content = groupInfo.sessionName;
				messageInfo.setPriority(ImageOptions.randomNum());

				Packet packet = new Packet((byte) 44, (byte) 100, selfInfo.getUserId(), receiverId);
				packet.num = messageInfo.getPriority();
				packet.name = selfInfo.getName();
				packet.setSubField(loc[0] + "|" + location[0] + "|" + location[1]);
				packet.subtype = 4;
				if (NetService.instance != null)
					NetService.instance.senderThread.enqueue(new PacketWrapper(packet));
				messageAdapter.addMessage(messageInfo);
				sentCount2++;
				if (NetService.instance != null)
					NetService.instance.heartbeatThread.enqueue(messageInfo);

				pendingMessages.add(messageInfo);
				messageAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Incremented for each message added to the list; the code shown only counts it.
	 */
	private int sentCount2 = 0;

	/**
	 * Creates the format-3 (video) placeholder with a random local id and returns that id. Unlike
	 * the final message from sendFileMessage, it is not added to pendingMessages.
	 */
	public final int sendLocalFileMessage(String fileName, String li) {
		int localId = 0;
		String body = fileName + "|" + li;
		if (body != null) {
			GroupMember selfInfo = AppContext.CurrentUser;
			ChatMessage messageInfo = new ChatMessage(selfInfo.getUserId(), selfInfo.getName(), receiverId, groupInfo.getGroupName(), body, getCurrentTimeString(), selfInfo.getUserId(),
					(byte) 3);
			messageInfo.setMsgType(msgType);
			messageInfo.setSelf(true);
			messageInfo.setSessionId(receiverId);
			messageInfo.content = groupInfo.sessionName;
			messageInfo.setKind(this.selfInfo.getUserType());
			messageInfo.setPriority(ImageOptions.randomNum());
			messageInfo.index = messageAdapter.nextIndex;
			messageInfo.timestamp = ImageOptions.timestamp();
			messageInfo.status = ChatMessage.SendState.SENDING;

			// Writes the same "MesRandom" key as addLocalTextMessage, so a single-picture send
			// that finishes afterwards reads this id instead.
			AppContext.preferences.put("MesRandom", messageInfo.getPriority());
			if (NetService.instance != null)
				NetService.instance.heartbeatThread.enqueue(messageInfo);
			messageInfo.ttl = 0;
			messageAdapter.addMessage(messageInfo);
			sentCount2++;
			localId = messageInfo.getPriority();
		}
		return localId;
	}

	/**
	 * Handles integer-coded Messages delivered to the activity, including the scroll request that
	 * refreshMessages posts itself.
	 */
	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 0: { // 滚动到某位置
			int position = msg.arg1;
			chatList.setSelection(position);
		}
			break;
		// A member list updates the cached room in transportWorker, then queues one type-406
		// GroupMessage for each member.
		case 328:
			if (msg.obj instanceof ArrayList) {
				ArrayList<GroupMember> members = (ArrayList<GroupMember>) msg.obj;
				if (NetService.instance != null) {
					GroupInfo group = NetService.instance.transportWorker.getRoom(groupInfo.getGroupId());
					if (group != null) {
						group.members = members;
					}
				}
				if (NetService.instance != null) {
					MessageDispatcher requestQueue = NetService.instance.transportWorker.dispatcher;
					for (GroupMember member : members) {
						GroupMessage request = new GroupMessage();
						request.group = groupInfo;
						request.member = member;
						request.userId = selfInfo.getUserId();
						request.type = 406;
						requestQueue.enqueue(request);
					}
				}
			}
			break;
		case 330:
			vibrate();
			break;
		// Incoming message. It is shown only when its content equals the stored "sessionName"
		// preference and it passes the historyState check.
		case 402: {
			progressBar.setVisibility(View.GONE);
			String sessionName = AppContext.preferences.get("sessionName", "NO");
			ChatMessage messageInfo = (ChatMessage) msg.obj;
			if (sessionName.equals(messageInfo.content) && (historyState == 0 || messageInfo.version != historyState)) {
				messageAdapter.addMessage(messageInfo);
				sentCount2++;
				if (messageInfo.format == -128) {
					mustReadFlag = true;
				}
			}
		}
			break;
		case 410: {
			Intent intent = new Intent(this, RtxPersonCardsActivity.class);
			intent.putExtra("isFromChat", true);
			intent.putExtra("info", (GroupMember) msg.obj);
			startActivity(intent);
		}
			break;
		// arg1 1 plays the sound with true, arg1 0 with false; other values play nothing.
		case 500:
			if (msg.arg1 == 1) {
				playSound(true);
				break;
			}
			if (msg.arg1 == 0) {
				playSound(false);
			}
			break;
		// A payload starting with "S" ends both refresh indicators. Otherwise a failure toast is
		// shown unless the adapter has marked the recall as handled.
		case 578:
			if (msg.obj.toString().startsWith("S")) {
				AppContext.needRefresh = false;
				progressBar.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				break;
			}
			if (!messageAdapter.recallHandled) {
				Toast.makeText(this, "撤回失败", Toast.LENGTH_SHORT).show();
			}
			break;
		// Matches a send result to the row by the local id in "randomNum", with the success flag
		// and the server sequence.
		case 623:
			messageAdapter.updateSendState(msg.getData().getInt("randomNum"), msg.getData().getBoolean("isSucc"), msg.getData().getInt("seq"));
			break;
		// Code 666 falls through into 667; both only hide the spinner.
		case 666:
			progressBar.setVisibility(View.GONE);
		case 667:
			progressBar.setVisibility(View.GONE);
			break;
		// Recall notices replace a row's content by sequence, but only for this session.
		case 824:
			if (msg.getData().getString("sesName").equals(groupInfo.sessionName)) {
				messageAdapter.replaceContent("你撤回了一条消息", msg.getData().getInt("seq"));
			}
			break;
		case 825:
			if (msg.getData().getString("sesName").equals(groupInfo.sessionName)) {
				messageAdapter.replaceContent(msg.getData().getString("UNDOmsg"), msg.getData().getInt("seq"));
			}
			break;
		// Live stream created for this group: the URL is remembered in videoUrl and the streaming
		// activity opens with request 2.
		case 1319: {
			if (msg.getData().getString("groupId").equals(groupInfo.getGroupId())) {
				loadingDialog.dismiss();
				Intent intent = new Intent(this, SWCodecCameraStreamingActivity.class);
				intent.putExtra("videoUrl", msg.getData().getString("videoUrl"));
				videoUrl = msg.getData().getString("videoUrl");
				intent.putExtra("group", groupInfo);
				intent.putExtra("selfInfo", selfInfo);
				intent.putExtra("discussionId", msg.getData().getString("discussionId"));
				startActivityForResult(intent, 2);
			}
		}
			break;
		// Creation failed. An "F" request is sent only if a videoUrl was recorded earlier.
		case 1320: {
			loadingDialog.dismiss();
			Toast.makeText(getApplicationContext(), "创建失败,请稍后再试", Toast.LENGTH_LONG).show();
			if (videoUrl != null) {
				new GroupVideoTask().execute("F", null, null, null);
			}
		}
			break;
		case 1324:
			if (msg.obj.equals(groupInfo.getGroupId())) {
				messageAdapter.notifyDataSetChanged();
			}
			break;
		// Closes the screen when the payload names this session.
		case 2017:
			if (msg.obj.toString().equals(groupInfo.sessionName)) {
				finish();
			}
			break;
		// The payload is "start,end", for example "81,100", which becomes refreshMessages(81,
		// 100).
		case 3001: { // 刷新当前session下所有消息
			String startEnd = (String) msg.obj;
			String[] startEndPositionArr = startEnd.split(",");
			int startSeq = Integer.parseInt(startEndPositionArr[0]);
			int endSeq = Integer.parseInt(startEndPositionArr[1]);

			progressBar.setVisibility(View.GONE);
			refreshMessages(startSeq, endSeq);

		}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false for every message, so nothing is marked as consumed here.
	 */
	@Override
	public final boolean onChatMessage(ChatMessage message) {
		return false;
	}

	/**
	 * Removes pending messages that match the notice's local id, sender id and receiver id, so the
	 * checker does not pass them on.
	 */
	@Override
	public final boolean onRecall(RecallNotice notice) {
		// Locks pendingChecker, the same object that PendingMessageChecker.run locks, so removals
		// here never interleave with its scan.
		synchronized (pendingChecker) { // remove pending element
			for (int i = 0; i < pendingMessages.size(); ++i) {
				ChatMessage msg = pendingMessages.get(i);
				if (msg.getPriority() == notice.priority && msg.getMessageId().equals(notice.senderId) && msg.getNearId().equals(notice.receiverId)) {
					pendingMessages.remove(i);
					i--;
				}
			}
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Releases the recorder and stops any voice playback while the screen is not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		voiceRecorder.release();
		messageAdapter.stopPlayback();
		resumed = false;
	}

	/**
	 * Pull to refresh loads older messages, either from stored rows or by starting a server sync.
	 */
	@Override
	public void onRefresh() {

		String timeStamp;
		timeStamp = AppContext.chatDatabase.getLastMessageBody(selfInfo.getUserId(), "G" + groupInfo.getGroupId());

		// A session with no stored last message body has nothing to page, so the indicator stops.
		if (timeStamp == null || timeStamp.length() == 0) {
			refreshLayout.setRefreshing(false);
			return;
		}

		int startSeq = messageAdapter.firstSeq;
		int endSeq = historyDao.queryMinSeq(selfInfo.getUserId(), groupInfo.sessionName, startSeq);

		// Sequence 1 is the oldest possible message.
		if (startSeq == 1) {
			refreshLayout.setRefreshing(false);
			showLongToast("没有更多聊天记录");
		} else if (endSeq != 0 && startSeq != endSeq) {
			// If the adapter starts at 101 and queryMinSeq returns 81, the stored rows 81 to 100
			// are merged in.
			startSeq--;
			refreshMessages(endSeq, startSeq);
		} else {
			// Otherwise a SyncTask is started with the session name, the current first sequence
			// and initialSeq. The indicator stays on until a later refreshMessages call or a
			// code-578 "S" message turns it off.
			String[] arr = { groupInfo.sessionName, String.valueOf(startSeq), String.valueOf(initialSeq) };
			new SyncTask().execute(arr);
		}
	}

	/**
	 * For each request code, the permission is checked again without prompting. If nothing is
	 * missing the pending action runs; otherwise a toast is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionUtil.requestStorage) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestStoragePermission(this, false)) {
					openGallery();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestStorageCamera) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestStorageCameraPermission(this, false)) {
					openCamera();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestStorageAudioCamera) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestStorageAudioCameraPermission(this, false)) {
					openVideoRecord();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestLocationPhone) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestLocationPhonePermission(this, false)) {
					openLocation();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestCameraAudio) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestCameraAudioPermission(this, false)) {
					openMemberSelect();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestCameraAudioLocation) {
			if (grantResults.length > 0) {
				if (!PermissionUtil.requestCameraAudioLocationPermission(this, false)) {
					startGroupLive();
				} else {
					Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtil.requestAudio) {
			// Audio only shows a toast; recording starts on the next press.
			if (grantResults.length > 0 && PermissionUtil.requestAudioPermission(this, false)) {
				Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {

		// Listening stops on every onStop and starts again in onRestart.
		if (NetService.instance != null)
			NetService.instance.unregisterListener(this);

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Listening resumes after onStop turned it off.
		if (NetService.instance != null)
			NetService.instance.registerListener(this);
	}

	/**
	 * Folder name under the external root; prepareWorkDir appends the user id to it.
	 */
	private final static String CHAT_IMAGE_DIR = "workgroup";

	/**
	 * Shows a placeholder for the picture and uploads it. A new send copies the picture into
	 * workDir and uploads the copy, which UploadPicTask deletes after success. A resend uploads
	 * the original path and keeps it. The placeholder body is always the path passed in.
	 */
	private void sendPicture(String filepath, boolean resend) {
		pictureFileName = "msg_p2g_" + System.currentTimeMillis() + "_" + timeHelper.newUniqueId(groupInfo.getGroupId()) + ".jpeg";
		String imagePath = FileUtils.externalRoot + workDir + File.separator + pictureFileName;
		// workDir must already be set, as openGallery does, or the copy is written outside the
		// user folder.
		if (!resend) {
			try {
				ImageCopier.copy(filepath, new File(imagePath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		addLocalTextMessage(filepath);
		new UploadPicTask(resend ? filepath : imagePath, !resend).execute();
	}

	/**
	 * 创建直播
	 *
	 */
	final class GroupVideoTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... param) {
			// sendQuad receives an action letter and up to three values ("C", "V" or "F" from the
			// callers). An exception counts as false.
			Boolean result;
			try {
				result = NetService.connectionManager.sendQuad(param[0], param[1], param[2], param[3]);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}
	}

	/**
	 * Second upload of a video send, for the video file itself. On success it calls
	 * sendFileMessage with the thumbnail id, the video's file id and the placeholder's local id.
	 */
	public final class UploadFileTask extends AsyncTask {
		// the upload listener RtxGroupActivity$UploadFileTask$1 reports the percent sent
		void publishProgress(int percent) {
			publishProgress(new Integer[] { percent });
		}

		private String serverUrl;
		private String pictureFileId;
		private String picturePath;
		private String videoPath;
		private int localId;

		/**
		 * picturePath and videoPath are kept only to rebuild the "picture|video" key;
		 * sendLocalFileMessage used the same pair as the placeholder body, so progress updates
		 * reach that row.
		 */
		public UploadFileTask(String serverUrl, String picturePath, String pictureFileId, String videoPath, int localId) {
			this.serverUrl = serverUrl;
			this.pictureFileId = pictureFileId;
			this.picturePath = picturePath;
			this.videoPath = videoPath;
			this.localId = localId;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			HttpUploader httpUploader = new HttpUploader(new RtxGroupActivity$UploadFileTask$1(this));
			return httpUploader.uploadFile(serverUrl, videoPath);
		}

		@Override
		protected void onPostExecute(Object objResult) {
			// A null or empty response, or a non-success result, posts code 110 with a reason.
			// JSON errors are only printed.
			String result = (String) objResult;
			try {
				if (result != null && !"".equals(result)) {
					JSONObject picUploadResponse = new JSONObject(result).getJSONObject("uploadFile_response");
					if (picUploadResponse.getString("result").equals("success")) {
						// 上传成功
						String fileId = picUploadResponse.optString("file_id");

						sendFileMessage(pictureFileId, fileId, localId);
					} else {
						String failureReason = picUploadResponse.optString("reason");
						Message msg = Message.obtain();
						msg.what = 110;
						msg.obj = "失败原因：" + failureReason;
						enqueueMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 110;
					msg.obj = "返回数据失败";
					enqueueMessage(msg);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			Integer[] progress = (Integer[]) values;
			// A reported 99 is shown as 100, so the bar ends full.
			if (progress[0].intValue() == 99) {
				progress[0] = 100;
			}
			messageAdapter.updateProgress(picturePath + "|" + videoPath, progress[0].intValue());
		}
	}

	/**
	 * First upload of a video send, for the thumbnail picture. Its file id is passed to an
	 * UploadFileTask for the video itself.
	 */
	public final class UploadVideoTask extends AsyncTask {
		// the upload listener RtxGroupActivity$UploadVideoTask$1 reports the percent sent
		void publishProgress(int percent) {
			publishProgress(new Integer[] { percent });
		}

		private String filePath;
		private String vPath;
		private int localId;

		public UploadVideoTask(String path, String vDir, int locId) {
			filePath = path;
			vPath = vDir;
			localId = locId;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// A missing thumbnail posts code 102 and returns "". onPostExecute then posts 106 with
			// the file path.
			File aimedFile = new File(filePath);
			String result = "";
			if (aimedFile.exists()) {
				String path = filePath;
				HttpUploader httpUploader = new HttpUploader(new RtxGroupActivity$UploadVideoTask$1(this));
				result = httpUploader.uploadImage("http://" + AppContext.serverHost("203.0.113.10") + ":8080/picVideo", path);
			} else {
				Message msg = Message.obtain();
				msg.what = 102;
				msg.obj = "文件不存在";
				enqueueMessage(msg);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object objResult) {
			String result = (String) objResult;
			try {
				if (result != null && !"".equals(result)) {
					JSONObject picUploadResponse = new JSONObject(result).getJSONObject("uploadFile_response");
					if (picUploadResponse.getString("result").equals("success")) {
						// 上传成功
						String fileId = picUploadResponse.optString("file_id");

						new UploadFileTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/picLive", filePath, fileId, vPath, localId).execute();
					} else {
						String failureReason = picUploadResponse.optString("reason");
						Message msg = Message.obtain();
						msg.what = 106;
						msg.obj = "失败原因：" + failureReason;
						enqueueMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 106;
					msg.obj = filePath + "上传失败";
					enqueueMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Code 104 is posted after every attempt, whether it succeeded or failed.
			Message msg = Message.obtain();
			msg.what = 104;
			enqueueMessage(msg);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// Progress here goes only to the base class; the row is not updated during this
			// upload.
			Integer[] progress = (Integer[]) values;
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Uploads a voice file. On success it stores "duration|fileId" as the unsent body and sends it
	 * through sendEmotionMessage under the placeholder's id.
	 */
	public final class UploadAudioTask extends AsyncTask {

		private String serverUrl;
		private String durationStr;
		private String filePath;
		private int messageId;

		public UploadAudioTask(String serverUrl, String duration, String filePath, int messageId) {
			this.serverUrl = serverUrl;
			this.durationStr = duration;
			this.filePath = filePath;
			this.messageId = messageId;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return HttpUploader.uploadAudio(serverUrl, durationStr, filePath);
		}

		@Override
		protected void onPostExecute(Object objResult) {
			String result = (String) objResult;
			super.onPostExecute(result);
			try {
				if (result != null && !"".equals(result)) {
					JSONObject picUploadResponse = new JSONObject(result).getJSONObject("uploadFile_response");
					if (picUploadResponse.getString("result").equals("success")) {
						// 上传成功
						String fileId = picUploadResponse.optString("file_id");
						// An empty file id skips the send, but code 109 is still posted below.
						if (!"".equals(fileId)) {
							// 发送消息
							if (NetService.instance == null) {
								Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
							} else {
								String stringBody = durationStr + "|" + fileId;
								AppContext.chatDatabase.updateUnsentBody(selfInfo.getUserId(), messageId, stringBody, groupInfo.sessionName);

								// messageId is the placeholder's local id, so the packet number
								// matches the row that is already shown.
								sendEmotionMessage(stringBody, messageId);
							}
						}
						Message msg = Message.obtain();
						msg.what = 109;
						msg.obj = fileId;
						enqueueMessage(msg);
					} else {
						String failureReason = picUploadResponse.optString("reason");
						Message msg = Message.obtain();
						msg.what = 110;
						msg.obj = "失败原因：" + failureReason;
						enqueueMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 110;
					msg.obj = "返回数据失败";
					enqueueMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads one picture. On success it sends the final picture message and posts code 105 with
	 * the file id and the uploaded path. On failure it posts 106, and it posts 104 in every case.
	 */
	public final class UploadPicTask extends AsyncTask {
		// the upload listener RtxGroupActivity$UploadPicTask$1 reports the percent sent
		void publishProgress(int percent) {
			publishProgress(new Integer[] { percent });
		}


		private String filePath;
		private boolean del;

		public UploadPicTask(String path, boolean delete) {
			filePath = path;
			del = delete;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			File aimedFile = new File(filePath);
			String result = "";
			if (aimedFile.exists()) {
				String path = filePath;
				HttpUploader httpUploader = new HttpUploader(new RtxGroupActivity$UploadPicTask$1(this));
				result = httpUploader.uploadImage("http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic", path);
			} else {
				Message msg = Message.obtain();
				msg.what = 102;
				msg.obj = "文件不存在";
				enqueueMessage(msg);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object objResult) {
			String result = (String) objResult;
			super.onPostExecute(result);
			try {
				// Failures and missing files post 106, with either the server's reason or the
				// path.
				if (result != null && !"".equals(result)) {
					JSONObject picUploadResponse = new JSONObject(result).getJSONObject("uploadFile_response");
					if (picUploadResponse.getString("result").equals("success")) {
						// 上传成功
						String fileId = picUploadResponse.optString("file_id");
						Message msg = Message.obtain();
						msg.what = 105;
						msg.obj = fileId;
						Bundle bundle = new Bundle();
						bundle.putString("UploadPic", filePath);
						msg.setData(bundle);

						String thumbUrl = picUploadResponse.optString("thumbnail_id");
						String width = picUploadResponse.optString("thumbnail_width");
						String height = picUploadResponse.optString("thumbnail_height");
						sendMultiPartMessage(thumbUrl, width, height, fileId);
						enqueueMessage(msg);

						// del is true only for copies made by sendPicture, so camera shots and
						// resent originals are not deleted.
						if (del) {
							FileUtils.deleteFile(filePath);
						}

					} else {
						String failureReason = picUploadResponse.optString("reason");
						Message msg = Message.obtain();
						msg.what = 106;
						msg.obj = "失败原因：" + failureReason;
						enqueueMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 106;
					msg.obj = filePath + "上传失败";
					enqueueMessage(msg);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = Message.obtain();
			msg.what = 104;
			enqueueMessage(msg);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			Integer[] progress = (Integer[]) values;
			messageAdapter.updateProgress(filePath, progress[0].intValue());

		}
	}

	public final class MentionHandler {
		public final void onMention(GroupMember member) {
			if (member != null) {

				userId = member.getUserId();
				// A member already mentioned is skipped entirely, so the same name is never
				// inserted twice.
				if (!mentionedUsers.containsKey(userId)) {
					if (userId != null) {
						mentionCount++;
					}
					userName = member.getName() + " ";
					mentionedUsers.put(userId, userName);
					int position = chatInput.getSelectionStart();
					chatInput.getEditableText().insert(mentionCursor, "@" + userName);
					chatInput.postDelayed(new Runnable() {
						@Override
						public void run() {
							KeyboardUtil.showKeyboard(chatInput);
						}
					}, 200L);

					// Replaces the list's touch listener. On the next finger-up, a background
					// thread waits 200 ms and then installs, on the UI thread, a listener that
					// closes the panel and keyboard when the list is dragged.
					chatList.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
								// restore the normal list touch handling shortly after the touch ends
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(200L);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													chatList.setOnTouchListener(new View.OnTouchListener() {
														@Override
														public boolean onTouch(View v, MotionEvent event) {
															switch (event.getAction()) {
															case MotionEvent.ACTION_MOVE:
																KPSwitchConflictUtil.hidePanelAndKeyboard(panelLayout);
																popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
																break;
															default:
																break;
															}
															return false;
														}
													});
												}
											});
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}).start();

								break;
							default:
								break;
							}
							return false;
						}
					});
					// The cursor goes after the "@", the name and its space: from selection 6 with
					// "Ann ", it lands at 11.
					chatInput.setSelection(position + userName.length() + 1);
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread. Once chatActive is false it cancels the timer. Otherwise it hands
	 * each pending message sent more than 3000 ms ago to resendHandler and removes it from the
	 * queue.
	 */
	private final class PendingMessageChecker extends TimerTask {
		@Override
		public void run() {
			if (!chatActive) {
				pendingTimer.cancel();
				return;
			}

			synchronized (this) {
				for (int i = 0; i < pendingMessages.size(); i++) {
					// Because the check runs every 6 s, a message is handed over between 3 and 9 s
					// after sending. One sent 4 s after a tick is 2 s old at the next tick and is
					// handed over at the tick after, at 8 s.
					long gap = ImageOptions.parseTime(getCurrentTimeString()) - ImageOptions.parseTime(pendingMessages.get(i).getSendTime());

					if (gap > 3000L) {
						Message msg = resendHandler.obtainMessage();
						msg.obj = pendingMessages.get(i);
						resendHandler.sendMessage(msg);
						pendingMessages.remove(i);
						i--;
					}
				}
			}
		}
	}

	/**
	 * Static, holding only the adapter. On the UI thread it inserts the handed-over message into
	 * the list again.
	 */
	private static final class ResendHandler extends Handler {
		private MessageAdapter adapter;

		public ResendHandler(MessageAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			ChatMessage msgInfo = (ChatMessage) msg.obj;
			adapter.insertMessage(msgInfo);
			// Resets the stored send status of the handed-over message through ChatDatabase, using
			// the application context.
			ChatDatabase.getInstance(BaseActivity.appContext).resetSendStatus(msgInfo);
		}
	}
}
