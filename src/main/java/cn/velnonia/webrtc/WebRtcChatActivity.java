/*
 * Runs a multi-party audio and video room screen. It joins a room over a signaling channel, keeps
 * one CallSession per participant in members, and shows up to four of them in square video slots
 * above a three-page pager for chat, call controls and the member list. Room and member events
 * arrive as Messages in handleMessage2, while the inner handler, fed by the signaling listener and
 * background threads, joins the room, redraws slot avatars and requeues failed connections.
 * Sessions waiting to connect sit in connectQueue, and QueueThread starts them one at a time,
 * guarded by the connecting flag. onCreate starts QueueThread, connects signaling, waits for the
 * connection before joining, and sends a room request through RoomJoinTask; a member snapshot
 * (1309) is what loadMembers turns into sessions.
 */
package cn.velnonia.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.ChatConnection;
import bank.net.ChatMessage;
import bank.net.EmojiTable;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.net.ServerRequests;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.custom.listener.ChatListener;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ImageOptions;

import rtc.client.core.config.ClientConfig;
import rtc.client.core.session.SessionTypes;
import rtc.client.core.signaling.SignalingChannel;
import rtc.client.core.signaling.SignalingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

public class WebRtcChatActivity extends BaseActivity implements View.OnClickListener, ChatListener {

    private TextView slotLabel3;
    private ImageView cursorImage;
    private ImageView avatar0;
    private ImageView avatar1;
    private ImageView avatar2;
    private ImageView avatar3;
    private LinearLayout titleBar;
    LinearLayout rootLayout;
    private FrameLayout slotFrame0;
    private FrameLayout slotFrame1;
    private FrameLayout slotFrame2;
    private FrameLayout slotFrame3;
    private FrameLayout rootFrame;
    private ProgressBar progress0;
    private ProgressBar progress1;
    private ProgressBar progress2;
    private ProgressBar progress3;
    // Height change of the root view above which the soft keyboard counts as shown
    int oneThirdHeight;
    private RelativeLayout slotBox0;
    private RelativeLayout slotBox1;
    private View operateAddView;
    private SwipListView memberList;
    MemberListAdapter memberAdapter;
    private TextView memberAddView;
    /**
     * Member id read by KickMemberTask as the single member it asks the server to remove; whatever
     * it holds when that task runs is what gets sent.
     */
    String targetUserId;
    int screenWidth;
    int screenHeight;
    /**
     * Pixel width of the tab cursor bitmap, measured in onCreate from the decoded drawable.
     */
    private int cursorWidth;
    /**
     * Left inset that centres the cursor inside one third of the screen: (screenWidth / 3 -
     * cursorWidth) / 2, so a 1080-pixel screen and a 120-pixel cursor give (360 - 120) / 2 = 120.
     */
    private int cursorOffset;
    private int chatPanelBaseHeight;
    private int chatListBaseHeight;
    private DisplayMetrics dm;
    /**
     * Scratch reference shared by every layout step. Each use fetches a view's params into it,
     * changes width and height, and writes them back before moving to the next view, so it carries
     * no state between calls.
     */
    ViewGroup.LayoutParams layoutParamsTemp;
    /**
     * Ids of all listed participants. It is kept in step with members when a snapshot loads, when
     * members are added (1314 and onActivityResult), and when they are removed (1307 and 1314).
     */
    ArrayList<String> participantIds;
    /**
     * Sessions in display order: video with audio, video without audio, queued by ascending
     * position, audio only, neither, then not in the room. Only the first four are considered when
     * slot avatars are redrawn or slots are rebuilt.
     */
    ArrayList<CallSession> members;
    private SqliteUserStore roomDataHelper;
    private CallRecordDao callRecordStore;
    private RelativeLayout slotBox2;
    private RelativeLayout slotBox3;
    private View chatPage;
    private LinearLayout chatPanel;
    LinearLayout rootContainer;
    ChatListView chatList;
    EditText chatInput;
    private Button sendButton;
    ChatAdapter chatAdapter;
    TextView chatAddView;
    /**
     * Chat messages sent from this screen; finish clears it.
     */
    private Vector<ChatMessage> pendingMessages;
    private View operatePage;
    private ImageView leaveButton;
    private ImageView silentButton;
    private ImageView speakerButton;
    private ImageView videoButton;
    private LinearLayout slotControls0;
    private LinearLayout slotControls1;
    private LinearLayout slotControls2;
    private TextView operateLabel;
    private VideoRenderer.Callbacks remoteRenderer16;
    private VideoRenderer.Callbacks remoteRenderer17;
    private VideoRenderer.Callbacks remoteRenderer18;
    private QueueThread queueThread;
    /**
     * Slot index, 0 to 3, of the last tapped frame. showSlotMenu and the menu callbacks read it
     * later, so the frame click sets it before opening the menu.
     */
    private int selectedSlot;
    private GroupMember currentUser;
    private Thread signalThread;
    private SignalingListener signalListener;
    SignalingChannel signalClient;
    private GLSurfaceView videoView0;
    private VideoRenderer.Callbacks remoteRenderer0;
    private VideoRenderer.Callbacks remoteRenderer1;
    private VideoRenderer.Callbacks remoteRenderer2;
    private VideoRenderer.Callbacks remoteRenderer3;
    private VideoRenderer.Callbacks remoteRenderer4;
    private VideoRenderer.Callbacks remoteRenderer5;
    private VideoRenderer.Callbacks remoteRenderer6;
    private VideoRenderer.Callbacks remoteRenderer7;
    private VideoRenderer.Callbacks remoteRenderer8;
    private VideoRenderer.Callbacks remoteRenderer9;
    private VideoRenderer.Callbacks remoteRenderer10;
    private VideoRenderer.Callbacks remoteRenderer11;
    private VideoRenderer.Callbacks remoteRenderer12;
    private VideoRenderer.Callbacks remoteRenderer13;
    private VideoRenderer.Callbacks remoteRenderer14;
    private VideoRenderer.Callbacks remoteRenderer15;
    private GLSurfaceView videoView1;
    private GLSurfaceView videoView2;
    private GLSurfaceView videoView3;
    private GLSurfaceView videoView4;
    MyRtcViewPager viewPager;
    ArrayList<View> pageViews;
    private TextView chatTab;
    private TextView operateTab;
    private TextView memberTab;
    private TextView slotLabel0;
    private TextView slotLabel1;
    private TextView slotLabel2;
    private GLSurfaceView[] videoViews = new GLSurfaceView[]{
            videoView1,
            videoView2,
            videoView3,
            videoView4};
    /**
     * Entries start null because the frame fields are still null when the array is built. onCreate
     * stores each found frame into the array by index, so the layout code reads views through this
     * array, not through the named fields. The label, progress bar, avatar, box and control arrays
     * below are filled the same way.
     */
    private FrameLayout[] slotFrames = new FrameLayout[]{
            slotFrame0,
            slotFrame1,
            slotFrame2,
            slotFrame3};
    private TextView[] slotLabels = new TextView[]{
            slotLabel0,
            slotLabel1,
            slotLabel2,
            slotLabel3};
    private ProgressBar[] slotProgressBars = new ProgressBar[]{
            progress0,
            progress1,
            progress2,
            progress3};
    /**
     * Layout ids parallel to slotProgressBars; onCreate looks each one up into the same index.
     */
    private int[] progressIds = new int[]{
            R.id.pb_0,
            R.id.pb_1,
            R.id.pb_2,
            R.id.pb_3};
    private ImageView[] slotAvatars = new ImageView[]{
            avatar0,
            avatar1,
            avatar2,
            avatar3};
    private int[] avatarIds = new int[]{
            R.id.iv_0,
            R.id.iv_1,
            R.id.iv_2,
            R.id.iv_3};
    private RelativeLayout[] slotBoxes = new RelativeLayout[]{
            slotBox0,
            slotBox1,
            slotBox2,
            slotBox3};
    /**
     * True while expandSlot has enlarged one frame to full width. attachToSlot assigns no slot
     * then, and the slot menu offers shrink instead of enlarge.
     */
    private Boolean fullscreen = false;
    private int[] nameIds = new int[]{
            R.id.tv_0,
            R.id.tv_1,
            R.id.tv_2,
            R.id.tv_3};
    private boolean active = true;
    private int[] controlIds = new int[]{
            R.id.ll_silent,
            R.id.ll_speaker,
            R.id.ll_video};
    private LinearLayout[] slotControls = new LinearLayout[]{
            slotControls0,
            slotControls1,
            slotControls2};
    /**
     * Index of the selected pager page. It starts at 1 to match the delayed setCurrentItem(1) in
     * onCreate, and SlidePageListener animates the cursor from this page to the new one.
     */
    private int currentTab = 1;
    private String serverUrl = null;
    public String roomId = null;
    private String discussionId = null;
    String groupId = null;
    String selfId = null;
    String managerId = null;
    /**
     * Volatile so QueueThread sees changes. The thread sets it before each connect and starts no
     * further session while it is true.
     */
    volatile boolean connecting = false;
    /**
     * Tracks whether this screen turned the speakerphone on, so finish only turns it off when it
     * was on.
     */
    private boolean enableSpeakerFlag = false;
    /**
     * True while the local microphone is unpublished; the silent button flips it after sending
     * PUBAUDIO or UNPUBAUDIO.
     */
    private boolean micMuted = false;
    /**
     * Local camera publishing state as shown by the video button. attachToSlot sets it when the
     * local session takes a slot, and layoutControls resets it.
     */
    private boolean videoOn = false;
    private final ClientConfig sessionStoreConfig = new ClientConfig();
    private final String defaultServerUrl = "https://" + AppContext.serverHost("203.0.113.10") + ":8443/room";
    /**
     * Overwritten in onCreate with the intent's roomId before handler message 1 uses it to join.
     */
    private String roomName = "mr3";
    /**
     * Post-incremented on each join and leave, so each of those signaling requests carries the
     * next number.
     */
    public int messageSeq = 0;
    /**
     * Sessions waiting to connect. QueueThread, handler message 9 and queueForConnect all lock on
     * it, and their contains checks keep each session in it at most once.
     */
    LinkedList<CallSession> connectQueue = new LinkedList<>();
    private ArrayList<SessionTypes> activeChannels = new ArrayList<>();
    /**
     * Nineteen entries that start null and are filled when the GL surface is ready. The setView
     * callback in onCreate replaces each entry with a renderer covering the whole view.
     */
    VideoRenderer.Callbacks[] renderers = new VideoRenderer.Callbacks[]{
            remoteRenderer0,
            remoteRenderer1,
            remoteRenderer2,
            remoteRenderer3,
            remoteRenderer4,
            remoteRenderer5,
            remoteRenderer6,
            remoteRenderer7,
            remoteRenderer8,
            remoteRenderer9,
            remoteRenderer10,
            remoteRenderer11,
            remoteRenderer12,
            remoteRenderer13,
            remoteRenderer14,
            remoteRenderer15,
            remoteRenderer16,
            remoteRenderer17,
            remoteRenderer18};
    Map<String, Integer> streamIndexMap = new HashMap<>();
    /**
     * Set once the server acknowledges JOIN.
     */
    private boolean joinedFlag = false;
    /**
     * Set when handler message 1 sends the join. The JOIN acknowledgement publishes audio only if
     * this is set, and message 1 publishes it only if JOIN was already acknowledged, so audio is
     * published by whichever of the two events comes second.
     */
    private boolean pendingVideoFlag = false;
    private boolean pendingAudioFlag = false;
    /**
     * The back key sends UNPUB for a non-manager only when this is not -1.
     */
    private int publishedSlotIndex = -1;
    /**
     * User id shown in each of the four slots, with "-1" meaning empty. attachToSlot takes the
     * lowest empty index and releaseSlot empties it again.
     */
    private String[] slotMemberIds = new String[]{"-1", "-1", "-1", "-1"};
    private String[] slotMemberIdsBackup = new String[]{"-1", "-1", "-1", "-1"};
    /**
     * Volatile stop signal read by QueueThread and the join-wait thread; finish and onDestroy set
     * it.
     */
    volatile boolean destroyedFlag = false;

    /**
     * Reacts only to headset plug broadcasts. A state of 1 means a headset was connected, and the
     * receiver then turns the speakerphone off and shows the off icon. An unplug, or any other
     * state, leaves the audio routing as it is.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 1:
                        disableSpeaker();
                        enableSpeakerFlag = false;
                        speakerButton.setImageResource(R.drawable.gp_webrtcspeakeroff_selector);
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Runs on the main looper so that signaling callbacks and background threads can change views.
     * Message 1 joins the room, 2 redraws slot avatars, 4 hides the avatar and spinner of the slot
     * index in obj, 9 requeues failed publishers, and 10 refreshes the member list.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Drops a join that was posted just before the activity finished.
                    if (destroyedFlag) {
                        return;
                    }
                    pendingVideoFlag = true;
                    signalClient.join(
                            WebRtcChatActivity.this.selfId,
                            WebRtcChatActivity.this.roomName,
                            WebRtcChatActivity.this.messageSeq++);
                    // If JOIN is already acknowledged, audio is published here. Otherwise the
                    // acknowledgement in handleMessage2 publishes it, because pendingVideoFlag is
                    // now set.
                    if (joinedFlag) {
                        new SignalCommandTask()
                                .execute(new String[]{
                                        "PUBAUDIO"});
                    }
                    return;
                }
                case 4: {
                    // obj is the boxed slot index posted by releaseSlot.
                    slotAvatars[((Integer) msg.obj).intValue()]
                            .setVisibility(View.GONE);
                    slotProgressBars[((Integer) msg.obj).intValue()]
                            .setVisibility(View.GONE);
                    return;
                }
                case 9: {
                    // Every session whose publish failed is marked connecting and queued once
                    // more. Holding the lock keeps QueueThread from reading the queue halfway
                    // through.
                    synchronized (connectQueue) {
                        for (int i = 0; i < members.size(); i++) {
                            if (members.get(i).publishState.equals("gp_failed")
                                    && !connectQueue.contains(members.get(i))) {
                                members.get(i).publishState = "connecting";
                                connectQueue.add(members.get(i));
                            }
                        }
                    }
                    try {
                        // A Thread that has ended cannot be started again, so a fresh QueueThread
                        // replaces it at top priority.
                        if (queueThread.getState().equals(Thread.State.TERMINATED)) {
                            synchronized (queueThread) {
                                queueThread.notifyAll();
                            }
                            queueThread = new QueueThread();
                            queueThread.setPriority(10);
                            queueThread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Case 9 has no break, so it also runs case 10 and then case 2. Case 10 likewise
                // runs case 2, so each of these messages refreshes both the member list and the
                // slot avatars.
                case 10: {
                    memberAdapter.notifyDataSetChanged();
                }
                case 2: {
                    // Starts with all four slot indexes free and removes each one held by a
                    // member's stream. Members without a slot then fill the remaining free slots
                    // with their avatar. For example, streamState 2, -1 and 0 for the first three
                    // members leaves slots 1 and 3 free: the second member's avatar appears in
                    // slot 1, and slot 3's avatar is hidden.
                    ArrayList<Integer> allSlotList = new ArrayList<Integer>();
                    ArrayList<String> inSlotList = new ArrayList<String>();

                    allSlotList.add(Integer.valueOf(0));
                    allSlotList.add(Integer.valueOf(1));
                    allSlotList.add(Integer.valueOf(2));
                    allSlotList.add(Integer.valueOf(3));

                    // Only the first four members are checked, matching the four slots; later
                    // members never show an avatar here.
                    for (int i = 0; (i < 4) && (i < members.size()); i++) {
                        int transmitLabel = members.get(i).streamState;
                        if (transmitLabel != -1) {
                            allSlotList.remove(Integer.valueOf(transmitLabel));
                            // queueForConnect sets publishFailed, so a session still waiting for
                            // its stream shows its avatar with a spinner over its own slot.
                            // Otherwise both are hidden so the video shows through.
                            if (members.get(i).publishFailed) {
                                String slotAvatar = ChatManager.getInstance()
                                        .getMember(groupId, selfId, members.get(i).userId)
                                        .getAvatarUrl();
                                ImageLoader.getInstance()
                                        .displayImage(slotAvatar,
                                                WebRtcChatActivity.this
                                                        .slotAvatars[transmitLabel],
                                                ImageOptions.avatarOptions);
                                WebRtcChatActivity.this
                                        .slotProgressBars[transmitLabel]
                                        .setVisibility(View.VISIBLE);
                                WebRtcChatActivity.this.slotAvatars[transmitLabel]
                                        .setVisibility(View.VISIBLE);
                            } else {
                                WebRtcChatActivity.this
                                        .slotProgressBars[transmitLabel]
                                        .setVisibility(View.GONE);
                                WebRtcChatActivity.this.slotAvatars[transmitLabel]
                                        .setVisibility(View.GONE);
                            }
                        } else {
                            inSlotList.add(members.get(i).userId);
                        }
                    }
                    int u = 0;
                    for (String displayName : inSlotList) {
                        // Slotless members beyond the number of free slots get no avatar.
                        if (u < allSlotList.size()) {
                            String avatarUrl = ChatManager.getInstance()
                                    .getMember(groupId, selfId, displayName)
                                    .getAvatarUrl();
                            ImageLoader.getInstance()
                                    .displayImage(avatarUrl, WebRtcChatActivity.this
                                            .slotAvatars[allSlotList.get(u)
                                            .intValue()], ImageOptions.avatarOptions);

                            WebRtcChatActivity.this
                                    .slotAvatars[allSlotList.get(u)
                                    .intValue()].setVisibility(View.VISIBLE);
                            u++;
                        }
                    }
                    // Free slots left over after the loop above are blanked.
                    for (; u < allSlotList.size(); u++) {
                        WebRtcChatActivity.this
                                .slotAvatars[allSlotList.get(u)
                                .intValue()].setVisibility(View.GONE);
                    }
                    return;
                }
                default:
                    return;
            }
        }
    };

    /**
     * Marks a session as left, then disconnects and pauses its client. Any exception is printed
     * and swallowed, so one failing session does not stop the caller's loop.
     */
    static void markLeft(CallSession callSession) {
        try {
            callSession.publishState = "left";
            callSession.rtcClient.disconnect();
            callSession.rtcClient.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns from the enlarged view to the 2 by 2 grid. Every frame becomes a square half the
     * screen width wide (540 by 540 on a 1080-pixel screen), all slots are emptied, and the first
     * four members with video on take slots again in list order, so slot numbers can change.
     */
    private void restoreSlots() {
        for (int i = 0; i < 4; i++) {
            layoutParamsTemp = slotFrames[i].getLayoutParams();
            layoutParamsTemp.width = (screenWidth / 2);
            layoutParamsTemp.height = (screenWidth / 2);
            slotFrames[i].setLayoutParams(layoutParamsTemp);
        }
        fullscreen = false;
        for (int i = 0; i < 4; i++) {
            slotMemberIds[i] = "-1";
        }
        for (int i = 0; (i < 4) && (i < members.size()); i++) {
            if (members.get(i).videoOn) {
                attachToSlot(members.get(i));
            }
        }
    }

    /**
     * Rebuilds members from a full snapshot. managerId must already hold the snapshot's manager,
     * because it decides the add button and each session's manager flag. Each participant becomes
     * a new CallSession, sorted into the same six buckets and order that reorderMembers uses.
     */
    private void loadMembers(ArrayList<ParticipantInfo> list) {
        if (managerId.equals(selfId)) {
            memberAdapter.showPlus = true;
        } else {
            memberAdapter.showPlus = false;
        }
        // Sessions of an earlier snapshot are closed; the other members they received are
        // connected again on the new sessions below (the local one reconnects through PUBAUDIO).
        ArrayList<String> reconnectIds = new ArrayList<String>();
        for (CallSession old : members) {
            if (old.rtcClient != null) {
                if (!old.userId.equals(selfId) && !"left".equals(old.publishState)) {
                    reconnectIds.add(old.userId);
                }
                markLeft(old);
            }
        }
        // Slots are emptied before the loop so that participants with video on claim them afresh,
        // in snapshot order, through attachToSlot.
        participantIds.clear();
        for (int i = 0; i < 4; i++) {
            slotMemberIds[i] = "-1";
        }
        ArrayList<CallSession> videoMemberOnline = new ArrayList<CallSession>();
        ArrayList<CallSession> audioMemberOnline = new ArrayList<CallSession>();
        ArrayList<CallSession> conversationMember = new ArrayList<CallSession>();
        ArrayList<CallSession> audioMemberOffline = new ArrayList<CallSession>();
        ArrayList<CallSession> videoMemberOffline = new ArrayList<CallSession>();
        ArrayList<CallSession> noneMember = new ArrayList<CallSession>();
        for (ParticipantInfo memberStatus : list) {
            participantIds.add(memberStatus.userId);
            boolean audioFlag = false;
            boolean isManager = false;
            String userId = memberStatus.userId;
            if (userId.equals(managerId)) {
                isManager = true;
            }
            if (groupId == null) {
                new StringBuilder("groupid null").append(groupId);
            }
            if (selfId == null) {
                new StringBuilder("selfId null").append(selfId);
            }
            // Stays the text "null" when the member lookup throws, so a participant missing from
            // the local store still gets a session.
            String displayName = "null";
            try {
                AppContext.getInstance();
                displayName = ChatManager.getInstance().getMember(groupId, selfId, memberStatus.userId).getName();
            } catch (Exception e) {
            }
            // state is "IN|audio|video", where video is ON, OFF or a queue position
            String[] states = memberStatus.state.split("\\|");
            new StringBuilder().append(states[0]).append(" ").append(states[1]).append(" ").append(states[2]);
            // A participant not in the room gets no stream and a -1 label; only the local user is
            // marked with audio on in that case.
            if (states[0].equals("NOTIN")) {
                if (userId.equals(selfId)) {
                    audioFlag = true;
                }
                noneMember.add(new CallSession(this, userId, isManager, displayName, false, audioFlag, "-1", false,
                        signalClient, handler));
                continue;
            }
            // Participants with video ON take a slot at once. With more than four, the later ones
            // stay slotless while all four slots are held.
            if (states[2].equals("ON")) {
                if (states[1].equals("ON")) {
                    CallSession callSession = new CallSession(this, userId, isManager, displayName, true, true, "-1",
                            true, signalClient, handler);
                    attachToSlot(callSession);
                    videoMemberOnline.add(callSession);
                    continue;
                }
                CallSession callSession = new CallSession(this, userId, isManager, displayName, true, false, "-1",
                        true, signalClient, handler);
                attachToSlot(callSession);
                audioMemberOnline.add(callSession);
                continue;
            }
            if (states[2].equals("OFF")) {
                if (states[1].equals("ON")) {
                    audioMemberOffline.add(new CallSession(this, userId, isManager, displayName, false, true, "-1",
                            true, signalClient, handler));
                    continue;
                }
                videoMemberOffline.add(new CallSession(this, userId, isManager, displayName, false, false, "-1",
                        true, signalClient, handler));
                continue;
            }
            // Any other value in the video field is kept as the queue position string, for example
            // "2", and the session gets no slot.
            String label = states[2];
            if (states[1].equals("ON")) {
                audioFlag = true;
            }
            conversationMember.add(new CallSession(this, userId, isManager, displayName, false, audioFlag, label, true,
                    signalClient, handler));
        }
        // Exchange sort by numeric queue position, so labels "3", "1", "2" end up as "1", "2",
        // "3". Integer.valueOf throws NumberFormatException on a label that is not a number.
        for (int i = 0; i < conversationMember.size(); i++) {
            for (int k = i + 1; k < conversationMember.size(); k++) {
                if (Integer.valueOf((conversationMember.get(i)).label).intValue() > Integer.valueOf((conversationMember.get(k)).label).intValue()) {
                    CallSession temp = conversationMember.get(i);
                    conversationMember.set(i, conversationMember.get(k));
                    conversationMember.set(k, temp);
                }
            }
        }
        // The buckets are concatenated in display order.
        members.clear();
        members.addAll(videoMemberOnline);
        members.addAll(audioMemberOnline);
        members.addAll(conversationMember);
        members.addAll(audioMemberOffline);
        members.addAll(videoMemberOffline);
        members.addAll(noneMember);
        // Remote users who had live sessions in the old snapshot are queued again on their new
        // sessions.
        for (CallSession callSession : members) {
            if (reconnectIds.contains(callSession.userId)) {
                queueForConnect(callSession);
            }
        }
        // Posting message 2 redraws the slot avatars once the new list is in place.
        memberAdapter.notifyDataSetChanged();
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Puts a session in the lowest empty slot and tells it the index through updateLayout. It does
     * nothing while one slot is enlarged or when all four slots are taken. When the local user
     * gets a slot, the video button shows on and videoOn becomes true.
     */
    private void attachToSlot(CallSession paramsessionType) {
        if (!fullscreen) {
            for (int index = 0; index < 4; index++) {
                if (slotMemberIds[index].equals("-1")) {

                    slotMemberIds[index] = (paramsessionType.userId);
                    paramsessionType.updateLayout(index);

                    if (paramsessionType.userId.equals(selfId)) {
                        videoButton.setImageResource(R.drawable.gp_webrtcvideoon_selector);
                        videoOn = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Enlarges one slot to a full-width square and shrinks the other three frames to 0 by 0. Among
     * the first four members, sessions sitting in other slots get updateLayout(-1) and the one in
     * the chosen slot gets updateLayout(4). slotMemberIds is not changed here.
     */
    private void expandSlot(int slotNumber) {
        for (int i = 0; i < 4; i++) {
            layoutParamsTemp = slotFrames[i].getLayoutParams();
            if (i != slotNumber) {
                layoutParamsTemp.width = 0;
                layoutParamsTemp.height = 0;
                slotFrames[i].setLayoutParams(layoutParamsTemp);
            }
        }
        layoutParamsTemp = slotFrames[slotNumber].getLayoutParams();
        layoutParamsTemp.width = screenWidth;
        layoutParamsTemp.height = screenWidth;
        slotFrames[slotNumber].setLayoutParams(layoutParamsTemp);
        fullscreen = true;
        for (int i = 0; (i < 4) && (i < members.size()); i++) {
            if (members.get(i).streamState != -1 && members.get(i).streamState != slotNumber) {
                members.get(i).updateLayout(-1);
            }
        }
        for (int i = 0; (i < 4) && (i < members.size()); i++) {
            if (members.get(i).streamState == slotNumber) {
                members.get(i).updateLayout(4);
            }
        }
    }

    /**
     * Restarts QueueThread if it has ended, then marks the session as waiting and queues it once.
     * Setting publishFailed makes message 2 show the session's avatar and spinner. Exceptions are
     * printed so the caller carries on.
     */
    void queueForConnect(CallSession callSession) {
        try {
            if (queueThread.getState().equals(Thread.State.TERMINATED)) {
                synchronized (queueThread) {
                    queueThread.notifyAll();
                }
                queueThread = new QueueThread();
                queueThread.setPriority(10);
                queueThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            callSession.publishFailed = true;
            synchronized (connectQueue) {
                if (!connectQueue.contains(callSession)) {
                    connectQueue.add(callSession);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the three control cells of the operate page. Each cell is a third of the screen wide
     * and three sevenths of the space below the video square tall, so a 1080 by 1920 screen gives
     * 360 by (1920 - 1080) * 3 / 7 = 360. It also shows the video button as off when videoOn was
     * set.
     */
    private void layoutControls() {

        if (videoOn) {
            videoButton.setImageResource(R.drawable.gp_webrtcvideooff_selector);
            videoOn = false;
        }

        for (int i = 0; i < 3; i++) {
            layoutParamsTemp = slotControls[i].getLayoutParams();
            layoutParamsTemp.width = (screenWidth / 3);
            layoutParamsTemp.height = ((screenHeight - screenWidth) * 3 / 7);

            slotControls[i].setLayoutParams(layoutParamsTemp);
        }
    }

    /**
     * Frees the session's slot if it has one: the session is told -1, the slot id becomes "-1",
     * and message 4 hides that slot's avatar and spinner. A session without a slot is left
     * untouched.
     */
    private void releaseSlot(CallSession callSession) {
        if (callSession.streamState != -1) {
            int i = callSession.streamState;
            callSession.updateLayout(-1);
            slotMemberIds[i] = "-1";
            this.handler.sendMessage(
                    this.handler.obtainMessage(4, Integer.valueOf(i)));

        }
    }

    /**
     * Offers actions for the tapped slot. The local user's slot gets the enlarge or shrink item
     * plus a camera switch, and another member's slot gets only enlarge or shrink. A slot holding
     * no one offers only shrink, and only while enlarged. The item label is chosen from fullscreen
     * at the moment the menu opens.
     */
    private void showSlotMenu() {

        boolean noMenuShown = true;
        String obj = fullscreen ? "缩小" : "放大";
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).userId.equals(selfId)) {
                if (members.get(i).streamState == selectedSlot) {
                    ActionMenu actionMenu = new ActionMenu(this);
                    actionMenu.initialize()
                            .applyStyle()
                            .applyLayout()
                            .addItem(obj, ActionMenu.ItemColor.Red,
                                    new ActionMenu.ItemClickListener() {
                                        @Override
                                        public void onClick(int index) {
                                            if (fullscreen) {
                                                restoreSlots();
                                            } else {
                                                expandSlot(selectedSlot);
                                            }
                                        }
                                    }).addItem("切换摄像头", ActionMenu.ItemColor.Red, new ActionMenu
                            .ItemClickListener() {

                        @Override
                        public void onClick(int i) {
                            // Switches the camera on the local session's client; sessions without
                            // a client are skipped.
                            for (int j = 0; j < members.size(); j++) {
                                if (members.get(j).userId.equals(selfId)

                                        && members.get(j).rtcClient != null) {
                                    members.get(j).rtcClient.switchCamera();
                                }
                            }
                        }
                    }).show();
                    noMenuShown = false;
                }
            } else {
                if (members.get(i).streamState == selectedSlot) {
                    ActionMenu actionMenu = new ActionMenu(this);
                    actionMenu.initialize()
                            .applyStyle()
                            .applyLayout()
                            .addItem(obj, ActionMenu.ItemColor.Red,
                                    new ActionMenu.ItemClickListener() {
                                        @Override
                                        public void onClick(int index) {
                                            if (fullscreen) {
                                                restoreSlots();
                                            } else {
                                                expandSlot(selectedSlot);
                                            }

                                        }
                                    }).show();
                    noMenuShown = false;
                }
            }
        }
        if (noMenuShown) {
            if (fullscreen) {
                ActionMenu actionMenu = new ActionMenu(this);
                actionMenu.initialize()
                        .applyStyle()
                        .applyLayout()
                        .addItem(obj, ActionMenu.ItemColor.Red,
                                new ActionMenu.ItemClickListener() {
                                    @Override
                                    public void onClick(int index) {
                                        restoreSlots();
                                    }
                                }).show();
            }
        }
    }

    /**
     * Turns the speakerphone on if it is off. The flag is set even if the audio call throws, so
     * the next speaker tap calls disableSpeaker.
     */
    private void enableSpeaker() {
        try {

            AudioManager audioService = (AudioManager) getSystemService
                    (Context.AUDIO_SERVICE);
            if (!audioService.isSpeakerphoneOn()) {
                audioService.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        enableSpeakerFlag = true;
    }

    /**
     * Re-sorts members into the same six buckets and order as loadMembers, using each session's
     * own state fields. Slotless video senders are attached to free slots, and everyone else's
     * slot is released. handleMessage2 and the control buttons run it after changing a session's
     * audio, video, queue or presence state.
     */
    private void reorderMembers() {
        ArrayList<CallSession> videoMemberOnline = new ArrayList<CallSession>();
        ArrayList<CallSession> audioMemberOnline = new ArrayList<CallSession>();
        ArrayList<CallSession> conversationMember = new ArrayList<CallSession>();
        ArrayList<CallSession> audioMemberOffline = new ArrayList<CallSession>();
        ArrayList<CallSession> videoMemberOffline = new ArrayList<CallSession>();
        ArrayList<CallSession> noneMember = new ArrayList<CallSession>();
        for (CallSession callSession : members) {
            // A queue position outranks every other state, so the session gives up its slot even
            // if its video flag is on.
            if (!"-1".equals(callSession.label)) {
                releaseSlot(callSession);
                conversationMember.add(callSession);
                continue;
            }
            // cached comes from the IN field of member updates (1311) and from the local JOIN
            // acknowledgement; false files the session as not in the room.
            if (!callSession.cached) {
                // None
                releaseSlot(callSession);
                noneMember.add(callSession);
                continue;
            }
            // Video senders keep their current slot and only take a new one when they have none,
            // so reordering does not move a visible stream.
            if (callSession.videoOn) {
                if (callSession.audioOn) {
                    // Video, Audio
                    if (callSession.streamState == -1) {
                        attachToSlot(callSession);
                    }
                    videoMemberOnline.add(callSession);
                } else {
                    // Video, NoAudio
                    if (callSession.streamState == -1) {
                        attachToSlot(callSession);
                    }
                    audioMemberOnline.add(callSession);
                }
            } else {
                if (callSession.audioOn) {
                    // Audio, NoVideo
                    releaseSlot(callSession);
                    audioMemberOffline.add(callSession);
                } else {
                    // NoAudio, NoVideo
                    releaseSlot(callSession);
                    videoMemberOffline.add(callSession);
                }
            }
        }
        for (int i = 0; i < conversationMember.size(); i++) {
            for (int k = i + 1; k < conversationMember.size(); k++) {
                if (Integer.valueOf((conversationMember.get(i)).label).intValue() > Integer.valueOf((conversationMember.get(k)).label).intValue()) {
                    CallSession temp = conversationMember.get(i);
                    conversationMember.set(i, conversationMember.get(k));
                    conversationMember.set(k, temp);
                }
            }
        }

        members.clear();
        members.addAll(videoMemberOnline);
        members.addAll(audioMemberOnline);
        members.addAll(conversationMember);
        members.addAll(audioMemberOffline);
        members.addAll(videoMemberOffline);
        members.addAll(noneMember);

        memberAdapter.notifyDataSetChanged();

        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Runs when the root view shrinks by more than oneThirdHeight. A tap on the chat list then
     * closes the keyboard, and the spacer above the chat collapses to zero height so the list and
     * input sit above the keyboard. Pager swiping is turned off while typing.
     */
    private void onKeyboardShown() {
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        chatAdapter.setDarkText(false);
        layoutParamsTemp = chatAddView.getLayoutParams();
        layoutParamsTemp.width = screenWidth;
        layoutParamsTemp.height = 0;
        chatAddView.setLayoutParams(layoutParamsTemp);
        rootContainer.setBackgroundColor(getResources().getColor(R.color.gp_gray_trans));
        viewPager.setScanScroll(false);
        viewPager.bringToFront();
    }

    /**
     * Undoes onKeyboardShown. It restores the spacer to the video area plus title height (1080 +
     * 840 / 7 + 20 = 1220 on a 1080 by 1920 screen), removes the chat list touch handler and
     * brings the slot layout back in front.
     */
    private void onKeyboardHidden() {
        chatInput.clearFocus();
        chatList.setOnTouchListener(null);
        chatAdapter.setDarkText(true);
        layoutParamsTemp = chatAddView.getLayoutParams();
        layoutParamsTemp.width = screenWidth;
        layoutParamsTemp.height = screenWidth + (screenHeight - screenWidth) / 7 + 20;
        chatAddView.setLayoutParams(layoutParamsTemp);
        rootContainer.setBackgroundColor(getResources().getColor(R.color.gp_lightblue));
        rootLayout.bringToFront();
        viewPager.setScanScroll(true);
    }

    /**
     * Turns the speakerphone off if it is on; the headset receiver also calls it when a headset is
     * plugged in.
     */
    public final void disableSpeaker() {
        try {
            AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioService != null) {
                if (audioService.isSpeakerphoneOn()) {
                    audioService.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        enableSpeakerFlag = false;
    }

    /**
     * Handles messages posted to this activity. 401 is chat from onChatMessage and 1302
     * acknowledges a signaling command named in obj. 1303–1316 are room and member events. 3003
     * and the network error codes close the room, and 3011 is an invitation to another room.
     */
    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            case 401: {
                // Carries a chat message already filtered by onChatMessage.
                ChatMessage chatMessage = (ChatMessage) msg.obj;
                chatAdapter.addMessage(chatMessage);
                chatAdapter.notifyDataSetChanged();
                break;
            }
            // On connection errors the activity closes first, and the toast uses the application
            // context so it still shows after the window is gone.
            case 423:
            case 503:
            case 1318:
                finish();
                Toast.makeText(this.getApplicationContext(),
                        "网络异常，连接中断", Toast.LENGTH_LONG).show();
                break;
            case 1302: {
                boolean notifyFlag2;
                // The acknowledgements form a chain. JOIN marks the local user present and
                // publishes audio if the join was already sent. PUBAUDIO queues the local session
                // for connection and requests video, and PUBVIDEO puts the local stream in a slot.
                // JOIN, PUBAUDIO, PUBVIDEO and STOP each end with reorderMembers.
                if ((msg.obj.toString().equals("JOIN"))) {
                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(this.selfId)) {
                            callSession.cached = true;
                        }
                    }
                    this.joinedFlag = true;
                    if (this.pendingVideoFlag) {
                        new SignalCommandTask().execute(new String[]{"PUBAUDIO"});
                    }
                    notifyFlag2 = true;
                } else {
                    notifyFlag2 = false;
                }
                if ((msg.obj.toString().equals("PUBAUDIO"))) {
                    this.silentButton.setImageResource(R.drawable.gp_webrtcsilentoff_selector);
                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(this.selfId)) {
                            callSession.setAudioOn(true);
                            // Only a session that has not started is queued and asked to publish
                            // video, so unmuting a running call sends neither.
                            if (!callSession.started) {
                                this.queueForConnect(callSession);
                                new SignalCommandTask().execute(
                                        new String[]{"PUBVIDEO"});
                            }
                            break;
                        }
                    }
                    notifyFlag2 = true;
                }
                if ((msg.obj.toString().equals("PUBVIDEO"))) {

                    this.videoButton.setImageResource(R.drawable.gp_webrtcvideoon_selector);
                    videoOn = true;

                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(this.selfId)) {
                            callSession.setVideoOn(true);
                            if (callSession.streamState == -1) {
                                this.attachToSlot(callSession);
                            }
                            break;
                        }
                    }
                    notifyFlag2 = true;
                }
                if ((msg.obj.toString().equals("STOP"))) {
                    // STOP carries in its data the id of the user whose video stopped; only that
                    // session changes.
                    String userName = msg.getData().getString("id");
                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(userName)) {
                            callSession.setVideoOn(false);
                            break;
                        }
                    }
                    notifyFlag2 = true;
                }

                if (notifyFlag2) {
                    reorderMembers();
                }
                // Confirms the transfer chosen on a member's avatar. The adapter's transfer target
                // becomes manager, and the local user loses manager rights and the add button.
                if ((msg.obj.toString().equals("TRANS"))) {
                    this.memberAdapter.showPlus = false;
                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(this.selfId)) {
                            callSession.enabled = false;
                        }
                        if (callSession.userId.equals(this.memberAdapter.transferTarget)) {
                            callSession.enabled = true;
                        }
                    }
                    this.managerId = this.memberAdapter.transferTarget;
                    this.memberAdapter.notifyDataSetChanged();
                }
                // END stores the call duration from the message data and marks the record read.
                if ((msg.obj.toString().equals("END"))) {
                    CallRecord localCallRecord =
                            this.callRecordStore.findRecord(this.selfId, this.roomId);
                    if (localCallRecord != null) {
                        localCallRecord.hasRead = "1";
                        localCallRecord.time =
                                String.valueOf(msg.getData().getInt("time"));
                        this.callRecordStore.updateRecord(localCallRecord);
                    }
                }
                break;
            }
            case 1303:
                // Only the notice about entering the room on another device opens this dialog. It
                // cannot be dismissed, and confirming closes the room.
                if (msg.obj.toString().contains("您已经在其他设备进入会议")) {
                    final ConfirmDialog alertDialog = new ConfirmDialog(this,
                            "会议已在其他终端处理，请退出。", false, false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    alertDialog.listener = new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            WebRtcChatActivity.this.finish();
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            alertDialog.dismiss();
                        }
                    };
                }
                break;
            case 1304: {
                final ConfirmDialog alertDialog = new ConfirmDialog(this,
                        "您有新的视频会议邀请，请退出房间后加入。", false, false);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setCancelable(true);
                alertDialog.show();
                alertDialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        alertDialog.dismiss();
                    }
                };
                break;
            }
            case 1307: {
                // Removes every session with the user id in obj, along with that id in
                // participantIds, then refreshes the slots and the list.
                Iterator<CallSession> iterator = members.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().userId.equals(msg.obj)) {
                        iterator.remove();
                        participantIds.remove(msg.obj.toString());
                    }
                }
                handler.sendMessage(handler.obtainMessage(2));
                memberAdapter.notifyDataSetChanged();
                break;
            }
            case 1308:
                Toast.makeText(this.getApplicationContext(),
                        "删除失败", Toast.LENGTH_LONG).show();
                break;
            case 1309:
                // A snapshot for another room is ignored. managerId is set before loadMembers
                // because loadMembers reads it. JOIN is sent only after the sessions exist, so its
                // acknowledgement finds the local session.
                if (this.roomId.equals(msg.getData().getString("roomId"))) {
                    this.managerId = msg.getData().getString("managerId");
                    loadMembers((ArrayList<ParticipantInfo>) msg.obj);
                    new SignalCommandTask().execute(new String[]{"JOIN"});
                }
                break;
            case 1310: {
                // The room has ended. The call record gets its duration and read mark, signaling
                // closes, and a dialog that cannot be cancelled waits. Confirming finishes the
                // screen and posts 1317 to ConversationFragment.
                CallRecord localCallRecord = this.callRecordStore.findRecord(this.selfId, this.roomId);
                if (localCallRecord != null) {
                    localCallRecord.hasRead = "1";
                    localCallRecord.time = String.valueOf(msg.getData().getInt("time"));
                    this.callRecordStore.updateRecord(localCallRecord);
                }
                signalClient.close();
                ConfirmDialog alertDialog = new ConfirmDialog(this,
                        "会议已结束，点击确认退出。", false, false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
                alertDialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        WebRtcChatActivity.this.finish();
                        Message message = new Message();
                        message.what = 1317;
                        ConversationFragment.postMessage(message);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                break;
            }
            case 1311:
                // Updates existing sessions in place. For example, "IN|ON|2" marks a session
                // present with audio, turns video off and stores queue position "2"; ON or OFF in
                // the video field clears the label instead. Members missing from the update keep
                // their state, and reorderMembers then applies the changes to slots and order.
                if (msg.getData().getString("roomId").equals(this.roomId)) {
                    for (ParticipantInfo memberStatus : (ArrayList<ParticipantInfo>) msg.obj) {
                        for (CallSession callSession : this.members) {
                            new StringBuilder().append(memberStatus.userId).append(" ")
                                    .append(callSession.userId);
                            if (memberStatus.userId.equals(callSession.userId)) {
                                new StringBuilder().append(callSession.userId)
                                        .append(" ").append(memberStatus.state);
                                String[] states = memberStatus.state.split("\\|");
                                if (states[0].equals("IN")) {
                                    callSession.cached = true;
                                } else {
                                    callSession.cached = false;
                                }
                                if (states[1].equals("ON")) {
                                    callSession.setAudioOn(true);
                                } else {
                                    callSession.setAudioOn(false);
                                }
                                if (states[2].equals("ON")) {
                                    callSession.label = "-1";
                                    callSession.setVideoOn(true);
                                    continue;
                                }
                                if (states[2].equals("OFF")) {
                                    callSession.label = "-1";
                                    callSession.setVideoOn(false);
                                    continue;
                                }
                                callSession.setVideoOn(false);
                                callSession.label = states[2];
                            }
                        }
                    }
                    this.reorderMembers();
                }
                break;
            case 1312:
                // Applied only when someone other than the local user becomes manager; the TRANS
                // branch of 1315 covers the local user. The old manager's session loses enabled
                // and the new manager's session gets it.
                if (msg.getData().getString("roomId").equals(this.roomId)
                        && !msg.getData().getString("newManagerId").equals(this.selfId)) {
                    String newManagerId = msg.getData().getString("newManagerId");
                    for (CallSession callSession : this.members) {
                        if (callSession.userId.equals(this.managerId)) {
                            callSession.enabled = false;
                        }
                        if (callSession.userId.equals(newManagerId)) {
                            callSession.enabled = true;
                        }
                    }
                    this.managerId = newManagerId;
                    this.memberAdapter.notifyDataSetChanged();
                }
                break;
            case 1313:
                // The toast shows for any room id in obj, but only a matching id finishes this
                // screen.
                Toast.makeText(this.getApplicationContext(),
                        "您已被移出房间" + msg.obj, Toast.LENGTH_LONG).show();
                if (msg.obj.equals(this.roomId)) {
                    finish();
                }
                break;
            case 1314:
                // operate "0" adds a session with no stream and not in the room for every listed
                // id. "1" removes only the first id, and closes the screen when that id is the
                // local user.
                if (msg.getData().getString("roomId")
                        .equals(this.roomId)) {
                    String[] localObject = msg.getData()
                            .getStringArray("ids");

                    if (msg.getData().getString("operate")
                            .equals("0")) {
                        for (int p = 0; p < localObject.length; p++) {
                            AppContext.getInstance();
                            String localc = ChatManager.getInstance()
                                    .getMember(groupId, selfId, localObject[p])
                                    .getName();

                            this.members.add(new CallSession(WebRtcChatActivity.this,
                                    localObject[p], false, localc,
                                    false, false, "-1", false, this.signalClient, this.handler));

                            this.participantIds.add(localObject[p]);
                        }

                    } else if (msg.getData().getString("operate")
                            .equals("1")) {
                        if (localObject[0].equals(this.selfId)) {
                            Toast.makeText(this.getApplicationContext(),
                                    "您已被移出房间", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Iterator<CallSession> iterator = this.members.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().userId.equals(localObject[0])) {
                                    iterator.remove();
                                    this.participantIds.remove(localObject[0]);
                                }
                            }
                        }
                    }
                    this.memberAdapter.notifyDataSetChanged();
                }
                break;
            case 1315:
                // ALLOW takes video and slot from the user named by oldId, then turns on video for
                // the local session, clears its queue label and gives it a free slot. STOP and
                // TRANS are checked separately below, and reorderMembers runs after ALLOW or STOP.
                if (msg.getData().getString("roomId").equals(this.roomId)) {
                    boolean notifyFlag;
                    if (msg.getData().getString("operate").equals("ALLOW")) {
                        if (msg.getData().getString("oldId") != null) {
                            for (CallSession callSession : this.members) {
                                if (callSession.userId.equals(
                                        msg.getData().getString("oldId"))) {
                                    callSession.setVideoOn(false);
                                    releaseSlot(callSession);
                                    break;
                                }
                            }
                        }
                        for (CallSession callSession : this.members) {
                            if (callSession.userId.equals(this.selfId)) {
                                callSession.setVideoOn(true);
                                callSession.label = "-1";
                                if (callSession.streamState == -1) {
                                    attachToSlot(callSession);
                                }
                                break;
                            }
                        }
                        notifyFlag = true;
                    } else {
                        notifyFlag = false;
                    }
                    if (msg.getData().getString("operate").equals("STOP")) {
                        final ConfirmDialog alertDialog = new ConfirmDialog(this,
                                "您已被管理员取消发布视频，可以通过排队等待发布。", false, false);
                        alertDialog.show();
                        alertDialog.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                alertDialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                alertDialog.dismiss();
                            }
                        };
                        // The local slot is emptied directly instead of through releaseSlot, so no
                        // message 4 is posted. streamState becomes -1 so that reorderMembers files
                        // the session as slotless.
                        for (CallSession callSession : this.members) {
                            if (callSession.userId.equals(this.selfId)) {
                                callSession.setVideoOn(false);
                                for (int m = 0; m < 4; m++) {
                                    if (this.slotMemberIds[m].equals(callSession.userId)) {
                                        this.slotMemberIds[m] = "-1";
                                        break;
                                    }
                                }
                                callSession.streamState = -1;
                            }
                        }
                        if (this.videoOn) {
                            this.videoButton.setImageResource(R.drawable.gp_webrtcvideooff_selector);
                            this.videoOn = false;
                        }
                        notifyFlag = true;
                    }
                    if (notifyFlag) {
                        reorderMembers();
                    }
                    if (msg.getData().getString("operate").equals("TRANS")) {
                        Toast.makeText(this.getApplicationContext(),
                                "您已被移交管理员", Toast.LENGTH_LONG).show();
                        this.memberAdapter.showPlus = true;
                        for (CallSession callSession : this.members) {
                            if (callSession.userId.equals(this.managerId)) {
                                callSession.enabled = false;
                            }
                            if (callSession.userId.equals(this.selfId)) {
                                callSession.enabled = true;
                            }
                        }
                        this.managerId = this.selfId;
                        this.memberAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 1316:
                // Closes the screen only when obj is this room's id.
                if (msg.obj.equals(this.roomId)) {
                    finish();
                }
                break;
            case 3003:
                finish();
                break;
            case 3011: {
                // fields: [1] room id, [2] and [3] inviter details
                final String[] parts = msg.obj.toString().split("\t", -1);
                // The invitation's call record is looked up before the dialog opens, so a refusal
                // can mark it read.
                final CallRecord callRecord = CallRecordDao.getInstance().findRecord(AppContext.CurrentUser.getId(), parts[1]);
                new VideoCallDialog(this).createDialog(parts[3], parts[2]).show().listener = new VideoCallDialog.CallDialogListener() {
                    @Override
                    public void onEnter() {
                        boolean audioOn = false;
                        new RoomSignalTasks.SignalTask().execute(new String[]{"ENTER", parts[1]});
                        GroupMember other = new GroupMember();
                        // The other user's id is the room id from index 5 up to "_" plus the local
                        // id. For a room id "abcdeAlice_bob" and local id "bob", this gives
                        // "Alice".
                        other.setId(parts[1].substring(5, parts[1].indexOf("_" + AppContext.CurrentUser.getId())));
                        other.setAccount(parts[2]);
                        other.setName(parts[3]);
                        boolean videoState;
                        // Stored publish states for the invited room. Only an explicit UNPUBVIDEO
                        // or UNPUBAUDIO turns that medium off; a missing entry or any other value
                        // means on.
                        if (ChatConnection.nameById.containsKey("V" + parts[1])) {
                            switch (ChatConnection.nameById.get("V" + parts[1])) {
                                case "PUBVIDEO":
                                    videoState = true;
                                    break;
                                case "UNPUBVIDEO":
                                    videoState = false;
                                    break;
                                default:
                                    videoState = true;
                                    break;
                            }
                        } else {
                            videoState = true;
                        }
                        if (ChatConnection.nameById.containsKey("A" + parts[1])) {
                            switch (ChatConnection.nameById.get("A" + parts[1])) {
                                case "PUBAUDIO":
                                    audioOn = true;
                                    break;
                                case "UNPUBAUDIO":
                                    break;
                                default:
                                    audioOn = true;
                                    break;
                            }
                        } else {
                            audioOn = true;
                        }
                        // This room is finished before the next activity starts, with the media
                        // flags, room id and the other user passed as extras.
                        WebRtcChatActivity.this.finish();
                        Intent intent = new Intent(WebRtcChatActivity.this, EmptyActivity.class);
                        intent.putExtra("isAudioOn", audioOn);
                        intent.putExtra("isVideoOn", videoState);
                        intent.putExtra("roomId", parts[1]);
                        intent.putExtra("other", other);
                        WebRtcChatActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onRefuse() {
                        // Refusing sends END for the invited room and marks its record read when
                        // one exists.
                        new RoomSignalTasks.SignalTask().execute(new String[]{"END", parts[1]});
                        if (callRecord != null) {
                            callRecord.hasRead = "1";
                            CallRecordDao.getInstance().updateRecord(callRecord);
                        }
                    }
                };
                break;
            }
            default:
                break;
        }
    }

    /**
     * Claims only chat of type 14 whose near id is this room's discussion id, and forwards it
     * through enqueueMessage as message 401. Every other message returns false and is left
     * unhandled here.
     */
    @Override
    public final boolean onChatMessage(ChatMessage receivedMessage) {
        boolean handleMessage;
        if ((receivedMessage.getMsgType() == 14) && (this.discussionId
                .equals(receivedMessage.getNearId()))) {
            Message msg = Message.obtain();
            msg.obj = receivedMessage;
            msg.what = 401;
            enqueueMessage(msg);
            handleMessage = true;
        } else {
            handleMessage = false;
        }
        return handleMessage;
    }

    /**
     * Recall notices are not handled here; returning false leaves them to the caller.
     */
    @Override
    public final boolean onRecall(RecallNotice recallMessage) {
        return false;
    }

    /**
     * Tears down the room. Every started client stops video, audio and itself before any client is
     * disposed. Signaling leaves, taking the next sequence number, only while connected, and
     * always closes. destroyedFlag ends the QueueThread and join-wait loops.
     */
    @Override
    public void finish() {
        super.finish();
        // Removes the headset receiver registered in onCreate.
        unregisterReceiver(headsetReceiver);
        AppContext.isActive = false;
        for (int i = 0; i < 4; i++) {
            // Removes the spinner drawables from all four slot progress bars.
            slotProgressBars[i].setIndeterminateDrawable(null);
        }
        destroyedFlag = true;

        if (enableSpeakerFlag) {
            disableSpeaker();
        }

        for (CallSession callSession : members) {
            try {
                if (callSession.started) {
                    callSession.rtcClient.setVideoEnabled(false);
                    callSession.rtcClient.setAudioEnabled(false);
                    callSession.rtcClient.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (CallSession callSession : members) {
            try {
                if (callSession.started) {
                    callSession.rtcClient.dispose();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (signalClient.isConnected()) {
            signalClient.leave(messageSeq++);
        }
        signalClient.close();
        // Resets the stored message number for this discussion.
        ChatDatabase.getInstance(this)
                .resetNearMsgNo(currentUser.getId(), discussionId);
        // Stops chat callbacks to this screen; onStop does the same.
        if (NetService.connectionManager != null) {
            NetService.connectionManager.unregisterListener(this);
        }
        active = false;
        pendingMessages.clear();
    }

    /**
     * shouldRefresh repeats the room request sent from onCreate. A resultCode of 1 with newMembers
     * appends one session that is not in the room, plus its id, for each invitee, then refreshes
     * the list and the slots.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((data != null) && (data.getBooleanExtra("shouldRefresh", false))) {
            new RoomJoinTask().execute(new String[0]);

        } else if ((resultCode == 1) && (data != null) && (data.getStringArrayListExtra("newMembers") != null)) {
            new ArrayList<String>();
            for (String memberId : data.getStringArrayListExtra("newMembers")) {
                String displayName = ChatManager.getInstance()
                        .getMember(this.groupId, this.selfId, memberId)
                        .getName();
                members.add(new CallSession(WebRtcChatActivity.this, memberId,
                        false, displayName, false, false, "-1", false, this.signalClient, this.handler));
                this.participantIds.add(memberId);
            }

            this.memberAdapter.notifyDataSetChanged();
            this.handler.sendMessage(handler.obtainMessage(2));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // micMuted true means audio is currently unpublished, so a tap publishes it. The local
        // session's audio flag changes at once rather than waiting for the acknowledgement.
        if (id == R.id.iv_silent) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).userId.equals(selfId)) {
                    if (micMuted) {
                        new SignalCommandTask().execute(new String[]{"PUBAUDIO"});
                        silentButton.setImageResource(R.drawable.gp_webrtcsilentoff_selector);
                        members.get(i).setAudioOn(true);
                    } else {
                        new SignalCommandTask().execute(new String[]{"UNPUBAUDIO"});
                        this.silentButton.setImageResource(R.drawable.gp_webrtcsilenton_selector);
                        members.get(i).setAudioOn(false);
                    }
                    this.micMuted = !this.micMuted;
                    reorderMembers();
                    memberAdapter.notifyDataSetChanged();
                    return;
                }
            }
            return;
        }
        // Turning video off releases the slot and clears the queue label at once. Turning it on
        // only sends PUBVIDEO, and the local session turns video on when the acknowledgement
        // reaches handleMessage2. videoOn flips in both cases.
        if (id == R.id.iv_video) {
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j).userId.equals(selfId)) {
                    if (videoOn) {
                        videoButton.setImageResource(R.drawable.gp_webrtcvideooff_selector);
                        new SignalCommandTask().execute(new String[]{"UNPUBVIDEO"});
                        releaseSlot(members.get(j));

                        members.get(j).setVideoOn(false);

                        members.get(j).label = "-1";
                    } else {
                        new SignalCommandTask().execute(new String[]{"PUBVIDEO"});
                        videoButton.setImageResource(R.drawable.gp_webrtcvideoon_selector);
                    }
                    videoOn = !videoOn;
                    reorderMembers();
                    memberAdapter.notifyDataSetChanged();
                    return;
                }
            }
            return;
        }
        if (id == R.id.iv_speaker) {
            if (enableSpeakerFlag) {
                disableSpeaker();
                speakerButton.setImageResource(R.drawable.gp_webrtcspeakeroff_selector);
            } else {
                enableSpeaker();
                speakerButton.setImageResource(R.drawable.gp_webrtcspeakeron_selector);
            }
        } else if (id == R.id.iv_leave) {
            try {
                // A manager with at most two joined members ends the whole room and marks the call
                // record read; everyone else just leaves. The screen closes either way, even if
                // sending throws.
                if (managerId.equals(selfId)) {
                    if (memberAdapter.countJoined() <= 2) {
                        new SignalCommandTask().execute(new String[]{"END"});
                        CallRecord localCallRecord = callRecordStore.findRecord(selfId, roomId);
                        if (localCallRecord != null) {
                            localCallRecord.hasRead = "1";
                            callRecordStore.updateRecord(localCallRecord);
                        }
                    } else {
                        new SignalCommandTask().execute(new String[]{"LEAVE"});
                    }
                } else {
                    new SignalCommandTask().execute(new String[]{"LEAVE"});
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            finish();
        } else if (id == R.id.fl_0) {
            // Each frame tap records its slot index before the menu reads it.
            selectedSlot = 0;
            showSlotMenu();
        } else if (id == R.id.fl_1) {
            selectedSlot = 1;
            showSlotMenu();
        } else if (id == R.id.fl_2) {
            selectedSlot = 2;
            showSlotMenu();
        } else if (id == R.id.fl_3) {
            selectedSlot = 3;
            showSlotMenu();
        } else if (id == R.id.bt_send) {
            // Without a chat connection nothing is sent, and the input keeps its text.
            if (NetService.connectionManager == null) {
                Toast.makeText(
                        getApplicationContext(),
                        "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
            } else {
                chatInput.getText().toString().trim();
                // The input is converted to HTML and its emoji are mapped through EmojiTable. An
                // empty result shows a toast instead of sending, and the input is cleared in both
                // cases.
                String str2 =
                        EmojiTable.convert(Html.toHtml(chatInput.getText()));
                if (!"".equals(str2)) {
                    ChatMessage chatMessage =
                            new ChatMessage(currentUser
                                    .getId(), currentUser.getName(),
                                    discussionId, null, str2, getCurrentTimeString(), currentUser
                                    .getId(), (byte) 0);

                    chatMessage.setMsgType(14);
                    chatMessage.setSelf(true);
                    chatMessage.setSessionId(discussionId.substring(1));
                    chatMessage.setPeerId(currentUser.getAccount());
                    chatMessage.setPriority(ImageOptions.randomNum());
                    // The packet is queued on the dispatcher and the message on the reporter. The
                    // packet's number is the message's random priority, and its text has HTML line
                    // breaks replaced with newlines.
                    Packet chatPacket = new Packet((byte) 44,
                            (byte) 100, currentUser.getId(),
                            discussionId);

                    chatPacket.num = chatMessage.getPriority();
                    chatPacket.name = (currentUser.getName());
                    chatPacket.setSubField(
                            chatMessage.getReceiverName().replaceAll("<br>", "\n"));
                    chatPacket.subtype = 0;
                    NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(chatPacket));

                    chatAdapter.addMessage(chatMessage);
                    NetService.connectionManager.reporter.enqueue(chatMessage);
                    this.pendingMessages.add(chatMessage);

                    // Drops any packets waiting in the connection manager's incoming queue.
                    NetService.connectionManager.manager.incomingQueue.clear();
                    GroupInfo localSessionListItem = new GroupInfo();
                    localSessionListItem.setSessionId(discussionId);
                    localSessionListItem.setTargetId(discussionId);
                    localSessionListItem.type = 14;
                    localSessionListItem.content = str2;
                    localSessionListItem.time = chatMessage.getSendTime();
                    localSessionListItem.top = 0;
                    localSessionListItem.unreadCount = 0;
                    localSessionListItem.atCount = 0;
                } else {
                    showShortToast("内容不能为空");
                }
                chatInput.setText("");
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gp_activity_web_rtc_chat);
        // roomName becomes the intent's room id, and the roomUri extra picks which of two hosts
        // serves the room.
        roomName = (getIntent().getStringExtra("roomId"));
        if (getIntent().getStringExtra("roomUri").equals(AppContext.serverHost("203.0.113.10"))) {
            serverUrl = "https://" + AppContext.serverHost("203.0.113.10") + ":8443/room";
        } else {
            serverUrl = "https://" + AppContext.serverHost("203.0.113.11") + ":8443/room";
        }
        // The queue thread starts before any session exists and idles until something is queued.
        queueThread = new QueueThread();
        queueThread.setPriority(10);
        queueThread.start();

        sessionStoreConfig.initialize();

        // A publish failure posts 9 to requeue failed sessions, a publish posts 2 to redraw
        // avatars, and a subscribe posts 10, which refreshes the list and then the avatars.
        signalListener = new SignalingListener() {
            public void onAuth(String s) {
            }

            public void onCloseWifi() {
            }

            public void onOpenWifi() {
            }

            public void onPublishFail(String s) {
                handler.sendMessage(handler.obtainMessage(9));
            }

            public void onPublish() {
                handler.sendMessage(handler.obtainMessage(2));
            }

            public void onSubscribe(String s) {
                handler.sendMessage(handler.obtainMessage(10));
            }

            public void onForwardPeer(String peerId, String fwToken) {
            }

            public void onCreate(String s) {
            }

        };

        signalClient = new SignalingChannel(sessionStoreConfig, serverUrl, signalListener);
        signalClient.setRoomListener(new WebRtcChatActivity$8(this));

        // The join does not follow connect directly; the thread started below waits for
        // isConnected first.
        signalClient.connect();

        int[] rootIds = new int[]{
                R.id.rl0,
                R.id.rl1,
                R.id.rl2,
                R.id.rl3};
        for (int i = 0; i < 4; i++) {
            slotBoxes[i] = ((RelativeLayout) findViewById(rootIds[i]));
        }

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // On a 1920-pixel-tall screen the keyboard threshold is 640 pixels.
        oneThirdHeight = ((int) (0.3333333333333333D * screenHeight));

        videoView0 = ((GLSurfaceView) findViewById(R.id.glSurface1));

        // The GL view is a full-width square, the same area the four half-width slots cover.
        layoutParamsTemp = videoView0.getLayoutParams();
        layoutParamsTemp.width = (screenWidth);
        layoutParamsTemp.height = (screenWidth);
        videoView0.setLayoutParams(layoutParamsTemp);

        videoView0.setOnClickListener(this);

        // The runnable runs once the GL surface is ready. It fills all 19 renderer entries, each
        // spanning 0 to 100 percent of the view with aspect fill.
        VideoRendererGui.setView(videoView0, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < renderers.length; i++) {
                    renderers[i] = VideoRendererGui.create(0, 0, 100, 100,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
                }
            }
        });
        cursorImage = ((ImageView) findViewById(R.id.iv_cursor));

        cursorWidth = (BitmapFactory.decodeResource(getResources(),
                R.drawable.gp_webrtc_chat_selector).getWidth());
        cursorOffset = ((screenWidth / 3 - cursorWidth) / 2);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0.0F);
        cursorImage.setImageMatrix(matrix);

        for (int i = 0; i < 4; i++) {
            slotAvatars[i] = ((ImageView) findViewById(avatarIds[i]));
        }

        this.chatTab = ((TextView) findViewById(R.id.tv_chat));
        this.chatTab.setTextColor(getResources().getColor(R.color.gp_workgroup_green));
        this.operateTab = ((TextView) findViewById(R.id.tv_operate));
        this.memberTab = ((TextView) findViewById(R.id.tv_member));

        this.chatTab.setOnClickListener(new TabClickListener(0));
        this.operateTab.setOnClickListener(new TabClickListener(1));
        this.memberTab.setOnClickListener(new TabClickListener(2));

        for (int i = 0; i < 4; i++) {
            slotLabels[i] = ((TextView) findViewById(nameIds[i]));
        }

        this.chatPage = LayoutInflater.from(this).inflate(R.layout.gp_webrtc_vp_chat, null);
        this.operatePage = LayoutInflater.from(this).inflate(R.layout.gp_webrtc_vp_operate, null);
        this.operateAddView = LayoutInflater.from(this).inflate(R.layout.gp_webrtc_vp_member, null);
        pageViews = new ArrayList<>();
        pageViews.add(this.chatPage);
        pageViews.add(this.operatePage);
        pageViews.add(this.operateAddView);

        this.titleBar = ((LinearLayout) findViewById(R.id.ll_title));

        this.layoutParamsTemp = this.titleBar.getLayoutParams();
        this.layoutParamsTemp.width = (this.screenWidth);
        // The title bar is a seventh of what is left below the video square: (1920 - 1080) / 7 =
        // 120 on a 1080 by 1920 screen.
        this.layoutParamsTemp.height = ((this.screenHeight - this.screenWidth) / 7);
        this.titleBar.setLayoutParams(this.layoutParamsTemp);

        this.rootLayout = ((LinearLayout) findViewById(R.id.ll_All));
        int[] frameIds = new int[]{
                R.id.fl_0,
                R.id.fl_1,
                R.id.fl_2,
                R.id.fl_3};

        for (int i = 0; i < 4; i++) {
            // Each grid frame starts as a square half the screen width wide and opens the slot
            // menu when tapped.
            this.slotFrames[i] = ((FrameLayout) findViewById(frameIds[i]));
            this.slotFrames[i].setOnClickListener(this);
            this.layoutParamsTemp = this.slotFrames[i].getLayoutParams();
            this.layoutParamsTemp.width = (this.screenWidth / 2);
            this.layoutParamsTemp.height = (this.screenWidth / 2);
            this.slotFrames[i].setLayoutParams(this.layoutParamsTemp);
        }

        for (int i = 0; i < 4; i++) {
            this.slotProgressBars[i] = ((ProgressBar) findViewById(progressIds[i]));
        }
        operateLabel = (TextView) operatePage.findViewById(R.id.tvadd_vp_operate);
        this.layoutParamsTemp = operateLabel.getLayoutParams();
        this.layoutParamsTemp.width = (this.screenWidth);
        // The spacer reserves the video square plus the title bar and 20 pixels, so the page
        // content begins below the slots; the chat and member pages use the same height.
        this.layoutParamsTemp.height = (this.screenWidth + (this.screenHeight - this.screenWidth) / 7 + 20);
        this.operateLabel.setLayoutParams(this.layoutParamsTemp);

        leaveButton = (ImageView) operatePage.findViewById(R.id.iv_leave);
        leaveButton.setOnClickListener(this);

        silentButton = (ImageView) operatePage.findViewById(R.id.iv_silent);
        silentButton.setOnClickListener(this);

        speakerButton = (ImageView) operatePage.findViewById(R.id.iv_speaker);
        speakerButton.setOnClickListener(this);
        // The speaker starts on unless a wired headset is connected; the headset receiver handles
        // later plugging.
        if (!((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
            enableSpeaker();
            speakerButton.setImageResource(R.drawable.gp_webrtcspeakeron_selector);
        }

        videoButton = (ImageView) operatePage.findViewById(R.id.iv_video);
        videoButton.setOnClickListener(this);

        for (int i = 0; i < 3; i++) {
            this.slotControls[i] = ((LinearLayout) operatePage.findViewById(controlIds[i]));
        }

        // Runs after slotControls is filled, because it sizes those views.
        layoutControls();

        sendButton = ((Button) this.chatPage.findViewById(R.id.bt_send));
        sendButton.setOnClickListener(this);
        chatAddView = ((TextView) this.chatPage.findViewById(R.id.tvadd_vp_chat));

        this.layoutParamsTemp = this.chatAddView.getLayoutParams();
        this.layoutParamsTemp.width = (this.screenWidth);
        this.layoutParamsTemp.height = (this.screenWidth + (this.screenHeight - this.screenWidth) / 7 + 20);
        this.chatAddView.setLayoutParams(this.layoutParamsTemp);

        chatInput = ((EditText) this.chatPage.findViewById(R.id.et_chatInput));
        chatInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                chatInput.requestFocus();
                return false;
            }
        });
        this.chatPanel = ((LinearLayout) this.chatPage.findViewById(R.id.ll_vp_chat));
        this.chatPanelBaseHeight = this.chatPanel.getLayoutParams().height;
        chatList = ((ChatListView) this.chatPage.findViewById(R.id.chat_listView));
        this.chatListBaseHeight = this.chatList.getLayoutParams().height;
        this.rootContainer = ((LinearLayout) this.chatPage.findViewById(R.id.ll_root));

        this.memberList = ((SwipListView) this.operateAddView.findViewById(R.id.lv_member));

        this.memberAddView = ((TextView) this.operateAddView
                .findViewById(R.id.tvadd_vp_member));

        this.layoutParamsTemp = this.memberAddView.getLayoutParams();
        this.layoutParamsTemp.width = (this.screenWidth);
        this.layoutParamsTemp.height = (this.screenWidth + (this.screenHeight - this.screenWidth) / 7 + 20);
        this.memberAddView.setLayoutParams(this.layoutParamsTemp);

        this.viewPager = ((MyRtcViewPager) findViewById(R.id.mViewpager));
        this.viewPager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return WebRtcChatActivity.this.pageViews.size();
            }

            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(
                        WebRtcChatActivity.this.pageViews.get(position));
            }

            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(
                        WebRtcChatActivity.this.pageViews.get(position), 0);

                return WebRtcChatActivity.this.pageViews.get(position);
            }
        });

        // SlidePageListener is built here, after cursorOffset and cursorWidth are known, because
        // it computes its step from them once, at construction.
        this.viewPager.addOnPageChangeListener(new SlidePageListener());
        // Page 1, the controls, is selected after a 100 ms delay, matching currentTab's starting
        // value of 1.
        this.viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                WebRtcChatActivity.this.viewPager.setCurrentItem(1);
            }
        }, 100L);

        this.rootFrame = ((FrameLayout) findViewById(R.id.activityRootView));
        this.rootFrame
                .addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top,
                                               int right, int bottom,
                                               int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        // Compares bottom edges: a drop larger than oneThirdHeight counts as the
                        // keyboard opening, and a rise as it closing. On a 1920-pixel screen a
                        // bottom moving from 1920 to 1100 drops by 820, more than 640, so it
                        // counts as opening. Zero edges from the first layout are ignored.
                        if ((oldBottom != 0) && (bottom != 0) && (oldBottom - bottom > oneThirdHeight)) {
                            onKeyboardShown();
                        } else if ((oldBottom != 0) && (bottom != 0) && (bottom - oldBottom > oneThirdHeight)) {
                            onKeyboardHidden();
                        }
                    }
                });
        this.rootLayout.bringToFront();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The headset receiver is registered on the application context.
        appContext.registerReceiver(this.headsetReceiver, filter);

        AppContext.isActive = true;
        this.currentUser = AppContext.CurrentUser;
        this.selfId = this.currentUser.getId();

        this.callRecordStore = CallRecordDao.getInstance();
        this.roomId = getIntent().getStringExtra("roomId");
        this.discussionId = getIntent().getStringExtra("discussionId");

        this.roomDataHelper = SqliteUserStore.getInstance(BaseActivity.appContext);
        this.participantIds = new ArrayList<>();
        this.members = new ArrayList<>();
        this.groupId = getIntent().getStringExtra("groupId");
        this.memberAdapter = new MemberListAdapter(this, this.members,
                this.handler);
        // A memberIds extra makes the local user the room's manager. Otherwise managerId stays
        // null until a snapshot (1309) sets it.
        if (getIntent().getStringArrayListExtra("memberIds") != null) {
            this.memberAdapter.showPlus = true;
            this.managerId = (this.selfId);
        } else {
            this.memberAdapter.showPlus = false;
        }
        this.memberAdapter.sessionId = this.roomId;
        this.memberList.setAdapter(this.memberAdapter);

        this.memberList.setOnItemClickListener(new WebRtcChatActivity$20(this));

        this.memberList.setOnItemLongClickListener(new WebRtcChatActivity$21(this));
        this.chatAdapter = new ChatAdapter(this);
        this.chatList.setAdapter(this.chatAdapter);
        this.pendingMessages = new Vector<>();

        // Waits for the signaling connection, then asks the handler to join the room
        this.signalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!WebRtcChatActivity.this.destroyedFlag
                            && !WebRtcChatActivity.this.signalClient.isConnected()) {
                        Thread.sleep(500L);
                    }
                    if (!WebRtcChatActivity.this.destroyedFlag) {
                        WebRtcChatActivity.this.handler.sendMessage(
                                WebRtcChatActivity.this.handler.obtainMessage(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.signalThread.start();
        // Sends the room request.
        new RoomJoinTask().execute(new String[0]);

    }

    /**
     * destroyedFlag is set here as well as in finish, so the background loops stop whichever path
     * ends the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyedFlag = true;
    }

    /**
     * On the first back press (repeats are ignored), a manager makes the same end-or-leave
     * decision as the leave button, and a non-manager with a published slot also sends UNPUB.
     * Channel clients are then disconnected and paused, signaling leaves and closes, and the
     * screen finishes. Returning true skips the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                if (this.selfId.equals(this.managerId)) {
                    if (this.memberAdapter.countJoined() <= 2) {
                        new SignalCommandTask().execute(new String[]{"END"});
                        CallRecord localCallRecord = this.callRecordStore.findRecord(this.selfId, this.roomId);
                        if (localCallRecord != null) {
                            localCallRecord.hasRead = "1";
                            this.callRecordStore.updateRecord(localCallRecord);
                        }
                    } else {
                        new SignalCommandTask().execute(new String[]{"LEAVE"});
                    }
                } else {
                    if (this.publishedSlotIndex != -1) {
                        new SignalCommandTask().execute(new String[]{"UNPUB"});
                    }
                    new SignalCommandTask().execute(new String[]{"LEAVE"});
                }
                try {
                    for (SessionTypes sessionTypes : activeChannels) {
                        if (sessionTypes.streamLabel != "-1") {
                            sessionTypes.client.disconnect();
                            sessionTypes.client.pause();
                        }
                    }
                } catch (Exception localException) {
                }
                this.signalClient.leave(1);
                this.signalClient.close();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The window flag added in onResume is cleared, and every session client is paused while the
     * screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(128);
        try {
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j).rtcClient != null) {
                    members.get(j).rtcClient.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for chat callbacks, adds the window flag that onPause clears, and resumes every
     * session client.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(128);

        if (NetService.connectionManager != null) {
            NetService.connectionManager.registerListener(this);
        }
        try {
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j).rtcClient != null) {
                    members.get(j).rtcClient.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters chat callbacks before the activity stops.
     */
    @Override
    protected void onStop() {

        if (NetService.connectionManager != null) {
            NetService.connectionManager.unregisterListener(this);
        }
        super.onStop();
    }

    /**
     * Sends params[0] as the list command for this room, with params[1] as the only member id. It
     * returns false when there is no connection and otherwise the send result.
     */
    final class InviteMemberTask extends AsyncTask<String, Object, Object> {
        @Override
        protected final Object doInBackground(String... params) {
            new StringBuilder().append(WebRtcChatActivity.this.roomId).append("  ")
                    .append(params[0]).append(params[1]);
            ArrayList<String> memberList = new ArrayList<String>();
            memberList.add(params[1]);
            if (NetService.connectionManager == null) {
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(NetService.connectionManager.sendList(
                    WebRtcChatActivity.this.roomId, params[0], memberList));
        }
    }

    /**
     * Every 500 ms, under the queue lock, starts connecting the head session when no connection is
     * in progress. The head is not removed here. The loop ends once destroyedFlag is set, and an
     * exception ends the thread, which queueForConnect and message 9 then replace.
     */
    public final class QueueThread extends Thread {
        @Override
        public final void run() {
            try {
                while (!WebRtcChatActivity.this.destroyedFlag) {
                    Thread.sleep(500L);
                    synchronized (WebRtcChatActivity.this.connectQueue) {
                        if (!WebRtcChatActivity.this.connecting
                                && WebRtcChatActivity.this.connectQueue.size() > 0) {
                            WebRtcChatActivity.this.connectQueue.getFirst();
                            WebRtcChatActivity.this.connecting = true;
                            WebRtcChatActivity.this.connectQueue.get(0).connect();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a packet from the current user addressed to "00001", carrying the room id followed by
     * a tab. It returns whether sendPacket accepted it, or false without a connection.
     */
    final class RoomJoinTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... paramArrayOfObject) {
            boolean sent = false;
            if (NetService.connectionManager != null) {
                ServerRequests requests = NetService.connectionManager;
                String str = WebRtcChatActivity.this.roomId;
                Packet localPacket = new Packet((byte) 0, (byte) -99, requests.manager.currentUser.getId(), "00001");

                localPacket.setSubField(str + "\t");
                if (requests.sendPacket(new PacketWrapper(localPacket))) {
                    sent = true;
                }
            }
            return sent;
        }
    }

    /**
     * Sends a room command with an optional argument. {"PUBAUDIO"} becomes sendTriple(roomId,
     * "PUBAUDIO", null), and a two-element array passes its second element instead. It returns
     * false when there is no connection.
     */
    final class SignalCommandTask extends AsyncTask<String, Object, Object> {
        @Override
        protected final Object doInBackground(String... params) {
            if (NetService.connectionManager == null) {
                return Boolean.valueOf(false);
            }
            return params.length == 2
                    ? Boolean.valueOf(NetService.connectionManager
                    .sendTriple(WebRtcChatActivity.this.roomId, params[0], params[1]))
                    : Boolean.valueOf(NetService.connectionManager
                    .sendTriple(WebRtcChatActivity.this.roomId, params[0], (String) null));
        }
    }

    /**
     * Asks the server, with list command "0", to act on targetUserId alone in this room; it
     * returns false without a connection.
     */
    final class KickMemberTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... paramArrayOfObject) {
            ArrayList<String> localArrayList = new ArrayList<String>();
            localArrayList.add(WebRtcChatActivity.this.targetUserId);
            if (NetService.connectionManager == null) {
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(NetService.connectionManager.sendList(WebRtcChatActivity.this.roomId, "0", localArrayList));
        }
    }

    private final class SlidePageListener implements ViewPager.OnPageChangeListener {
        /**
         * One tab step: two insets plus the cursor width, which is about a third of the screen; 2
         * * 120 + 120 = 360 on a 1080-pixel screen.
         */
        int tabOffoff = cursorOffset * 2 + cursorWidth;

        private SlidePageListener() {
        }

        @Override
        public final void onPageScrollStateChanged(int paramInt) {
        }

        @Override
        public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
        }

        @Override
        public final void onPageSelected(int paramInt) {
            // Slides the cursor from the previous page's step to the new one over 300 ms and keeps
            // it there. currentTab is updated only after the start offset has been taken from it.
            TranslateAnimation localTranslateAnimation =
                    new TranslateAnimation(tabOffoff *
                            currentTab, tabOffoff * paramInt, 0.0F, 0.0F);
            currentTab = paramInt;

            localTranslateAnimation.setFillAfter(true);
            localTranslateAnimation.setDuration(300L);
            cursorImage.startAnimation(localTranslateAnimation);
            // The selected page's tab label turns green and the other two turn black.
            if (paramInt == 0) {
                chatTab.setTextColor(getResources().getColor(R.color.gp_workgroup_green));
                operateTab.setTextColor(getResources().getColor(R.color.gp_black));
                memberTab.setTextColor(getResources().getColor(R.color.gp_black));
            }
            if (paramInt == 1) {
                operateTab.setTextColor(getResources().getColor(R.color.gp_workgroup_green));
                chatTab.setTextColor(getResources().getColor(R.color.gp_black));
                memberTab.setTextColor(getResources().getColor(R.color.gp_black));
            }
            if (paramInt == 2) {
                memberTab.setTextColor(getResources().getColor(R.color.gp_workgroup_green));
                chatTab.setTextColor(getResources().getColor(R.color.gp_black));
                operateTab.setTextColor(getResources().getColor(R.color.gp_black));
            }
        }
    }

    /**
     * Tab labels switch the pager to their fixed page index: 0 chat, 1 controls, 2 members.
     */
    private final class TabClickListener implements View.OnClickListener {
        private int index = 0;

        public TabClickListener(int paramInt) {
            this.index = paramInt;
        }

        @Override
        public final void onClick(View paramView) {
            viewPager.setCurrentItem(this.index);
        }
    }
}
