/*
 * Reads length-prefixed frames from an NIO selector, decodes each into a Packet, and routes it by
 * command code to handlers. The handlers parse tab- and '|'-separated subfields, write the results
 * to local SQLite stores and post numbered Message objects to BaseActivity or
 * ConversationFragment. Replies (flow 4) usually start with "S" or "F", flows 8 and 12 are server
 * notices, and flows 16 and 20 are history copies that are relabelled to 8 and 12. A reply split
 * over several packets (priority not 0) is gathered in a PacketQueue collector and parsed once
 * complete, keyed by its num. Before dispatch, receiveMessages keeps the sync number and the
 * received seq ranges in preferences and the session store, and acknowledges them with FIN packets
 * sent through processPacket and send. run reads only while state is 2, which the login reply sets
 * through markConnected; closeConnection puts state back to 1.
 */
package bank.net;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.chat.userdb.LedgerDb;
import bank.userdb.MessageDao;
import bank.userdb.MessageStore;
import bank.chat.userdb.ShareDiscussDb;
import bank.chat.userdb.ShareLikeDb;
import bank.chat.userdb.ShareNoticeDb;
import bank.userdb.SqliteUserStore;
import bank.custom.listener.ChatListener;
import bank.database.SessionDatabase;
import bank.data.model.AppEvent;
import bank.data.model.CommentItem;
import bank.data.model.Department2;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.GroupMessage;
import bank.data.model.JoinNotice;
import bank.data.model.LikeItem;
import bank.data.model.MemberEvent;
import bank.data.model.Notice;
import bank.data.model.NoticeItem;
import bank.data.model.SessionInfo;
import bank.data.model.ShareItem;
import bank.data.model.ShareResult;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ByteUtils;
import bank.tools.ChatDatabase;
import bank.tools.FileUtils;
import bank.tools.ImageOptions;
import bank.tools.PacketCodec;
import bank.tools.Preferences;
import bank.tools.SessionEncoder;
import bank.tools.SharedData;

import cn.velnonia.videolive.VideoLiveDb;
import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.EmptyActivityToSWA;
import cn.velnonia.webrtc.ParticipantInfo;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.Gp_AgreeApplysActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 即时通信连接线程，负责解析服务器下发的通讯命令
 *
 * Network thread that reads length-prefixed packets from the selector's channel and acts on each
 * by flow and code. Most state is static, so it is shared by every instance.
 *
 * Packet handlers for one chat connection: they write notices and session rows to the local
 * stores, then post numbered UI messages. Each handler branches on packet.flow, and only the
 * values 4, 8 and 12 are acted on.
 *
 * 客户端socket连接线程
 *
 * 聊天客户端：通过NIO通道与服务器通信，解析服务器数据包并分发给监听器和消息分发器
 */
public final class ChatConnection extends Thread {
    /********* Inner Classes ********* */
    // Checks every 20 seconds whether the connection has been idle for more than 90 seconds.
    public final class HeartbeatTask implements Runnable {
        @Override
        public final void run() {
            // Runs until the static stopped flag is set, so one flag ends the monitor of every
            // instance. The idle check applies only while heartbeatEnabled is true, and
            // lastActivityTime is stamped by receiveMessages for each decoded packet that is not a
            // "Not Login" reply.
            while (!stopped) {
                try {
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes, so the 90-second idle limit holds. With a 20-second poll, a
                    // connection that stays silent is closed between 90 and 110 seconds after its
                    // last packet. For example, a packet at 0 s and checks at 80 s and 100 s close
                    // it at 100 s.
                    if (heartbeatEnabled && (SystemClock.elapsedRealtime() - lastActivityTime) > 90000L) {
                        closeConnection();
                    }
                    Thread.sleep(20000L);
                }
                catch (Exception e) {
                    // An interrupted sleep or any other failure in the check also closes the
                    // connection, unless shutdown was already requested through stopped; the loop
                    // then goes on polling.
                    if (!stopped) {
                        closeConnection();
                    }
                }
            }
        }
    }
    /********* Static Fields ********* */
    public static bank.data.model.GroupMember currentAccount;
    /**
     * Static, like the fields around it, so every instance sees the same value and a new instance
     * does not reset it, except where the constructor assigns one.
     */
    public static bank.data.model.GroupInfo currentRoom;
    /**
     * Replaced by a new empty map in each constructor, so creating a second instance discards the
     * names gathered by the first.
     */
    public static HashMap<String, String> nameById;
	/** 为true时停止重连 **/
    public static boolean stopped;
    /**
     * Static and private; it belongs to the class rather than to one connection.
     */
    private static bank.data.model.GroupMember savedMember;
    private static Context appContext;
    /**
     * Re-created by every constructor, so the newest instance decides which list all instances
     * see.
     */
    public static ArrayList<bank.net.ChatMessage> activeConnections;
    /**
     * Read by handleGroupExit: an "S" reply to leaving a group does not name the group there, so
     * the id is taken from this static.
     */
    public static String currentGroupId = "";
    public static String serverName = null;
    /**
     * Static status flags that live for the whole process rather than for one connection.
     */
    public static boolean connected = true;
    public static boolean reconnecting = false;
    public static boolean firstLoad = false;
    public static int errorCount = 0;
    private static String statusText = "";
    /**
     * Static counter that starts at 1 and is shared by every instance.
     */
    private static int sequenceNo = 1;
	public static GroupInfo currentGroup;
	/**
	 * Holds a fresh member carrying only the contact's id on each code 70 presence notice (flow
	 * 12).
	 */
	private static GroupMember currentAccount2;
	/**
	 * Per-packet sync mode set in receiveMessages and read by handlePacket. It is 1 for live
	 * notices (flow 8 or 12), 0 for a part of a multi-part history batch, 2 for a single history
	 * packet, and 66 when a history batch has just completed.
	 */
	private static int mode;
    /********* Instance Fields ********* */
    boolean heartbeatEnabled;
	//头像下载队列
    public SoundThread notifier;
	/** 消息数据库访问对象 **/
    public ChatDatabase messageStore;
    // 消息分发器
    public MessageDispatcher dispatcher;
	//当前用户
    public bank.data.model.GroupMember currentUser;
    /**
     * Receives every ChatMessage built by handlePacket through enqueue. It must be set with
     * setCallback before chat packets arrive, since handlePacket calls it without a null check.
     */
    protected MessageDispatcher2 callback;
    /**
     * Filled by parseDepartments and posted as the object of message 417; handleDepartmentList
     * clears it before each parse.
     */
    protected ArrayList<bank.data.model.Department2> departments = new ArrayList<bank.data.model.Department2>();
	/** 联系人缓存，按ID **/
    public Map<String, bank.data.model.GroupMember> accountMap = new HashMap<>();
    /**
     * Ids of users taken on as friends. handleFriendList saves a returned contact to the user
     * store when that contact's id is listed here, and then removes the id.
     */
    public List<String> addedIds = new ArrayList<>();
    /**
     * When set, a deleted share's notice names this user and has type user_share; when null, the
     * notice has type rtx_share.
     */
    public bank.data.model.GroupMember selectedUser = null;
	//接收到的信息
    public Queue<ChatMessage> incomingQueue;
    /**
     * Both queues are ConcurrentLinkedQueue, so other threads can poll them while this thread
     * offers.
     */
    public Queue<ChatMessage> outgoingQueue;
    // buffer
    protected ByteArrayOutputStream buffer;
    /**
     * Writes into buffer; both are created in the constructor.
     */
    protected DataOutputStream outStream;
	//消息监听器
    protected Vector<ChatListener> listeners;
    /**
     * Contact cache keyed by id. Presence notices (code 70) flip its online flags, friend removal
     * (code 27) drops entries, handleOffline marks every entry offline, and dispatchPacket fills
     * it from "S\tFDS" entries.
     */
    protected HashMap<String, bank.data.model.GroupMember> accountCache;
    protected HashMap<String, bank.data.model.DiscussContact> sessionCache;
	//群组map
    protected HashMap<String, bank.data.model.GroupInfo> groupMap2;
    protected HashMap<String, String> extraInfo;
    /**
     * Separate from groupMap2, which holds the groups handlers look up; this map is only created
     * in the constructor.
     */
    protected HashMap<String, bank.data.model.GroupInfo> groupCache;
    /**
     * Both lists are created per instance in the constructor.
     */
    protected ArrayList<bank.net.ChatMessage> entries;
    protected ArrayList<bank.net.ChatMessage> noticeList;
    /**
     * Created empty per instance.
     */
    protected ArrayList<bank.data.model.GroupMember> accountList;
	/** 网络通道选择器 **/
    protected Selector selector = null;
	/** 网络连接通道 **/
    protected SocketChannel channel = null;
    // 正在运行状态
    protected boolean running;
    // 为 2 时表示已连接
    protected byte state = 1;
    /********* Private Fields ********* */
    private Preferences settings;
    /**
     * Elapsed-realtime stamp of the last decoded packet, read by HeartbeatTask for the idle limit.
     */
    private long lastActivityTime;
    /**
     * Instance flags that start false.
     */
    private boolean finished;
    /**
     * Starts false.
     */
    private boolean loggedIn = false;
    /**
     * Set when a code 37 LST_MEM reply arrives while memberListRequested is true, just before
     * currentPacket is replayed.
     */
    private boolean memberListLoaded = false;
    /**
     * The packet that handlePacket replays once the requested member list has arrived (code 37).
     */
    private Packet currentPacket;
    /**
     * Field 3 of the LST_MEM reply that triggered the replay of currentPacket.
     */
    private String currentTag;
    /**
     * Per-instance map that starts empty.
     */
    private Map<String, bank.data.model.GroupInfo> roomMap = new HashMap<>();
    /**
     * Public list of share items that starts empty.
     */
    public ArrayList<bank.data.model.ShareItem> pendingItems = new ArrayList<>();
    /**
     * Comment rows ("C") that parseEntryLine appends; the share and discussion query handlers
     * clear it before each parse.
     */
    private List<bank.data.model.CommentItem> ackQueue = new ArrayList<>();
    /**
     * Like rows ("L") that parseEntryLine appends; cleared together with ackQueue.
     */
    private List<bank.data.model.LikeItem> listItems = new ArrayList<>();
	//通知List
    private List<bank.data.model.NoticeItem> notices = new ArrayList<>();
    /**
     * Lists that start empty for each instance.
     */
    private List<bank.data.model.ShareItem> pendingShares = new ArrayList<>();
    private List<bank.data.model.NoticeEntry> pendingNotices = new ArrayList<>();
    /**
     * Ids of groups the user was added to that were not yet stored locally (handleGroupNotice,
     * flow 12). handleGroupMemberSync creates a conversation row for each one the group list names
     * and then drops it.
     */
    private List<String> pendingGroupIds = new ArrayList<>();
    /**
     * Guards the closing flag and is the monitor that reconnect waits and notifies on.
     */
    private Object lock = new Object();
    /**
     * Store of call and meeting records used by the meeting handlers.
     */
    private cn.velnonia.webrtc.CallRecordDao callManager;
    /**
     * Store of live-video URLs, filled and cleared by handleVideoShare and handleCallRecords.
     */
    private cn.velnonia.videolive.VideoLiveDb liveRoomManager;
    /**
     * Session stores fetched through SessionDatabase.getInstance; received seq ranges and sessions
     * go through them.
     */
    private bank.database.SessionDatabase chatDao2;
    private bank.database.SessionDatabase Chatdao2;
    private bank.database.SessionDatabase sessionDao;
    /**
     * User and group stores; several are assigned twice in the constructor.
     */
    private bank.userdb.SqliteUserStore chatDao;
    private bank.userdb.ChatManager groupDao;
    private bank.userdb.ChatManager groupDao2;
    /**
     * Store for join and system notices.
     */
    private bank.userdb.MessageDao messageDao;
    private bank.userdb.SqliteUserStore chatMemberDao;
    /**
     * Store of share discussions; handleDiscussDelete locks its static lock before deleting.
     */
    private bank.chat.userdb.ShareDiscussDb configDb;
    /**
     * Store of share notices; handleShareDelete inserts one when a share is deleted.
     */
    private bank.chat.userdb.ShareNoticeDb shareHelper;
    /**
     * Store of share likes, used by handleLikeDelete.
     */
    private bank.chat.userdb.ShareLikeDb cacheStore;
    // 消息保存器
    private bank.userdb.MessageStore messageStoreDb;
	//群组分包缓存队列
    private PacketQueue eventQueue;
	//分享查询分包缓存队列
    private PacketQueue commentQueue;
    /**
     * Collectors created per instance in the constructor.
     */
    private PacketQueue ackTracker;
    private PacketQueue discussQueue;
    private PacketQueue shareQueue;
    private PacketQueue closeTracker;
    /**
     * Lists created per instance in the constructor.
     */
    private ArrayList<Object> pendingObjects;
    /**
     * Replaced by a new list on each successful search, so a list already posted to the UI is not
     * changed by a later search.
     */
    private ArrayList<bank.data.model.Notice> searchResults;
    /**
     * Share entry lists created in the constructor.
     */
    private ArrayList<bank.data.model.ShareEntry> shareEntries;
    private ArrayList<bank.data.model.ShareEntry> commentEntries;
    /**
     * Created on the first code 90 packet only, so each instance starts at most one monitor
     * thread.
     */
    private HeartbeatTask heartbeatTask;
    /**
     * Member map created in the constructor.
     */
    private HashMap<String, bank.data.model.GroupMember> groupMap;
    /**
     * Posted as the object of message 428 by handleGroupMemberSync.
     */
    private Map<String, GroupInfo> conversations = new HashMap<>();
    /**
     * Public collector that starts empty.
     */
    public PacketQueue pendingQueue = new PacketQueue();
	/**
	 * When true, the next code 37 LST_MEM reply replays currentPacket through handlePacket.
	 */
	private boolean memberListRequested = false;
	/**
	 * Share list that starts empty.
	 */
	private ArrayList<ShareItem> eventEntries = new ArrayList<>();
	/**
	 * Collectors created at field initialisation.
	 */
	private PacketQueue roomTracker = new PacketQueue();
	/**
	 * Gathers the parts of a multi-part code 33 friend reply.
	 */
	private PacketQueue replyQueue = new PacketQueue();
    /**
     * Each multi-part reply type has its own collector, so parts of a root department list, a
     * sub-list, a department list, a group member list or an image do not mix.
     */
    private PacketQueue rootDepartCollector = new PacketQueue();
    private PacketQueue departSubCollector = new PacketQueue();
    private PacketQueue deptCollector = new PacketQueue();
    private PacketQueue groupCollector = new PacketQueue();
    private PacketQueue imageCollector = new PacketQueue();
	/** 重连进行中 **/
	private boolean		closing = false;
	/**
	 * Share rows ("S") that parseEntryLine appends; handleShareQuery clears it before each parse
	 * and posts it as message 444.
	 */
	private ArrayList<ShareItem> eventQueue2 = new ArrayList<ShareItem>();
    /********* Static Initialization ********* */
    static {
        // Makes the JVM prefer IPv4 addresses when host names are resolved. It is set once when
        // the class loads, before any instance opens a socket.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /********* Constructor ********* */
    public ChatConnection(Selector selector, SocketChannel channel, Context context) {
        // appContext is static, so the context of the newest instance is the one all instances
        // use, for example in parseRootDepartList and handlePacket.
        ChatConnection.appContext = context;
        this.settings = Preferences.getInstance(context);
        // The chat database is opened on the file BANK.db for this context.
        this.messageStore = new ChatDatabase(context, "BANK.db", (byte) 0);
        this.running = true;
        this.currentUser = new bank.data.model.GroupMember();
        // Static map, reset here for every new instance.
        nameById = new HashMap<String, String>();
        this.buffer = new ByteArrayOutputStream();
        this.outStream = new DataOutputStream(this.buffer);
        this.listeners = new Vector<ChatListener>();
        this.incomingQueue = new ConcurrentLinkedQueue<ChatMessage>();
        this.outgoingQueue = new ConcurrentLinkedQueue<ChatMessage>();
        this.accountCache = new HashMap<String, bank.data.model.GroupMember>();
        this.groupMap = new HashMap<String, bank.data.model.GroupMember>();
        this.sessionCache = new HashMap<String, bank.data.model.DiscussContact>();
        this.groupMap2 = new HashMap<String, bank.data.model.GroupInfo>();
        this.extraInfo = new HashMap<String, String>();
        this.groupCache = new HashMap<String, bank.data.model.GroupInfo>();
        // Static list, reset here for every new instance.
        activeConnections = new ArrayList<bank.net.ChatMessage>();
        this.entries = new ArrayList<bank.net.ChatMessage>();
        this.noticeList = new ArrayList<bank.net.ChatMessage>();
        this.accountList = new ArrayList<bank.data.model.GroupMember>();
        new HashMap<String, String>();

        // Store handles come from getInstance factories; each handler uses these fields rather
        // than fetching the stores again.
        this.chatDao2 = SessionDatabase.getInstance(context);
        this.Chatdao2 = SessionDatabase.getInstance(context);
        this.sessionDao = SessionDatabase.getInstance(context);
        this.chatDao = SqliteUserStore.getInstance(context);
        this.groupDao = ChatManager.getInstance();
        this.groupDao2 = ChatManager.getInstance();
        this.messageDao = MessageDao.getInstance(context);
        this.chatMemberDao = SqliteUserStore.getInstance(context);
        // For chatDao, chatMemberDao and messageDao the later assignments, which use
        // BaseActivity.appContext rather than the constructor's context, are the ones kept.
        this.chatDao = SqliteUserStore.getInstance(BaseActivity.appContext);
        this.groupDao = ChatManager.getInstance();
        Context baseContext = BaseActivity.appContext;
        this.groupDao2 = ChatManager.getInstance();
        this.chatMemberDao = SqliteUserStore.getInstance(BaseActivity.appContext);
        this.configDb = ShareDiscussDb.getInstance(context);
        this.shareHelper = ShareNoticeDb.getInstance(context, false);
        this.messageDao = MessageDao.getInstance(BaseActivity.appContext);
        // One collector per multi-part reply kind; each is drained and reset when its reply
        // completes.
        this.eventQueue = new PacketQueue();
        this.commentQueue = new PacketQueue();
        this.ackTracker = new PacketQueue();
        this.discussQueue = new PacketQueue();
        this.shareQueue = new PacketQueue();
        this.closeTracker = new PacketQueue();
        this.pendingObjects = new ArrayList<Object>();
        this.searchResults = new ArrayList<bank.data.model.Notice>();
        this.shareEntries = new ArrayList<bank.data.model.ShareEntry>();
        this.commentEntries = new ArrayList<bank.data.model.ShareEntry>();
        this.messageStoreDb = MessageStore.getInstance(context);
        this.callManager = CallRecordDao.getInstance();
        this.liveRoomManager = VideoLiveDb.getInstance();

        // Selector and channel come from the caller; receiveMessages reads through them, and
        // closeConnection closes and clears both.
        this.selector = selector;
        this.channel = channel;
    }

    /********* Private Methods ********* */
    private static void handleSubscribe(Packet packet) {
        // Only flow 4 replies are handled. An "S" reply has its "S\t" prefix removed and the rest
        // posted as 1102; any other reply posts field 1 of the tab split as 1103.
        String dataStr = packet.subField;
        Message internalMessage = new Message();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                dataStr = dataStr.replace("S\t", "");
                new StringBuilder().append(dataStr).append("===sub");
                internalMessage.what = 1102;
                internalMessage.obj = dataStr;
                BaseActivity.enqueueMessage(internalMessage);
            } else {
                internalMessage.what = 1103;
                // Split limit -1 keeps trailing empty fields, so a reply of "F\t" still yields a
                // field 1, the empty string.
                internalMessage.obj = dataStr.split("\t", -1)[1];
                BaseActivity.enqueueMessage(internalMessage);
            }
        }
    }

    private static void handleCommentReply(Packet packet) {
        // Flow 4 only: an "S" reply posts the text after "S\t" as 461, with a trailing tab
        // trimmed; any other reply posts 462 with no payload.
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String service = dataStr.replace("S\t", "");
                if (service.endsWith("\t")) {
                    service = service.substring(0, service.length() - 2);
                }
                msg.what = 461;
                msg.obj = service;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 462;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private void handleListResult(Packet packet) {
        // num ties together the parts of one reply; once the collector completes, only the parts
        // with this num are parsed.
        int entityId = packet.num;
        Message msg;
        String data = packet.subField;
        // A reply that does not start with "S" posts field 1 of the tab split as 464.
        if ((data == null) || !data.startsWith("S")) {
            msg = Message.obtain();
            msg.what = 464;
            msg.obj = data.split("\t", -1)[1];
            BaseActivity.enqueueMessage(msg);
        } else {
            // Priority 0 means the whole list fits in this one packet, so it is parsed at once.
            if (packet.priority == 0) {
                this.notices.clear();
                String timeStr = String.valueOf(packet.time);
                // parseNoticeLine appends to notices, so the list is cleared first. The packet's
                // time, as text, becomes each item's time.
                parseNoticeLine(data, timeStr);
                bank.data.model.GroupListResult result = new bank.data.model.GroupListResult();
                result.items = this.notices;
                result.selfId = this.currentUser.getId();
                result.code = 0;
                // The dispatcher and the 463 message get the same list object, which a later reply
                // clears and refills.
                this.dispatcher.dispatch(result);
                msg = Message.obtain();
                msg.what = 463;
                msg.obj = this.notices;
                BaseActivity.enqueueMessage(msg);
            } else {
                // multi-part result: collect all parts before parsing
                this.commentQueue.offer(packet);
                // commentQueue is also used by handleGroupsList, handleDissQuery and
                // handleShareQuery. When it completes, every queued part is polled, and parts
                // whose num differs from this packet's are dropped.
                if (this.commentQueue.isComplete()) {
                    this.notices.clear();
                    while (!this.commentQueue.queue.isEmpty()) {
                        Packet p = this.commentQueue.queue.poll();
                        if ((p != null) && (p.num == entityId)) {
                            String timeStr = String.valueOf(p.time);
                            parseNoticeLine(p.subField, timeStr);
                        }
                    }

                    // reset readies the collector for the next multi-part reply once every part
                    // has been polled.
                    this.commentQueue.reset();
                    bank.data.model.GroupListResult result = new bank.data.model.GroupListResult();
                    result.items = this.notices;
                    result.selfId = this.currentUser.getId();
                    result.code = 0;
                    this.dispatcher.dispatch(result);
                    msg = Message.obtain();
                    msg.what = 463;
                    msg.obj = this.notices;
                    BaseActivity.enqueueMessage(msg);
                }
            }
        }
    }

    /**
     * A search reply: "S" and then one "type|id|alreadyFlag|text" field per hit, posted as 1223;
     * otherwise the error text in field 1, posted as 1224.
     */
    private void handleSearchResult(Packet packet) {
        String[] fields = packet.subField.split("\t", -1);
        Message msg = Message.obtain();
        if ("S".equals(fields[0])) {
            // A fresh list for each search, so the list handed to the UI by an earlier 1223
            // message is not touched.
            this.searchResults = new ArrayList<Notice>();
            for (int i = 1; i < fields.length; i++) {
                // Limit 4 keeps any '|' in the text inside row[3]; rows with fewer than four parts
                // are skipped. For example, "N|12|0|a|b" gives type "N", id "12", flag "0" and
                // text "a|b".
                String[] row = fields[i].split("\\|", 4);
                if (row.length == 4) {
                    Notice notice = new Notice();
                    notice.type = row[0];
                    notice.contentId = row[1];
                    notice.alreadyFlag = row[2];
                    notice.content = row[3];
                    this.searchResults.add(notice);
                }
            }
            msg.what = 1223;
            msg.obj = this.searchResults;
        } else {
            msg.what = 1224;
            // Field 1 of a failed search is its text, posted as 1224.
            msg.obj = fields[1];
        }
        BaseActivity.enqueueMessage(msg);
    }

    private static void handleQueryResult(Packet packet) {
        // Flow 4 only: "S" posts 465 and anything else 466, neither with a payload.
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                msg.what = 465;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 466;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private static void handleCancelResult(Packet packet) {
        // Flow 4 only: an "S" reply posts field 1 as 477; any other reply posts 478.
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String val = dataStr.split("\t")[1];
                msg.what = 477;
                msg.obj = val;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 478;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private static void handleAddEventComment(Packet packet) {
        // Flow 4 only: "S" posts 473 and anything else 474; the subfield itself is not passed on.
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        new StringBuilder().append(dataStr).append("-----dealAddEventComment");
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                msg.what = 473;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 474;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private static void handleRemoveResult(Packet packet) {
        // Flow 4 only: an "S" reply posts field 2 (the third) as 479, so "S\t7\t42" posts "42";
        // any other reply posts 480.
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String val = dataStr.split("\t", -1)[2];
                msg.what = 479;
                msg.obj = val;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 480;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private static void handleStatusResult(Packet packet) {
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        // Only single-packet replies (priority 0) are handled, whatever their flow; the parts of a
        // multi-part reply are ignored.
        if (packet.priority != 0) {
            return;
        }

        if (dataStr.startsWith("S")) {
            String[] parts = dataStr.split("\t", -1);
            msg.what = 621;
            // Fields 1 and 2 are joined again with a tab, so "S\ta\tb" posts "a\tb" as 621.
            msg.obj = parts[1] + "\t" + parts[2];
            BaseActivity.enqueueMessage(msg);
        } else {
            msg.what = 622;
            BaseActivity.enqueueMessage(msg);
        }
    }

    private static void handleSunMessage(Packet packet) {
        Message msg;
        new StringBuilder().append(packet.subField).append("++++sun");
        // Unlike most handlers, this one does not test the flow. "S" posts the text after "S\t" as
        // 1000; anything else posts field 1 as 1001.
        String dataStr = packet.subField;
        if ((dataStr != null) && dataStr.startsWith("S")) {
            dataStr = dataStr.replace("S\t", "");
            msg = Message.obtain();
            msg.what = 1000;
            msg.obj = dataStr;
            BaseActivity.enqueueMessage(msg);
        } else {
            msg = Message.obtain();
            msg.what = 1001;
            msg.obj = dataStr.split("\t", -1)[1];
            BaseActivity.enqueueMessage(msg);
        }
    }

    private static void handleLocationResult(Packet packet) {
        Message msg;
        String dataStr = packet.subField;
        // "S" with an empty field 1 posts 1003, and "S\tVERTSUC\tx" posts x as 1005. A failure
        // with at least three fields maps VERTPREAPT, VERTALREADY and VERTWREAPT to 1006, 1007 and
        // 1008, each carrying field 2. A shorter failure posts 1004.
        String[] parts = dataStr.split("\t", -1);
        new StringBuilder().append(dataStr).append("+++LOC");
        if ((dataStr != null) && dataStr.startsWith("S")) {
            if ((parts[1] == null) || "".equals(parts[1])) {
                msg = Message.obtain();
                msg.what = 1003;
                BaseActivity.enqueueMessage(msg);
            } else if (parts[1].equals("VERTSUC")) {
                msg = Message.obtain();
                msg.what = 1005;
                msg.obj = parts[2];
                BaseActivity.enqueueMessage(msg);
            }
        } else {
            new StringBuilder().append(parts.length).append("+++length---");
            if (parts.length > 2) {
                if (parts[1].equals("VERTPREAPT")) {
                    msg = Message.obtain();
                    msg.what = 1006;
                    msg.obj = parts[2];
                    BaseActivity.enqueueMessage(msg);
                } else if (parts[1].equals("VERTALREADY")) {
                    msg = Message.obtain();
                    msg.what = 1007;
                    msg.obj = parts[2];
                    BaseActivity.enqueueMessage(msg);
                } else if (parts[1].equals("VERTWREAPT")) {
                    msg = Message.obtain();
                    msg.what = 1008;
                    msg.obj = parts[2];
                    BaseActivity.enqueueMessage(msg);
                }
            } else {
                msg = Message.obtain();
                msg.what = 1004;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private void handleShareDelete(Packet packet) {
        // Flow 4 only. On "S", field 1 is the deleted share's id: a notice about it is stored and
        // its ledger rows are removed before 454 is posted. A failure reply posts field 1 as 455.
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String val = parts[1];
                // selectedUser decides the notice kind: user_share names that user as the peer,
                // while rtx_share leaves the peer empty.
                if (this.selectedUser != null) {
                    this.shareHelper.insertNotice(val, this.currentUser.getId(), this.selectedUser.getId(), "user_share");
                } else {
                    this.shareHelper.insertNotice(val, this.currentUser.getId(), "", "rtx_share");
                }

                // remove the ledger entries of the deleted share
                LedgerDb helper = LedgerDb.getInstance(appContext);
                String uin = this.currentUser.getId();
                // The store's static lock is held across opening, the transaction and closing, so
                // no other user of that lock works on the database in between.
                synchronized (LedgerDb.lock) {
                    helper.open();
                    SQLiteDatabase db = helper.db;
                    db.beginTransaction();
                    try {
                        // The user id, type and share id are bound as parameters; only the table
                        // name is joined into the SQL text.
                        db.execSQL("delete from " + LedgerDb.TABLE_NAME + "  where selfuin=? and type=? and ledgeId=?",
                                new Object[]{uin, "SHARE", val});
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // endTransaction commits only when setTransactionSuccessful was reached. A
                        // failed delete is printed and rolled back, and the helper is closed
                        // either way.
                        db.endTransaction();
                        helper.openHelper.close();
                    }
                }
                // 454 is posted after the cleanup whether or not the delete succeeded, because the
                // exception is only printed.
                msg.what = 454;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.obj = parts[1];
                msg.what = 455;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private void handleLikeDelete(Packet packet) {
        // Flow 4 only. On "S", the current user's own like on the share in field 1 (selfuin and
        // likeid both the user id) is removed, then 450 is posted; a failure reply posts 451.
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String shareId = parts[1];
                ShareLikeDb likeDb = this.cacheStore;
                String uin = this.currentUser.getId();
                synchronized (ShareLikeDb.lock) {
                    likeDb.open();
                    SQLiteDatabase db = likeDb.db;
                    db.beginTransaction();
                    Cursor cursor = null;
                    try {
                        // The select only checks that the row exists before it is deleted; both
                        // statements bind the same three values.
                        cursor = db.rawQuery("select * from share_like where selfuin = ? and sid = ? and likeid = ?",
                                new String[]{uin, shareId, uin});
                        if (cursor.moveToFirst()) {
                            db.execSQL("delete from share_like where selfuin = ? and sid = ? and likeid = ?",
                                    new String[]{uin, shareId, uin});
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        // ignored: the transaction is not marked successful and is rolled back
                    } finally {
                        // A SQLException leaves the transaction unmarked, so endTransaction rolls
                        // it back. The cursor and helper are closed afterwards in every case.
                        db.endTransaction();
                        if (cursor != null) {
                            cursor.close();
                        }
                        likeDb.openHelper.close();
                    }
                }
                msg.what = 450;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 451;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private void handleDiscussDelete(Packet packet) {
        // Flow 4 only. On "S", field 1 is the share id and field 2 the discussion id; the matching
        // share_discuss row for this user is deleted and 452 posted. A failure reply posts 453.
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String shareId = parts[1];
                String discussId = parts[2];
                ShareDiscussDb discussDb = this.configDb;
                String uin = this.currentUser.getId();
                // Same pattern as the like delete: the static lock, a transaction, then the cursor
                // and helper closed in finally.
                synchronized (ShareDiscussDb.lock) {
                    discussDb.open();
                    SQLiteDatabase db = discussDb.db;
                    db.beginTransaction();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("select * from share_discuss where selfuin = ? and sid = ? and id = ?",
                                new String[]{uin, shareId, discussId});
                        if (cursor.moveToFirst()) {
                            db.execSQL("delete from share_discuss where selfuin = ? and sid = ? and id = ?",
                                    new String[]{uin, shareId, discussId});
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        // ignored: the transaction is not marked successful and is rolled back
                    } finally {
                        db.endTransaction();
                        if (cursor != null) {
                            cursor.close();
                        }
                        discussDb.openHelper.close();
                    }
                }
                msg.what = 452;
                BaseActivity.enqueueMessage(msg);
            } else {
                msg.what = 453;
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    private void handleNotifyMessage(Packet packet) {
        // Flow 4 is the reply to a meeting invitation: "S" posts fields 1 to 3 as a list, with the
        // packet time in the bundle (1300), and "F" posts 1301. Flow 12 is an incoming invitation,
        // read up to field 7.
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                ArrayList messageList = new ArrayList<>();
                messageList.add(parts[1]);
                messageList.add(parts[2]);
                messageList.add(parts[3]);
                new StringBuilder().append(parts[1]).append(" ").append(parts[2]).append(" ").append(parts[3]);
                msg.obj = messageList;
                msg.what = 1300;
                Bundle bundle = new Bundle();
                bundle.putString("time", String.valueOf(packet.time));
                msg.setData(bundle);
                BaseActivity.enqueueMessage(msg);
            } else if (dataStr.startsWith("F")) {
                msg.what = 1301;
                BaseActivity.enqueueMessage(msg);
            }
        } else if (packet.flow == 12) {
            new StringBuilder().append(parts[0]).append(" ").append(parts[1]).append(" ").append(parts[2]).append(" ")
                    .append(parts[3]).append(" ").append(parts[4]).append(" ").append(parts[5]).append(" ").append(parts[6]);
            try {
                // The stored record is looked up by the current user and field 3 of the
                // invitation; a new record is built from fields 0 to 7 and the packet time.
                CallRecord entity = callManager.findRecord(currentUser.getId(), parts[3]);
                if (entity == null) {
                    CallRecord record = new CallRecord(currentUser.getId(), parts[0], parts[1], parts[2], parts[3],
                            parts[4], parts[5], parts[6], "0", String.valueOf(packet.time),
                            "0", "0", parts[7], "0");
                    callManager.insertRecord(record);
                } else {
                    // The stored record is updated only when the packet is newer. For example,
                    // stored time "100" and num "2" with packet time 150 become time "150",
                    // state "0" and num "3". An equal or older time leaves the record
                    // untouched.
                    if (packet.time > Integer.valueOf(entity.time).intValue()) {
                        entity.time = String.valueOf(packet.time);
                        entity.state = "0";
                        entity.num = String.valueOf(Integer.valueOf(entity.num).intValue() + 1);
                        callManager.updateRecord(entity);
                    }
                }
                // the conversation list's row of the meeting records, one more unread
                SessionInfo meeting = new SessionInfo("VideoMeeting", "视频会议");
                meeting.setKey("VideoMeeting");
                meeting.type = 30;
                meeting.time = String.valueOf(packet.time);
                // The conversation row for meetings gets the stored unread number plus one, and a
                // preview made of field 6 followed by the invitation text.
                messageStore.saveNearContact(meeting, currentUser.getId(), parts[6] + "邀请您加入视频会议",
                        messageStore.getNearMsgNo(currentUser.getId(), "VideoMeeting") + 1);
                msg.what = 1304;
                Message msg2;
                // The empty activity is started only while no meeting room is open. The flag
                // is set before starting it, so further notifications do not start it again.
                if (!bank.app.AppContext.isActive && !bank.app.AppContext.emptyActivityStarted) {
                    bank.app.AppContext.emptyActivityStarted = true;
                    Intent intent5 = new Intent(ConversationFragment.getInstance().getActivity(), EmptyActivityToSWA.class);
                    intent5.putExtra("message", dataStr);
                    ConversationFragment.getInstance().getActivity().startActivity(intent5);
                }
                // The 1304 message goes to the conversation screen, and a second, separate 1304
                // goes to BaseActivity, because one Message object can be queued only once.
                ConversationFragment.postMessage(msg);
                msg2 = Message.obtain();
                msg2.what = 1304;
                BaseActivity.enqueueMessage(msg2);
            } catch (Exception e) {
                // Any failure while storing the record or starting the screen is printed, and the
                // remaining messages of this notice are skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理服务端返回的会议房间成员列表
     */
    private static void handleConfRoom(Packet p) {
        String json = p.subField;
        String[] s = json.split("\t", -1);
        Message msg = Message.obtain();
        if (p.flow == 4) {
            if (json.startsWith("S")) {
                List<ParticipantInfo> infos = new ArrayList<ParticipantInfo>();
                // Members are id/value pairs starting at index 3, and the loop stops before the
                // last three fields. With 10 fields, i = 3 and 5 read the pairs (3,4) and (5,6),
                // and fields 7 to 9 are not members.
                for (int i = 3; i < s.length - 3; i += 2) {
                    ParticipantInfo info = new ParticipantInfo(s[i], s[i + 1]);
                    infos.add(info);
                }
                Bundle bundle = new Bundle();
                bundle.putString("roomId", s[1]);
                bundle.putString("managerId", s[2]);
                msg.setData(bundle);
                // The room id (field 1) and manager id (field 2) go in the bundle; the member list
                // is the message object.
                msg.obj = infos;
                msg.what = 1309;
                BaseActivity.enqueueMessage(msg);
            } else if (json.startsWith("F")) {
                msg.what = 1310;
                Bundle bundle = new Bundle();
                // A failure carries only the packet time, as an int under "time".
                bundle.putInt("time", p.time);
                msg.setData(bundle);
                BaseActivity.enqueueMessage(msg);
            }
        }
    }

    /**
     * 处理服务端通知的协作聊天开会事件
     */
    private void handleRoomEvent(Packet p) {
        String json = p.subField;
        String[] responseData = json.split("\t", -1);
        Message message = Message.obtain();

        // Flow 4 handles replies, flow 12 meeting notices and flow 8 operate requests. For flow 8
        // the bundle holds roomId and operate, plus oldId when the operate value is ALLOW.
        if (p.flow == 4) {
            if (json.startsWith("S")) {

                //创建房间反馈
                message.obj = responseData[1];
                // A STOP reply also carries the room id in field 2, which is put in the bundle
                // before the time is added.
                if (responseData[1].equals("STOP")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", responseData[2]);
                    message.setData(bundle);
                }
                message.what = 1302;

                // getData creates an empty bundle when none was set, so the time is added next to
                // any id stored above.
                Bundle bundle = message.getData();
                bundle.putInt("time", p.time);
                message.setData(bundle);
                BaseActivity.enqueueMessage(message);
            } else if (json.startsWith("F")) {//FAIL
                message.obj = responseData[1];
                message.what = 1303;
                BaseActivity.enqueueMessage(message);
            }

        } else if (p.flow == 12) {
            if (responseData[1].equals("END")) {//结束会议
                // END: the record found by the room id in field 0 is marked ended. State "0"
                // becomes "1", and its time and hasRead are reset.
                CallRecord record = callManager.findRecord(currentUser.getId(),
                        responseData[0]);
                if (record != null) {
                    if (record.state.equals("0")) {
                        record.state = "1";
                    } else if (record.state.equals("1")) {
                    }
                    record.time = String.valueOf(p.time);
                    record.hasRead = "0";
                    callManager.updateRecord(record);
                } else {
                    // With no stored record, a new one is created only when the notice has exactly
                    // six fields.
                    if (responseData.length == 6) {
                        p.subField.replaceAll("\t", "flag");
                        record = new CallRecord(currentUser.getId(), null, null, null,
                                responseData[0], null, responseData[2],
                                responseData[3], "1",
                                String.valueOf(p.time), "0",
                                "0", "0",
                                "0");
                        callManager.insertRecord(record);
                    }
                }
                message.obj = responseData[0];
                message.what = 1316;
                BaseActivity.enqueueMessage(message);

                //有通话就刷新
                ConversationFragment.postEmptyMessage(403);

            } else if (responseData[1].equals("TRANS")) {//会议主控转移
                // TRANS: field 2 names the new manager of the room in field 0.
                Bundle bundle = new Bundle();
                bundle.putString("roomId", responseData[0]);
                bundle.putString("newManagerId", responseData[2]);
                message.setData(bundle);
                message.what = 1312;
                BaseActivity.enqueueMessage(message);
            } else {
                // Any other notice lists members as pairs after the room id. For "R\ta\t1\tb\t2",
                // i = 1 and 3 give the pairs (a,1) and (b,2).
                List<ParticipantInfo> infos = new ArrayList<ParticipantInfo>();
                for (int i = 1; i < responseData.length - 1; i += 2) {
                    ParticipantInfo info = new ParticipantInfo(
                            responseData[i], responseData[i + 1]);
                    infos.add(info);
                }
                Bundle bundle = new Bundle();
                bundle.putString("roomId", responseData[0]);
                message.setData(bundle);
                message.obj = infos;
                message.what = 1311;

                BaseActivity.enqueueMessage(message);
            }
        } else if (p.flow == 8) {

            Bundle bundle = new Bundle();
            bundle.putString("roomId", responseData[0]);
            bundle.putString("operate", responseData[1]);
            // Only an ALLOW request carries field 2, stored as oldId.
            if (responseData[1].equals("ALLOW")) {
                bundle.putString("oldId", responseData[2]);
            }
            message.setData(bundle);
            message.what = 1315;
            BaseActivity.enqueueMessage(message);
        }
    }

    /**
     * 处理服务端通知的语音会议成员状态
     */
    private void handleCallState(Packet p) {
        String json = p.subField;
        String[] responseData = json.split("\t", -1);
        Message message = Message.obtain();

        if (p.flow == 4) {
            if (json.startsWith("S")) {
                // Field 2 picks the request kind: "0" maps success and failure to 1305 and 1306,
                // and "1" maps them to 1307 (carrying field 3) and 1308.
                if (responseData[2].equals("0")) {
                    message.what = 1305;
                } else if (responseData[2].equals("1")) {
                    message.obj = responseData[3];
                    message.what = 1307;
                }
                BaseActivity.enqueueMessage(message);
            } else if (json.startsWith("F")) {
                if (responseData[2].equals("0")) {
                    message.what = 1306;
                } else if (responseData[2].equals("1")) {
                    message.what = 1308;
                }
                BaseActivity.enqueueMessage(message);
            }
        } else if (p.flow == 8) {
            // Flow 8: the record of the packet's target (tid) for the room in field 0 is marked
            // ended and unread, and the list is refreshed. Only when tid is the current user is
            // 1313 posted too.
            CallRecord record = callManager.findRecord(p.tid, responseData[0]);
            if (record != null) {
                record.hasRead = "0";
                record.state = "1";
                record.time = String.valueOf(p.time);
                callManager.updateRecord(record);

                ConversationFragment.postEmptyMessage(403);
            }
            if (p.tid.equals(currentUser.getId())) {
                message.obj = responseData[0];
                message.what = 1313;
                BaseActivity.enqueueMessage(message);
            }
        } else if (p.flow == 12) {
            Bundle bundle = new Bundle();
            bundle.putString("roomId", responseData[0]);
            bundle.putString("operate", responseData[1]);
            // Field 2 holds '|'-separated ids. When the operate value is "1" and the first id is
            // the current user, that user's record for the room is marked ended before 1314 is
            // posted.
            String[] s = responseData[2].split("\\|");
            bundle.putStringArray("ids", s);
            message.setData(bundle);
            message.what = 1314;

            if (responseData[1].equals("1") && s[0].equals(currentUser.getId())) {
                CallRecord record = callManager.findRecord(s[0],
                        responseData[0]);
                if (record != null) {
                    record.hasRead = "0";
                    record.state = "1";
                    record.time = String.valueOf(p.time);
                    callManager.updateRecord(record);

                    ConversationFragment.postEmptyMessage(403);
                }
            }

            BaseActivity.enqueueMessage(message);
        }
    }

    /**
     * 处理服务器发回的通话记录
     */
    private void handleCallRecords(Packet p) {
        // num ties the parts of one multi-part reply together.
        int number = p.num;
        // A single packet (priority 0) is parsed at once and the method returns; otherwise the
        // part goes through eventQueue, which receiveMessages also uses for history batches.
        if (p.priority == 0) {

            String json = p.subField;
            String[] responseData = json.split("\t", -1);

            if (json.startsWith("S")) {

                // Field 1 is the record count.
                int size = Integer.valueOf(responseData[1]);
                int i = 1;
                ArrayList<CallRecord> list = new ArrayList<CallRecord>();
                while (i <= size) {
                    String[] singleData = responseData[2].split("\\|");
                    // Only entries whose text starts with CONF become call records; the session id
                    // after the last '_' becomes their time value.
                    if (responseData[2].startsWith("CONF")) {
                        String displayId = singleData[1].substring(singleData[1]
                                .lastIndexOf("_") + 1);
                        String managerId = "";
                        if (singleData.length == 10) {
                            managerId = singleData[9];
                        }
                        CallRecord record = new CallRecord(currentUser.getId(),
                                singleData[5], singleData[8], singleData[4],
                                singleData[1], singleData[6], managerId,
                                singleData[3], "0",
                                singleData[1].substring(singleData[1]
                                        .lastIndexOf("_") + 1),
                                "0", "0",
                                responseData[2], "0");

                        list.add(record);
                    }
                    i++;
                }
                ArrayList<CallRecord> records = list;

                for (CallRecord record : records) {
                    callManager.insertRecord(record);
                }
                // clearUrls empties the live-room URL store before any URL is added.
                liveRoomManager.clearUrls();
                while (i <= size) {
                    String[] singleData = responseData[3].split("\\|");
                    liveRoomManager.addUrl(singleData[2]);
                    i++;
                }

                // 1317 tells the conversation screen that the call records changed.
                ConversationFragment.postEmptyMessage(1317);
            } else if (json.startsWith("F")) {

            }
            return;
        }

        eventQueue.offer(p);
        if (eventQueue.hasPackets()) {
            while (!eventQueue.queue.isEmpty()) {
                Packet poll = eventQueue.queue.poll();
                // Only parts with this packet's num are parsed; other parts at the head are
                // discarded.
                if (poll != null && poll.num == number) {
                    String json = p.subField;
                    String[] responseData = json.split("\t", -1);

                    if (json.startsWith("S")) {

                        int size = Integer.valueOf(responseData[1]);
                        int i = 1;
                        ArrayList<CallRecord> list = new ArrayList<CallRecord>();
                        while (i <= size) {
                            String[] singleData = responseData[2].split("\\|");
                            if (responseData[2].startsWith("CONF")) {
                                String sessionKey = singleData[1].substring(singleData[1]
                                        .lastIndexOf("_") + 1);

                                String managerId = "";
                                if (singleData.length == 10) {
                                    managerId = singleData[9];
                                }
                                CallRecord record = new CallRecord(currentUser.getId(), singleData[5], singleData[8], singleData[4], singleData[1], singleData[6], managerId, singleData[3],
                                        "0",
                                        singleData[1].substring(singleData[1].lastIndexOf("_") + 1),
                                        "0", "0",
                                        responseData[2], "0");

                                list.add(record);
                            }
                            i++;
                        }
                        ArrayList<CallRecord> records = list;

                        for (CallRecord r : records) {
                            callManager.insertRecord(r);
                        }

                        ConversationFragment.postEmptyMessage(1317);
                        liveRoomManager.clearUrls();
                        while (i <= size) {
                            String[] singleData = responseData[3].split("\\|");
                            liveRoomManager.addUrl(singleData[2]);
                            i++;
                        }
                    } else if (json.startsWith("F")) {

                    }

                    return;
                } else {
                    eventQueue.discardHead();
                }
            }
        }
    }


    /**
     * 处理视频共享事件
     */
    private void handleVideoShare(Packet p) {
        // Flow 4 replies and flow 12 notices about shared videos.
        String json = p.subField;
        String[] responseData = json.split("\t", -1);
        Message message = Message.obtain();

        if (p.flow == 4) {//反馈
            if (json.startsWith("S")) {//S
                // "S\tC": a video was created; the group, URL and discussion id go in the bundle
                // (1319).
                if (responseData[1].equals("C")) {//创建视频
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", responseData[2]);
                    bundle.putString("videoUrl", responseData[3]);
                    bundle.putString("discussionId", responseData[4]);
                    message.setData(bundle);
                    message.what = 1319;
                    BaseActivity.enqueueMessage(message);
                } else if (responseData[1].equals("V")) {

                    // "S\tV" with field 3 "0" posts the group and the URL in field 4 (1322).
                    if (responseData[3].equals("0")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("groupId", responseData[2]);
                        bundle.putString("videoUrl", responseData[4]);
                        message.setData(bundle);
                        message.what = 1322;
                        BaseActivity.enqueueMessage(message);
                    } else if (responseData[3].equals("1")) {
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", responseData[1]);
                    // Three fields means "S", the group id and one more field, so no video data
                    // follows; otherwise the fields from index 3 on are the entries.
                    if (responseData.length == 3) {//无视频
                        bundle.putBoolean("hasData", false);
                    } else {
                        bundle.putBoolean("hasData", true);
                        ArrayList<String> values = new ArrayList<>();
                        for (int i = 3; i < responseData.length; i++) {
                            values.add(responseData[i]);
                        }
                        bundle.putStringArrayList("data", values);
                    }

                    message.setData(bundle);
                    message.what = 1325;
                    BaseActivity.enqueueMessage(message);
                }
            } else if (json.startsWith("F")) {//F
                // A failure posts field 1 as 1320.
                message.obj = responseData[1];
                message.what = 1320;
                BaseActivity.enqueueMessage(message);
            }
        } else if (p.flow == 12) {//通知
            // Flow 12: "C" adds the URL in field 2 to the live-room store and posts it (1321); "F"
            // removes it and posts field 1 with the URL and the packet num (1324).
            if (responseData[0].equals("C")) {
                liveRoomManager.addUrl(responseData[2]);

                //通知聊天界面刷新
                Message sub = Message.obtain();
                sub.obj = responseData[2];
                sub.what = 1321;
                BaseActivity.enqueueMessage(sub);
            } else if (responseData[0].equals("F")) {
                liveRoomManager.removeUrl(responseData[2]);

                Message sub = Message.obtain();
                sub.obj = responseData[1];
                Bundle bundle = new Bundle();
                bundle.putString("videoUrl", responseData[2]);
                bundle.putInt("randomNum", p.num);
                sub.setData(bundle);
                sub.what = 1324;
                BaseActivity.enqueueMessage(sub);

            }
        }
    }

    /**
     * 处理服务端发送过来的聊天消息
     */
    private void handleChatMessage(Packet packet) {
        String json = packet.subField;
        String[] responseData = json.split("\t", -1);
        Message message = Message.obtain();

        if (packet.flow == 4) {
            // Prefixes are tested in order. "S\tS" posts field 5 as an int in arg1 (2004), "S\tL"
            // is ignored, "S\tE" stores group details, and a failure posts 2007.
            if (json.startsWith("S\tS")) {
                message.what = 2004;
                message.arg1 = Integer.parseInt(responseData[5]);
                BaseActivity.enqueueMessage(message);
            } else if (!json.startsWith("S\tL")) {
                if (json.startsWith("S\tE")) {// 群信息
                    // In this reply the group fields sit one place later than in the flow 8 "E"
                    // notice: the id is field 5 here and field 4 there.
                    String id = responseData[5];
                    String name = responseData[6];
                    String field3 = responseData[8];
                    String field4 = responseData[9];
                    GroupInfo groupInfo = new GroupInfo(id, name, field3, String.valueOf(packet.time), field4);
                    // The session name is "G" plus the id, the same key buildSessionKey gives a
                    // group chat.
                    groupInfo.sessionName = "G" + id;
                    groupInfo.notice = responseData[10];
                    groupMap2.put(groupInfo.getId(), groupInfo);
                    groupDao2.saveGroup(groupInfo, currentUser.getId());
                    // After saving, the connection manager is asked through sendReverse with "0"
                    // for the group, when a manager exists.
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.sendReverse(groupInfo.getId(), "0");
                    }
                    message.what = 2005;
                    message.obj = groupInfo;
                    BaseActivity.enqueueMessage(message);
                } else if (json.startsWith("F")) {//F
                    message.what = 2007;
                    BaseActivity.enqueueMessage(message);
                }
            }
        } else if (packet.flow == 8) {//通知消息
            // Flow 8: an "L" notice posts the group in field 4 whose members changed (2006); an
            // "E" notice updates and saves the group without posting.
            if (json.startsWith("L")) {//某群成员变化
                message.what = 2006;
                message.obj = responseData[4];
                BaseActivity.enqueueMessage(message);//通知界面刷新
            } else if (json.startsWith("E")) {//群信息变化
                String id = responseData[4];
                String name = responseData[5];
                String field3 = responseData[7];
                String field4 = responseData[8];
                GroupInfo groupInfo = new GroupInfo(id, name, field3, String.valueOf(packet.time), field4);
                groupInfo.sessionName = "G" + id;
                groupInfo.notice = responseData[9];
                groupMap2.put(groupInfo.getId(), groupInfo);
                groupDao2.saveGroup(groupInfo, currentUser.getId());
                if (NetService.connectionManager != null) {
                    NetService.connectionManager.sendReverse(groupInfo.getId(), "0");
                }
            } else {//好友信息变化
                // Any other flow 8 notice is a contact change whose field 3 holds id|name|dept.
                message.obj = new GroupMember();

                String[] s2 = responseData[3].split("\\|", -1);

                GroupMember m = (GroupMember) message.obj;

                m.setId(s2[0]);
                m.setName(s2[1]);
                m.setDept(s2[2]);
                message.what = 2004;
                message.obj = m;
                BaseActivity.enqueueMessage(message);
            }
        }
    }

    /**
     * 处理服务端返回的撤回消息
     */
    private void handleUndo(Packet p) {
        String str = p.subField;
        String[] values = str.split("\t", -1);
        Message message = Message.obtain();
        // Flow 4 is the reply to the user's own recall; flow 12 is a recall by anyone in a
        // session.
        if (p.flow == 4) {
            if (str.startsWith("S")) {
                // Reply fields are "S", the session name, "UNDO" and the seq. The stored body of
                // that message is replaced, and so is the conversation preview when it is the
                // session's newest message.
                if (values[2].equals("UNDO")) {
                    int messageSeq = Integer.parseInt(values[3]);
                    String body = "你撤回了一条消息";
                    messageStore.updateMsgBodyBySeq(body, messageSeq, values[1], currentUser.getId());
                    int lastNearSeq = messageStore.getLastNearSeq(currentUser.getId(), values[1]);
                    // Only the newest message feeds the conversation row, so recalling an older
                    // one leaves the preview alone.
                    if (lastNearSeq == messageSeq) {
                        messageStore.updateNearGpMsg(currentUser.getId(), values[1], body, messageSeq);
                    }

                    Message msg = Message.obtain();
                    msg.what = 824;
                    Bundle data = new Bundle();
                    data.putString("sesName", values[1]);
                    data.putInt("seq", messageSeq);
                    msg.setData(data);
                    BaseActivity.enqueueMessage(msg);
                } else {
                    message.what = 2008;
                    // Any other reply kind posts field 2 as 2008.
                    message.obj = values[2];
                    BaseActivity.enqueueMessage(message);//通知界面，撤回失败
                }
            } else if (str.startsWith("F")) {
                message.what = 2009;
                BaseActivity.enqueueMessage(message);//通知界面，撤回失败
            }
        } else if (p.flow == 12) {
            // Field 0 is "UNDO", field 1 the session and field 2 the message seq.
            String sesName = values[1];
            int messageSeq = Integer.parseInt(values[2]);
            if (values[0].equals("UNDO")) {
                String body = "";
                // The text depends on whether the sender (oid) is the current user.
                if (p.oid.equals(currentUser.getId())) {
                    body = "你撤回了一条消息";
                } else {
                    body = "该消息已被撤回";
                }
                messageStore.updateMsgBodyBySeq(body, messageSeq, sesName, currentUser.getId());

                int lastNearSeq = messageStore.getLastNearSeq(currentUser.getId(), sesName);
                if (lastNearSeq == messageSeq) {
                    messageStore.updateNearGpMsg(currentUser.getId(), sesName, body, messageSeq);

                    // 403 with arg1 0 refreshes the conversation list, and it is sent only when
                    // the preview changed.
                    Message msg1 = Message.obtain();
                    msg1.what = 403;
                    msg1.arg1 = 0;
                    BaseActivity.enqueueMessage(msg1);
                }
                // 825 carries the session, the seq and the new text so an open chat can replace
                // the message.
                Message msg2 = Message.obtain();
                msg2.what = 825;
                Bundle data = new Bundle();
                data.putString("sesName", sesName);
                data.putInt("seq", messageSeq);
                data.putString("UNDOmsg", body);
                msg2.setData(data);
                BaseActivity.enqueueMessage(msg2);
            }
        }
    }

    /**
     * 处理邀请入群和群成员搜索的反馈
     */
    private static void handleInviteAndSearch(Packet packet) {
        String json = packet.subField;
        // Without a split limit, trailing empty fields are dropped.
        String[] responseData = json.split("\t");
        if (packet.flow == 4) {//反馈
            // Field 1 names the request: INVITE, SEARCHMEMBER or GPPM.
            if (responseData[1].equals("INVITE")) {//邀请
                Message message = Message.obtain();
                if (json.startsWith("S")) {
                    // A successful invite fills the shared current contact with the group's
                    // notice, id, name, description, head URL and type, and the connection manager
                    // is told about the group id.
                    SharedData.currentContact.notice = responseData[2];
                    SharedData.currentContact.setId(responseData[3]);
                    SharedData.currentContact.setName(responseData[4]);
                    SharedData.currentContact.sessionName = "G" + responseData[3];
                    SharedData.currentContact.setDesc(responseData[5]);
                    SharedData.currentContact.headUrl = responseData[6];
                    SharedData.currentContact.groupType = responseData[7];
                    message.obj = responseData[3];//服务器返回来的sessionKey是groupid
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.notifyGroup(responseData[3]);
                    }

                } else {
                    // A failed invite posts 566.
                    message.what = 566;
                    BaseActivity.enqueueMessage(message);
                }
            } else if (responseData[1].equals("SEARCHMEMBER")) {// 群成员搜索
                if (json.startsWith("S")) {
                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("groupId", responseData[2]);
                    List<GroupMember> infos = new ArrayList<>();
                    // Each field from index 3 is one '|' separated member record of nine parts. A
                    // fifth part of "Z" marks the member offline; the ninth is the role.
                    for (int i = 3; i <= responseData.length - 1; i++) {
                        String[] s = responseData[i].split("\\|");
                        GroupMember info = new GroupMember();
                        info.setId(s[0]);
                        info.account = s[1];
                        info.setName(s[2]);
                        info.setDept(s[3]);
                        info.setOnline(!"Z".equals(s[4]));
                        if (s[5] == null) {
                            info.mail = "";
                        } else {
                            info.mail = s[5];
                        }
                        if (s[6] == null) {
                            info.setTitle("");
                        } else {
                            info.setTitle(s[6]);
                        }
                        info.extra = s[7];
                        info.role = s[8];

                        infos.add(info);
                    }
                    // The member list goes into the bundle as a Serializable; the cast works
                    // because ArrayList implements Serializable.
                    data.putSerializable("infos", (Serializable) infos);
                    message.setData(data);
                    message.what = 567;

                    BaseActivity.enqueueMessage(message);
                } else if (json.startsWith("F")) {
                    Message message = Message.obtain();
                    message.what = 568;
                    BaseActivity.enqueueMessage(message);//通知界面，搜索失败
                }
            } else if (responseData[1].equals("GPPM")) {// 群资料和成员
                // GPPM replies are handed whole to handleGroupListRefresh.
                handleGroupListRefresh(packet);
            }
        }
    }

    //申请加入群返回的信息
    private void handleGroupAgp(Packet p) {
        // Acts only on an "S\tAGP" reply whose field 6 is "C". The group (id in field 2, name 3,
        // head 4, owner 5, description 7) is dispatched, and its conversation row is then created.
        String response = p.subField;
        String[] v = response.split("\t", -1);
        if (response.startsWith("S\tAGP") && v[6].equals("C")) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setId("G" + v[2]);
            try {
                // AppContext.CurrentUser is set by the login reply (code 21); a failure to save
                // the row is printed and the rest still runs.
                messageStore.saveNearContact(sessionInfo, AppContext.CurrentUser.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(v[2]);
            groupInfo.setName(v[3]);
            groupInfo.headUrl = v[4];
            groupInfo.owner = v[5];
            groupInfo.groupType = "C";
            groupInfo.notice = "";
            groupInfo.setDesc(v[7]);
            groupInfo.unreadCount = 0;
            groupInfo.visible = true;
            GroupMessage obj0 = new GroupMessage();
            obj0.group = groupInfo;
            obj0.userId = AppContext.CurrentUser.getId();
            obj0.type = 319;

            // The same GroupMessage is dispatched as 319, then given type 306 and dispatched
            // again.
            dispatcher.dispatch(obj0);

            obj0.type = 306;

            dispatcher.dispatch(obj0);

            GroupInfo info = new GroupInfo();
            //群聊的sessionKey为"G" + 群ID，可以通过G来区分单聊、群聊
            info.setSessionKey("G" + v[2]);
            info.setId("G" + v[2]);
            info.setName(v[3]);
            info.type = 27;
            info.headUrl = v[5];
            info.setDesc(v[7]);
            info.atCount = 0;
            info.atMax = 0;
            info.readSeq = 0;

            // The session is saved with at count, at max and read seq all 0 before the conversation
            // list is told to reload (2000).
            messageStore.saveRecentSession(info, currentUser.getId(), "", 0);

            Message msg = Message.obtain();
            msg.what = 2000;
            ConversationFragment.postMessage(msg);

        }
    }

    //根据会话类型生成sessionKey
    public static String buildSessionKey(byte sessionType, String sessionId, String contactId) {
        // Type 8 (one-to-one): when either id starts with "P", the key is "F2P_" with the other id
        // first. Otherwise it is "F2F_" with the smaller id first, so both ends of a chat get the
        // same key: ("u2","u1") and ("u1","u2") both give "F2F_u1_u2".
        String sessionKey = null;
        if (sessionType == 8) {//获取P2P的sessionKey
            if (contactId.substring(0, 1).equals("P")) {
                sessionKey = "F2P_" + sessionId + "_" + contactId;
            } else if (sessionId.substring(0, 1).equals("P")) {
                sessionKey = "F2P_" + contactId + "_" + sessionId;
            } else if (sessionId.compareTo(contactId) < 0) {
                sessionKey = "F2F_" + sessionId + "_" + contactId;
            } else {
                sessionKey = "F2F_" + contactId + "_" + sessionId;
            }
        } else if (sessionType == 12) {//群聊 sessionId前面加G
            // Type 12 (group): ids that start with D, Z or P are already full keys, and any other
            // id gets a "G" prefix, so "15" becomes "G15".
            if (!contactId.substring(0, 1).equals("D") &&
                    !contactId.substring(0, 1).equals("Z") &&
                    !contactId.substring(0, 1).equals("P")) {
                sessionKey = "G" + contactId;
            } else {
                sessionKey = contactId;
            }

        } else {//不支持其他sessionType
            // Any other type, including 4, yields null.
            sessionKey = null;
        }
        return sessionKey;
    }

	/**
	 * Called from run while state is 2. run is synchronized too, so the monitor stays held and
	 * wakeUp or shutdown called from another thread waits until this returns.
	 */
	private synchronized void receiveMessages() {
		try {
			// select blocks until a key is ready and never returns a negative count, so the loop
			// ends only through a return or an exception.
			while (selector.select() >= 0) {
				for (SelectionKey key : selector.selectedKeys()) {
					Packet packet = null;
					try {
						// The key is taken out of the selected set, so it comes back only when
						// more data is ready.
						selector.selectedKeys().remove(key);
						if (key.isReadable()) {
							SocketChannel sc = (SocketChannel) key.channel();
							// 4-byte length header
							ByteBuffer buffer = ByteBuffer.allocate(4);
							// A frame is a 4-byte length followed by that many bytes of text,
							// which SessionEncoder turns back into packet bytes.
							readFully(sc, 4, buffer);
							buffer.clear();
							byte[] b = buffer.array();
							// Lengths outside 1 to 1536 are not read further, so packet stays null
							// and the frame is skipped.
							int packetlen = (int) ByteUtils.bytesToLong(b);
							if (packetlen <= 1536 && packetlen > 0) {
								ByteBuffer byteBuffer = ByteBuffer
										.allocate(packetlen + 4);
								byteBuffer.clear();
								byteBuffer.put(b);
								readFully(sc, packetlen, byteBuffer);
								byteBuffer.clear();
								int len = byteBuffer.getInt();
								byte[] body = new byte[len];
								byteBuffer.get(body);
								// The body bytes are turned into text with the platform's default
								// charset.
								String tpl = new String(body);
								SessionEncoder sessionEncoder = new SessionEncoder();
								// A null decode result leaves packet null, and nothing more
								// happens for this frame.
								byte[] data = sessionEncoder.decode(tpl);
								if (data != null) {
									ByteBuffer bb = ByteBuffer.wrap(data);
									packet = PacketCodec.readPacket(bb);
								}
							}
						}
						if (packet != null) {
							if (packet.flow == 4) {
								// A single-part reply "F\tNot Login" starts ConnectCheckTask and
								// skips every later step for this packet, including the activity
								// stamp.
								if (packet.priority == 0) {
									String stringid[] = (packet.subField
											.split("\t", -1));
									if (stringid[0].equals("F")
											&& stringid[1].equals("Not Login")) {
										new ConnectCheckTask().execute(new String[0]);
										continue;
									}
								}
								// A code 106 reply "F\tFIN\tWRONG SEQ\tn" stores n as the sync
								// number and sends "SYNC\tn" back on code 106.
								if (packet.code == 106) {
									String stringid[] = (packet.subField
											.split("\t", -1));
									if ("F".equals(stringid[0])
											&& "FIN".equals(stringid[1])
											&& "WRONG SEQ".equals(stringid[2])) {
										int brokenpoint = Integer
												.parseInt(stringid[3]);
										settings.putInt("syncnumber",
												brokenpoint);

										Packet packet2 = new Packet(
												(byte) 0,
												(byte) 106,
												currentUser.getId(),
												"00001");
										packet2.setSubField("SYNC\t"
												+ settings.getInt(
														"syncnumber", 0));
										processPacket(new PacketWrapper(
												packet2));
									}
								}
							}
							// Every other decoded packet counts as activity for HeartbeatTask.
							this.lastActivityTime = SystemClock
									.elapsedRealtime();
							// Live notices (flow 8 or 12) set mode 1. A 106 notice asks for a SYNC
							// from the stored number; any other notice stores its num as the sync
							// number and, unless num is -1, acknowledges it with "FIN\tnum".
							if (packet.flow == 8 || packet.flow == 12) {
								mode = 1;
								if (packet.code == 106) {
									Packet packet2 = new Packet(
											(byte) 0,
											(byte) 106,
											currentUser.getId(), "00001");
									packet2.setSubField("SYNC\t"
											+ settings.getInt("syncnumber", 0));
									processPacket(new PacketWrapper(packet2));
								}
								else {
									int syncnumber = packet.num;
									try {
										// If the preferences write throws, the app-wide
										// preferences take over for this write and for every later
										// one.
										settings.putInt("syncnumber", syncnumber);
									} catch (Exception e) {
										AppContext.preferences.putInt("syncnumber", syncnumber);
										settings = AppContext.preferences;
									}
									if (-1 != packet.num) {
										Packet packet2 = new Packet(
												(byte) 0,
												(byte) 106,
												currentUser.getId(), "00001");
										packet2.setSubField("FIN\t"
												+ syncnumber);
										processPacket(new PacketWrapper(
												packet2));
									}
								}
							}
							// Flows 16 and 20 are history copies of 8 and 12; they are relabelled
							// so the handlers and buildSessionKey treat them like live ones.
							if (packet.getFlow() == 16
									|| packet.getFlow() == 20) {
								switch (packet.getFlow()) {
								case 16:
									packet.setFlow((byte) 8);
									break;
								case 20:
									packet.setFlow((byte) 12);
									break;
								default:
									break;
								}
								// Part of a multi-part history batch: mode 0. The lowest and
								// highest seq seen are kept per index bucket, where the bucket is
								// index / 10000; index 23456 uses startSeq2 and endSeq2.
								if (packet.priority != 0) {
									mode = 0;
									int seq3 = packet.getSeq();
									int miniseq = settings.getInt("endSeq"
											+ packet.getIndex() / 10000, 0);
									int maxiseq = settings.getInt("startSeq"
											+ packet.getIndex() / 10000,
											Integer.MAX_VALUE);
									// endSeq only grows and startSeq only shrinks; the defaults 0
									// and MAX_VALUE let the first packet set both.
									if (seq3 > miniseq) {
										settings.putInt("endSeq"
												+ packet.getIndex() / 10000,
												seq3);
									}
									if (seq3 < maxiseq) {
										settings.putInt("startSeq"
												+ packet.getIndex() / 10000,
												seq3);
									}
									// The part joins eventQueue, and the ranges are merged once
									// the whole batch has arrived.
									eventQueue.add(packet);
								} else {

									// A single history packet (mode 2) sets both bounds to its seq
									// and merges it into the stored received ranges at once.
									mode = 2;

									int seq = packet.getSeq();
									settings.putInt("endSeq" + packet.getIndex()
											/ 10000, seq);
									settings.putInt("startSeq" + packet.getIndex()
											/ 10000, seq);

									// The range lookups around seq, at seq - 1 and seq + 1, return
									// 0 when nothing matches, as the != 0 tests below rely on.
									int flag = chatDao2.findRangeByEnd(
											currentUser.getId(),
											ChatConnection.buildSessionKey(
													packet.getFlow(),
													packet.getOid(),
													packet.getTid()), seq - 1);
									int minflag = chatDao2.findRangeByStart(
											currentUser.getId(),
											ChatConnection.buildSessionKey(
													packet.getFlow(),
													packet.getOid(),
													packet.getTid()), seq + 1);
									// seq 1 opens a new stored range [1,1].
									if (seq == 1) {

										chatDao2.insertRange(
												currentUser.getId(),
												ChatConnection.buildSessionKey(
														packet.getFlow(),
														packet.getOid(),
														packet.getTid()), seq,
												seq);
									} else if (flag > seq) {
										int flag2 = chatDao2
												.getRangeEnd(currentUser.getId(),
														ChatConnection
																.buildSessionKey(
																		packet.getFlow(),
																		packet.getOid(),
																		packet.getTid()),
														flag);
										if (flag2 > seq) {
											chatDao2.updateRangeStart(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													seq, flag2);

										}

									} else {
										chatDao2.updateRangeEnd(currentUser.getId(),
												ChatConnection
														.buildSessionKey(
																packet.getFlow(),
																packet.getOid(),
																packet.getTid()),
												seq, flag);

										int minflag3 = chatDao2
												.findRangeByStart(currentUser.getId(),
														ChatConnection
																.buildSessionKey(
																		packet.getFlow(),
																		packet.getOid(),
																		packet.getTid()),
														seq + 1);
										// When a stored range starts at seq + 1, it is removed and
										// the end update is repeated with its bounds.
										if (minflag3 != 0) {
											int flag3 = chatDao2
													.findRangeByEnd(currentUser.getId(),
															ChatConnection
																	.buildSessionKey(
																			packet.getFlow(),
																			packet.getOid(),
																			packet.getTid()),
															minflag3);
											chatDao2.removeRange(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													minflag3, flag3);
											chatDao2.updateRangeEnd(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													flag3, seq);
										}
									}
									// The packet's num becomes the sync number and, unless it is
									// -1, is acknowledged with a trailing tab, as in "FIN\t57\t".
									settings.putInt("syncnumber", packet.getNum());
									if (-1 != packet.getNum()) {
										Packet packet2 = new Packet(
												(byte) 0,
												(byte) 106,
												currentUser.getId(), "00001");
										packet2.setSubField("FIN\t"
												+ packet.getNum() + "\t");
										processPacket(new PacketWrapper(
												packet2));
									}
								}

								// Once the batch is complete, mode 66 tells handlePacket to report
								// the gathered seq span (3000 or 3001) and clear the bounds. The
								// bounds are merged here into the stored ranges.
								if (eventQueue.isComplete()) {
									mode = 66;
									int miniseq2 = settings.getInt(
											"endSeq" + packet.getIndex()
													/ 10000, 0);
									int maxiseq2 = settings.getInt(
											"startSeq" + packet.getIndex()
													/ 10000, Integer.MAX_VALUE);
									int flag = chatDao2.findRangeByEnd(
											currentUser.getId(),
											ChatConnection.buildSessionKey(
													packet.getFlow(),
													packet.getOid(),
													packet.getTid()),
											maxiseq2 - 1);
									if (flag != 0) {
										chatDao2.updateRangeEnd(currentUser.getId(),
												ChatConnection
														.buildSessionKey(
																packet.getFlow(),
																packet.getOid(),
																packet.getTid()),
												miniseq2, flag);
										int minflag = chatDao2
												.findRangeByStart(currentUser.getId(),
														ChatConnection
																.buildSessionKey(
																		packet.getFlow(),
																		packet.getOid(),
																		packet.getTid()),
														miniseq2 + 1);
										if (minflag != 0) {
											int flag1 = chatDao2
													.findRangeByEnd(currentUser.getId(),
															ChatConnection
																	.buildSessionKey(
																			packet.getFlow(),
																			packet.getOid(),
																			packet.getTid()),
															minflag);
											chatDao2.removeRange(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													minflag, flag1);
											chatDao2.updateRangeEnd(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													flag1, miniseq2);
										}
									} else {
										int flag2 = chatDao2
												.findRangeByStart(currentUser.getId(),
														ChatConnection
																.buildSessionKey(
																		packet.getFlow(),
																		packet.getOid(),
																		packet.getTid()),
														miniseq2 + 1);
										if (flag2 != 0) {
											chatDao2.updateRangeStart(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													maxiseq2, flag2);
										} else {
											chatDao2.insertRange(currentUser.getId(),
													ChatConnection
															.buildSessionKey(
																	packet.getFlow(),
																	packet.getOid(),
																	packet.getTid()),
													maxiseq2, miniseq2);
										}
									}
									// The batch's sync number comes from eventQueue and, unless
									// the last packet's num is -1, is acknowledged. reset then
									// empties eventQueue for the next batch.
									settings.putInt("syncnumber",
											eventQueue.getSyncNumber());
									settings.getString("id", null);
									if (-1 != packet.getNum()) {
										Packet packet2 = new Packet(
												(byte) 0,
												(byte) 106,
												currentUser.getId(), "00001");
										packet2.setSubField("FIN\t"
												+ eventQueue.getSyncNumber() + "\t");
										processPacket(new PacketWrapper(
												packet2));
									}
									eventQueue.reset();
								}

							}
							// Dispatch by command code, after all the sync bookkeeping. Codes
							// without a case fall to default and are ignored.
							switch (packet.getCode()) {
							case -127:
								// code -127: no handler in the tree
								break;
							case -125:
								// code -125: no handler in the tree
								break;
							case -119: {
								String sub = packet.subField;
								Message message = new Message();
								if (packet.flow == 4) {
									if (sub.startsWith("S")) {
										// -119: "S" posts the trimmed text after "S\t" as 1100;
										// any other flow 4 reply posts field 1 as 1101.
										String result = sub.replace("S\t", "").trim();
										message.what = 1100;
										message.obj = result;
										BaseActivity.enqueueMessage(message);
										break;
									}
									message.what = 1101;
									message.obj = sub.split("\t", -1)[1];
									BaseActivity.enqueueMessage(message);
								}
								break;
							}
							case -118:
								// code -118: no handler in the tree
								break;
							case -117:
								// code -117: no handler in the tree
								break;
							case -116:
								// -116 and -103 run the share query without the flag, and -114
								// runs it with the flag, which is passed on to
								// dispatchShareResult.
								handleShareQuery(packet, false);
								break;
							case -115:
								// -115 and -112 list discussions and likes, told apart by the type
								// string.
								handleDissQuery(packet, "diss");
								break;
							case -114:
								handleShareQuery(packet, true);
								break;
							case -112:
								handleDissQuery(packet, "like");
								break;
							case -113: {
								// A share's reply: 998 published, 997 not.
								if (packet.flow == 4) {
									BaseActivity.sendMessage(packet.subField.startsWith("S") ? 998 : 997);
								}
								break;
							}
							case -111: {
								// -111: "S" posts 446; any other flow 4 reply posts field 1 as
								// 447.
								String sub = packet.subField;
								Message message = Message.obtain();
								if (packet.flow == 4) {
									if (sub.startsWith("S")) {
										message.what = 446;
										BaseActivity.enqueueMessage(message);
										break;
									}
									message.obj = sub.split("\t", -1)[1];
									message.what = 447;
									BaseActivity.enqueueMessage(message);
								}
								break;
							}
							case -110:
								// code -110: no handler in the tree
								break;
							case -105:
								// code -105: no handler in the tree
								break;
							case -104:
								// code -104: no handler in the tree
								break;
							case -103:
								handleShareQuery(packet, false);
								break;
							case -102:
								handleVideoShare(packet);
								break;
							case -101:
								handleNotifyMessage(packet);
								break;
							case -100:
								handleCallState(packet);
								break;
							case -99:
								handleConfRoom(packet);
								break;
							case -98:
								handleRoomEvent(packet);
								break;
							case -97:
								handleUserInfoUpdate(packet);
								break;
							case -96:
								handleChatMessage(packet);
								break;
							case -84:
								// code -84: no handler in the tree
								break;
							case -83:
								// code -83: no handler in the tree
								break;
							case -82:
								// code -82: no handler in the tree
								break;
							case -67:
								// code -67: no handler in the tree
								break;
							case -66:
								// code -66: no handler in the tree
								break;
							case -65:
								// code -65: no handler in the tree
								break;
							case 21: {
								// Login reply: "S\tid\trole\tcard\tphone\tinitFlag\tmail" fills
								// currentUser and marks it online and logged in.
								String str4 = packet.getSubFieldValue();
								if (str4.startsWith("S")) {
									String[] stringid = (str4
											.split("\t", -1));
									currentUser.setId(stringid[1]);
									currentUser.setRole(stringid[2]);
									currentUser.setCardNumber(stringid[3]);
									currentUser.setTelephone(stringid[4]);
									currentUser.setInitFlag(stringid[5]);
									currentUser.setMail(stringid[6]);
									currentUser.setOnline(true);
									currentUser.setLoggedIn(true);

									// timeOffset is server time minus device time in milliseconds,
									// and the packet time is in seconds. A server time of 1000 s
									// against a device clock of 999 500 ms gives 500.
									BaseActivity.timeOffset = Long
											.valueOf(packet.getTime()) * 1000L
											- new Date().getTime();
									SqliteUserStore
											.getInstance(appContext)
											.clearSelfId(currentUser.getId());
									// The id is saved in preferences; line-by-line settings writes
									// below store it again.
									Preferences
											.getInstance(appContext)
											.putString("id",
													currentUser.getId());
									String gpmaxtime = String.valueOf(groupDao2
											.getMaxTime(currentUser.getId()));
									String fremaxtime = chatDao
											.getMaxUpdateTime(currentUser.getId());
									// The department list is loaded after every successful login,
									// whatever the init flag.
									new LoadUsersTask.LoadDeptTask().execute(new String[0]);
									// stringid[5]: 0 = load if no local data, 1 = full reload, 2 = incremental
									if (Integer.parseInt(stringid[5]) == 0) {
										// With flag 0, only the history is loaded when groups and
										// recent conversations are already stored; otherwise
										// users, contacts and groups are fetched.
										if (groupDao2.hasData() && ChatDatabase
												.getInstance(appContext).loadNearContacts(
												currentUser.getId()).size() != 0) {
											new LoadHistoryTask()
													.execute(new String[0]);
										} else {
											new LoadUsersTask().execute(new String[0]);
											new LoadContactsTask().execute(new String[0]);
											new LoadGroupsTask().execute(new String[0]);
										}
									} else if (Integer.parseInt(stringid[5]) == 1) {
										new LoadUsersTask().execute(new String[0]);
										new LoadContactsTask().execute(new String[0]);
										new LoadGroupsTask().execute(new String[0]);
									} else if (Integer.parseInt(stringid[5]) == 2) {
										// Flag 2 fetches groups only when none are stored, then
										// users and history.
										if (!groupDao2.hasData()) {
											new LoadGroupsTask().execute(new String[0]);
										}
										new LoadUsersTask().execute(new String[0]);
										new LoadHistoryTask()
												.execute(new String[0]);
									}
									MemberEvent memberEvent = new MemberEvent();
									memberEvent.setMember(this.currentUser);
									memberEvent.setSelfId(this.currentUser.getId());
									memberEvent.setType(300);
									this.dispatcher.dispatchMemberEvent(memberEvent);

									Message message = Message.obtain();
									message.obj = this.currentUser;
									message.what = 300;
									// markConnected sets state 2, which send and run need. wakeUp
									// is called only if this thread is WAITING.
									markConnected();
									if (this.getState() == Thread.State.WAITING)
										wakeUp();
									GroupMember self2 = (GroupMember) message.obj;
									// AppContext.CurrentUser and currentUser end up as the same
									// object.
									AppContext.CurrentUser = self2;
									currentUser = self2;
									settings.putString("id",
											self2.getId());
									// After login, a code -97 request is sent through the
									// connection manager.
									if (NetService.connectionManager != null) {
										ServerRequests manager = NetService.connectionManager;
										Packet rightPacket = new Packet(
												(byte) 0,
												(byte) -97,
												manager.manager.currentUser
														.getId(),
												"00001");
										manager.sendPacket(new PacketWrapper(
												rightPacket));
									}
									break;
								}
								if (str4.startsWith("F")) {
									// A failed login marks the user offline and posts field 1 as
									// 301.
									currentUser.setOnline(false);
									currentUser.setLoggedIn(false);
									String strf[] = (str4.split(
											"\t", -1));
									Message message = Message.obtain();
									message.what = 301;
									message.obj = strf[1];
									BaseActivity.enqueueMessage(message);
								}
								break;
							}
							case 22:
								// code 22: no handler in the tree
								break;
							case 24: {
								Message message = Message.obtain();
								message.what = 302;
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 25:
								showSystemNotice(packet);
								break;
							case 26:
								handleFriendReply(packet);
								break;
							case 27: {
								// Code 27 is a friend removal: flow 8 when the other side (oid)
								// removed the user, flow 4 the reply to the user's own removal.
								String sub1 = packet.getSubFieldValue();
								Message message1 = Message.obtain();
								MemberEvent memberEvent1 = new MemberEvent();
								GroupMember member = new GroupMember();
								String oid = packet.getOid();
								String tid = packet.getTid();
								if (packet.getFlow() == 8) {
									// A notice is written only when the removed friend is still
									// stored locally. Its name goes into the system notice row,
									// whose unread count rises by one.
									if (this.chatDao.findFriend(
											this.currentUser.getId(), oid) != null) {
										GroupMember users = chatDao
												.findFriend(currentUser.getId(), oid);
										JoinNotice joinNotice = new JoinNotice();
										joinNotice.joinType = "newDel";
										if (users.getCardNumber() != null) {
											joinNotice.headUrl = users.headUrl;
										}
										joinNotice.name = users.getName();
										joinNotice.sourceType = "user";
										joinNotice.content = "已将您从好友中移除";
										this.messageDao.saveNotice(joinNotice, currentUser.getId());
										int i = messageStore.getUnreadCount(currentUser
												.getId(), "系统通知");
										messageStore.updateConversation(currentUser
														.getId(),
												"系统通知", users.getName() + "已将您从好友中移除", i + 1, ImageOptions.currentTime());
									}
									// The chat with that friend is erased locally: the cache
									// entry, the session row, the messages and the received seq
									// ranges, all keyed by the one-to-one key of oid and tid.
									this.accountCache.remove(oid);
									member.setId(oid);
									memberEvent1.setSelfId(this.currentUser.getId());
									memberEvent1.setMember(member);
									memberEvent1.setType(2);
									this.dispatcher.dispatchMemberEvent(memberEvent1);
									SessionInfo session = new SessionInfo();
									session.setId(oid);
									this.messageStore.deleteSession(session,
											this.currentUser.getId());
									this.messageStore
											.deleteMessages(currentUser.getId(),
													buildSessionKey(
															(byte) 8,
															oid, tid));
									this.chatDao2
											.deleteRanges(currentUser.getId(),
													buildSessionKey(
															(byte) 8,
															oid, tid));
									// 3002 goes to the conversation screen with the cache and the
									// removed id.
									message1.obj = this.accountCache;
									Bundle data = new Bundle();
									data.putString("oid", oid);
									message1.setData(data);
									message1.what = 3002;
									ConversationFragment
											.postMessage(message1);
									break;
								}
								if (packet.getFlow() == 4) {
									if (sub1.startsWith("S")) {
										message1.what = 310;
										this.accountCache.remove(oid);
										member.setId(oid);
										memberEvent1.setSelfId(this.currentUser.getId());
										memberEvent1.setMember(member);
										memberEvent1.setType(2);
										this.dispatcher.dispatchMemberEvent(memberEvent1);
										SessionInfo session = new SessionInfo();
										session.setId(oid);
										this.messageStore.deleteSession(session,
												this.currentUser.getId());
										this.messageStore
												.deleteMessages(currentUser.getId(),
														buildSessionKey(
																(byte) 8,
																oid, tid));
										this.chatDao2
												.deleteRanges(currentUser.getId(),
														buildSessionKey(
																(byte) 8,
																oid, tid));
										message1.obj = this.accountCache;
										BaseActivity.enqueueMessage(message1);
										break;
									}
									// A failed removal reply posts 311.
									BaseActivity.sendMessage(311);
								}
								break;
							}
							case 28: {
								// Group creation reply: "S\tid\tname\timpGroupId\tdesc\tgroupType"
								// posts a new GroupInfo of type 10 stamped with the packet time
								// (317); otherwise field 1 is posted as 318. An empty or null
								// subfield posts nothing.
								String subField = packet.getSubFieldValue();
								String time = String.valueOf(packet.getTime());
								if (subField != null && !"".equals(subField)) {
									Message message = Message.obtain();
									if (subField.startsWith("S")) {
										String[] s2 = (subField.split("\t", -1));
										GroupInfo newGroupInfo = new GroupInfo();
										newGroupInfo.setId(s2[1]);
										newGroupInfo.setName(s2[2]);
										newGroupInfo.impGroupId = s2[3];
										newGroupInfo.type = 10;
										newGroupInfo.setDescription(s2[4]);
										// the reply carries no notice: a new group has none
										newGroupInfo.notice = "";
										newGroupInfo.groupType = s2[5];
										newGroupInfo.setUpdateTime(time);
										message.what = 317;
										message.obj = newGroupInfo;
									} else {
										message.what = 318;
										message.obj = subField.split("\t", -1)[1];
									}
									BaseActivity.enqueueMessage(message);
								}
								break;
							}
							case 29:
								// Codes 31 and 64 below share one handler.
								handleGroupExit(packet);
								break;
							case 30:
								handleGroupNotice(packet);
								break;
							case 31:
							case 64:
								handleGroupMemberChange(packet);
								break;
							case 32:
								// code 32: no handler in the tree
								break;
							case 33:
								handleFriendList(packet);
								break;
							case 36:
								// code 36: no handler in the tree
								break;
							case 37:
								// a member list was requested before handling the pending packet
								if (memberListRequested) {
									// Field 3 of the LST_MEM reply is kept as currentTag before
									// the saved packet is replayed through handlePacket.
									String[] parts = packet.getSubFieldValue().split("\t");
									if (parts[1].equals("LST_MEM")) {
										currentTag = parts[3];
										memberListLoaded = true;
										memberListRequested = false;
										handlePacket(currentPacket);
									}
								}
								// A department's sub-departments and people (LST_DEPT, LST_MEM) or the
								// root departments ("S\tid|name...", the request for "0").
								if (packet.getSubFieldValue().startsWith("S\tLST_")) {
									handleDepartSubList(packet);
								} else {
									handleRootDepartList(packet);
								}
								break;
							case 39:
								// Codes 39 and 43 both go to handleMemberList.
								handleMemberList(packet);
								break;
							case 40:
								// code 40: no handler in the tree
								break;
							case 41:
								handleGroupMemberSync(packet);
								break;
							case 42:
								handleGroupsList(packet);
								break;
							case 43:
								handleMemberList(packet);
								break;
							case 45: {
								String sub = packet.subField;
								Message message = Message.obtain();
								// An "S" subfield posts 433; a null or any other subfield posts
								// 434.
								if (sub != null && sub.startsWith("S")) {
									message.what = 433;
								} else {
									message.what = 434;
								}
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 47:
								handleInviteAndSearch(packet);
								break;
							case 50: {
								// Code 50: the flow 4 reply posts the packet time as 408 or field
								// 1 as 409. A flow 12 notice "groupId\tname\tmemo\tdescription"
								// updates a stored group and its conversation name, then posts
								// 2013; groups not stored are left alone.
								String subField10 = packet
										.getSubFieldValue();
								if (subField10 != null) {
									if (packet.getFlow() == 4) {
										if (subField10.startsWith("S")) {
											Message message10 = Message.obtain();
											message10.what = 408;
											message10.obj = String.valueOf(packet
													.getTime());
											BaseActivity.enqueueMessage(message10);
											break;
										}
										if (subField10.startsWith("F")) {
											BaseActivity
													.sendTextMessage(
															409,
															subField10
																	.split("\t", -1)[1]);
										}
										break;
									}
									if (packet.getFlow() == 12) {
										String groupId = subField10.split("\t", -1)[0];
										String memo = subField10.split("\t", -1)[2];
										String name = subField10.split("\t", -1)[1];
										String description = subField10.split("\t", -1)[3];
										GroupInfo groupInfo = groupDao2.findGroup(
												currentUser.getId(), groupId);
										if (groupInfo != null) {
											groupInfo.setId(groupId);
											groupInfo.notice = memo;
											groupInfo.setName(name);
											groupInfo.setDescription(description);
											groupInfo.setUpdateTime(String.valueOf(packet.getTime()));
											groupDao2.saveGroup(groupInfo, currentUser.getId());
											messageStore.updateSessionName(currentUser.getId(),
													"G" + groupInfo.getId(), groupInfo.getName(),
													groupInfo.getDescription());
											Message message = Message.obtain();
											message.what = 2013;
											BaseActivity.enqueueMessage(message);
										}
									}
								}
								break;
							}
							case 51: {
								// Code 51: replies work as for code 50 with 406 and 407. A flow 12
								// "GPM" notice updates or removes a member, and a "ROLE" notice
								// updates a role.
								String subField13 = packet
										.getSubFieldValue();
								if (subField13 != null) {
									if (packet.getFlow() == 4) {
										if (subField13.startsWith("S")) {
											Message message = Message.obtain();
											message.what = 406;
											message.obj = String.valueOf(packet
													.getTime());
											BaseActivity.enqueueMessage(message);
											break;
										}
										if (subField13.startsWith("F")) {
											BaseActivity
													.sendTextMessage(
															407,
															subField13
																	.split("\t", -1)[1]);
										}
										break;
									}
									if (packet.getFlow() == 12) {
										if (subField13.startsWith("GPM")) {
											String[] s3 = subField13.split("\t",
													-1);
											// Fewer than seven fields means a removal with fields
											// 1 to 3; the full form reads the group (field 1) and
											// member (field 2), then role, card number, phone and
											// mail.
											if (s3.length < 7) {
												groupDao2.removeMember(s3[1], s3[2],
														s3[3]);
												break;
											}
											String oid = s3[1];
											String chatId = s3[2];
											GroupMember user = groupDao2
													.findMember(oid,
															currentUser.getId(),
															chatId);
											String role = s3[3];
											String cardnumber = s3[4];
											String telephone = s3[5];
											String mail = s3[6];
											if (user != null) {
												user.setRole(role);
												user.setTelephone(telephone);
												user.setCardNumber(cardnumber);
												user.setMail(mail);
												GroupInfo group = new GroupInfo(
														oid);
												GroupMessage groupMessage = new GroupMessage();
												groupMessage
														.setGroup(group);
												groupMessage.member = user;
												groupMessage
														.setSelfId(currentUser
																.getId());
												groupMessage
														.setType(406);
												// The member update is dispatched as 406, and a
												// group version bump stamped with the packet time as
												// 332.
												this.dispatcher
														.dispatchGroupMessage(groupMessage);
												GroupMessage groupMessage2 = new GroupMessage();
												group.setUpdateTime(String
														.valueOf(packet
																.getTime()));
												groupMessage2
														.setGroup(group);
												groupMessage2
														.setSelfId(currentUser
																.getId());
												groupMessage2
														.setType(332);
												this.dispatcher
														.dispatchGroupMessage(groupMessage2);
											}
											// 406 is sent even when the member is not stored
											// locally.
											BaseActivity
													.sendMessage(406);
											break;
										}
										if (subField13.startsWith("ROLE")) {
											String[] s3 = subField13.split(
													"\t", -1);
											groupDao2.updateRole(s3[1], s3[2],
													s3[3]);
										}
									}
								}
								break;
							}
							case 54: {
								// Marked read: "S\ttype\tid" posts 826 with TYPE and ID, "F\treason" 827.
								String[] fields = packet.subField.split("\t", -1);
								Message message = Message.obtain();
								if (packet.flow == 4 && fields[0].equals("S")) {
									message.what = 826;
									// getData creates the bundle on first use, so both strings
									// land in the message's own bundle.
									message.getData().putString("TYPE", fields[1]);
									message.getData().putString("ID", fields[2]);
								} else {
									message.what = 827;
									message.obj = fields[1];
								}
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 55:
								handleGroupJoinNotice(packet);
								break;
							case 60:
								// code 60: no handler in the tree
								break;
							case 70: {
								// Code 70: a flow 4 "S" posts 911, and a flow 12 notice gives a
								// contact's presence. Flow 8 clears running, so run ends once
								// receiveMessages returns, and posts 502.
								String str5 = packet.getSubFieldValue();
								Message msg = Message.obtain();
								if (packet.getFlow() == 4) {
									if (str5.startsWith("S")) {
										msg.what = 911;
										BaseActivity.enqueueMessage(msg);
									}
									break;
								}
								if (packet.getFlow() == 12) {
									String gotofflineOid = packet.getOid();
									String status;
									// A null status counts as "Z". A status containing Z or Y
									// marks a cached contact offline (308) and anything else
									// online (309), so "A" gives 309 and "Z" gives 308. Contacts
									// not in the cache post nothing.
									if (str5 == null) {
										status = "Z";
									} else {
										status = str5.trim();
									}
									(currentAccount2 = new GroupMember()).setId(gotofflineOid);
									if (accountCache.get(gotofflineOid) != null) {
										if (!status.contains("Z")
												&& !status.contains("Y")) {
											this.accountCache.get(gotofflineOid)
													.setOnline(true);
											this.accountCache.get(gotofflineOid)
													.setStatus(status);
											msg.what = 309;
										} else {
											this.accountCache.get(gotofflineOid)
													.setOnline(false);
											this.accountCache.get(gotofflineOid)
													.setStatus(status);
											msg.what = 308;
										}
										msg.obj = this.accountCache;
										BaseActivity.enqueueMessage(msg);
									}
									break;
								}
								if (packet.getFlow() == 8) {
									this.running = false;
									BaseActivity.sendMessage(502);
								}
								break;
							}
							case 76: {
								// An "S" subfield posts 415; any other, null included, posts 416.
								String sub15 = packet.getSubFieldValue();
								Message msg23 = Message.obtain();
								if (sub15 != null && sub15.startsWith("S")) {
									msg23.what = 415;
								} else {
									msg23.what = 416;
								}
								BaseActivity.enqueueMessage(msg23);
								break;
							}
							case 77:
								// code 77: no handler in the tree
								break;
							case 90:
								// Code 90 starts the idle monitor once per instance; later code 90
								// packets find heartbeatTask set and do nothing.
								if (heartbeatTask == null) {
									heartbeatTask = new HeartbeatTask();
									new Thread(heartbeatTask).start();
								}
								break;
							case 100:
								// Code 100 is a chat message, or the server's reply to one the
								// user sent.
								handlePacket(packet);
								break;
							case 102:
								// code 102: no handler in the tree
								break;
							case 103: {
								// Code 103: field 1 names a record to delete for this user; a
								// failure is printed.
								String sub = packet.getSubFieldValue().trim();
								String recordId = sub.split("\t", -1)[1];
								try {
									messageStore.deleteRecord(recordId, currentUser.getId());
									break;
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
							}
							case 104: {
								// Code 104 sets the notice flag and posts the whole subfield as
								// 578.
								AppContext.noticeReceived = true;
								Message message = Message.obtain();
								message.obj = packet.getSubFieldValue();
								message.what = 578;
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 105: {
								String str13 = packet.getSubFieldValue();
								Message msg13 = Message.obtain();
								// Code 105: a subfield ending in "\tS\t\t" counts as success
								// (425); anything else, null included, posts 426. Both carry the
								// text.
								if ((str13 != null) && (str13.endsWith("\tS\t\t"))) {
									msg13.what = 425;
									msg13.obj = str13;
									BaseActivity.enqueueMessage(msg13);
									break;
								}
								msg13.what = 426;
								msg13.obj = str13;
								BaseActivity.enqueueMessage(msg13);
								break;
							}
							case 107:
								handleUndo(packet);
								break;
							case 110:
								// code 110: no handler in the tree
								break;
							case 117:
								handleGroupResponse(packet);
								break;
							case 118:
								handleSearchResult(packet);
								break;
							case 125: {
								// Code 125: on flow 0, the sender id is posted (906) unless
								// callStatus is 2; a flow 4 reply posts the packet itself (907).
								byte flow = packet.flow;
								Message msg21 = Message.obtain();
								if (flow == 0) {
									if (currentUser.callStatus != 2) {
										msg21.what = 906;
										msg21.obj = packet.oid;
										BaseActivity.enqueueMessage(msg21);
									}
									break;
								}
								if (flow == 4) {
									msg21.what = 907;
									msg21.obj = packet;
									BaseActivity.enqueueMessage(msg21);
								}
								break;
							}
							default:
								break;
							}

						}

					} catch (IOException exp) {
						// An I/O failure drops this key and its channel, closes the connection and
						// leaves receiveMessages; run then waits, since state is back to 1.
						exp.printStackTrace();
						if (selector != null)
							selector.selectedKeys().remove(key);
						if (key != null) {
							key.cancel();
							key.channel().close();
						}
						closeConnection();
						return;
					} catch (ArrayIndexOutOfBoundsException e) {
						// A packet with a missing field posts 901, and the loop carries on with
						// the next key.
						e.printStackTrace();
						BaseActivity.sendTextMessage(901, "服务器返回信息错误");
					}
					selector.selectedKeys().remove(key);
				}
			}
			BaseActivity.sendTextMessage(306, "服务器返回信息错误");
		} catch (Exception e) {
			// Any other exception, such as a number parse failure or a closed selector, marks
			// everyone offline and closes the connection.
			e.printStackTrace();
			handleOffline("");
			closeConnection();
		}
	}

	    /**
	     * Code 25: a flow 8 friend request, or the flow 4 reply to the user's own request (313 on
	     * "S", otherwise 421).
	     */
	    private void showSystemNotice(Packet packet) {
	        String content = packet.subField.toString();
	        String oid = packet.oid;
	        String tid = packet.tid;
	        if(packet.flow == 8){
	            	// One shared system notice row collects all system notices; each notice raises
	            	// its unread number by one and replaces its preview.
	            	SessionInfo dialog = new GroupInfo();
	            	dialog.setId("Notic");
	            	dialog.setName("系统通知");
	            	dialog.type=2;
	                dialog.time=String.valueOf(packet.time);
	                dialog.setKey("系统通知");
	                dialog.setIcon("");	
	                int msgNo = messageStore.getNearMsgNo(currentUser.getId(),dialog.getSessionId());
	                messageStore.saveNearContact(dialog,currentUser.getId(),"系统通知",msgNo);
		     		dialog.time=ImageOptions.currentTime();
	    		 JoinNotice notice;
	             	notice = new JoinNotice();
	            	 // The first tab field is name|account|text. Fewer than three parts ends here,
	            	 // after the row was saved but before any notice is stored.
	            	 String[] stringContent= content.split("\t",-1);
	                  String[] pheads = stringContent[0].split("\\|",-1);
	                  if (pheads.length < 3) {
	                      return;
	                  }
	                  notice.groupId = oid;
	                 notice.tid = tid;
	                 notice.applicantId = oid;
	                 notice.joinType = "AF"; 
	                   notice.name = pheads[0];
	                  notice.account = pheads[1];
	                  notice.content = pheads[2];
	                  messageDao.saveJoinNotice(notice,currentUser.getId());
	
	            	// A failure while updating the preview is ignored, and the messages still go
	            	// out.
	            	try {
	           	 messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),pheads[0]+"想添加您为好友",msgNo+1,dialog.time);
	            	} catch (Exception e) {
					}
	            
	                 Message msg = Message.obtain();
	         		 // 500 with arg1 1, and 2000 to the conversation screen, follow each stored
	         		 // notice.
	         		 msg.what=500;
	         		 msg.arg1=1;
	         		 BaseActivity.enqueueMessage(msg);
	         		Message msgconversation = new Message();
	      			msgconversation.what = 2000;
	      			msgconversation.arg1 = 1;
	      			ConversationFragment.postMessage(msgconversation);
	        }else if(packet.flow == 4){
			    if(content!=null && content.startsWith("S")){
	        		BaseActivity.sendMessage(313);
	        	}else{
	        		BaseActivity.sendMessage(421);
	        	}
	        }
	    }
	    private synchronized void shutdown() {
	    	// Closes the connection and wakes a thread waiting in run; synchronized because notify
	    	// needs this instance's monitor.
	    	closeConnection();
	    	notify();
	    }

	    private void handleFriendReply(Packet packet) {
	    	 int msgNo=0 ;
	    	 String content = packet.subField;
	       	 Message gp_msg ;
	       	 String oid = packet.oid;
	       	 JoinNotice fj ;
	       	 String[] valueFields;
	         // Code 26: a flow 8 answer to the user's friend request ("S" or "F", then name and
	         // account), or the flow 4 reply to the user's own answer.
	         gp_msg = Message.obtain();
	         if(packet.flow == 8){
		    		SessionInfo dialog = new GroupInfo();
		            dialog.setId("Notic");
		            dialog.setName("系统通知");
		            dialog.type=2;
		            dialog.time=String.valueOf(packet.time);
		            dialog.setKey("系统通知");
		            dialog.setIcon("");
		            msgNo = messageStore.getNearMsgNo(currentUser.getId(),dialog.getSessionId());
		            messageStore.saveNearContact(dialog,currentUser.getId(),"系统通知",msgNo);
		     		 dialog.time=ImageOptions.currentTime();
	        	 if(content.startsWith("S")){
	        		 // The id goes into addedIds, and handleFriendList saves a returned contact
	        		 // whose id is listed there.
	        		 addedIds.add(oid);
	        			new AddFriendTask(oid).execute(new String[0]);
	        		fj = new JoinNotice();
	        		 valueFields = content.split("\t",-1);
	        		 // With fewer than three fields, handling ends here, after AddFriendTask has
	        		 // already started.
	        		 if (valueFields.length < 3) {
	        			 return;
	        		 }
	        		 fj.groupId = oid;
	        		 fj.applicantId = oid;
	        		 fj.joinType ="SSF";
	        		 fj.name = valueFields[1];
	        		 fj.account = valueFields[2];
	        		 messageDao.saveJoinNotice(fj,currentUser.getId());
	          			 
	        		 try {
	        			 messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),valueFields[1]+"同意添加您为好友",msgNo+1,dialog.time);
	        		 } catch (Exception e) {
	        			 
	        		 }
	        		
	        		 gp_msg.what = 314;
	        		 BaseActivity.enqueueMessage(gp_msg);
	        		 
	 	        }else{
	         		 fj = new JoinNotice();
	         		 valueFields = content.split("\t",-1);
	         		 if (valueFields.length < 3) {
	         			 return;
	         		 }
	         		 fj.groupId = oid;
	         		 fj.applicantId = oid;
	         		 fj.joinType ="FF";
	         		 fj.name = valueFields[1];
	         		 fj.account = valueFields[2];
	         		 messageDao.saveJoinNotice(fj,currentUser.getId());
	         		 
	    	    	    try { 
	    	    	    	messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),valueFields[1]+"拒绝添加您为好友",msgNo+1,dialog.time);
	    	    	    } catch (Exception e) {
	    	    	    }	         		 
	    	    	   
	         		   gp_msg.what = 315;
	         		 gp_msg.obj=packet.oid;
	         		 BaseActivity.enqueueMessage(gp_msg);
	         	 }
	        	
	    		 
	    		 // Either outcome then posts 500 (arg1 1), 2000 to the conversation screen and
	    		 // 1999.
	    		 gp_msg =Message.obtain();
					gp_msg.what=500;
					gp_msg.arg1=1;
					
					   BaseActivity.enqueueMessage(gp_msg);
					   
					   Message gp_msg2 = new Message();
							gp_msg2.what = 2000;
							gp_msg2.arg1 = 1;
	            	 
							ConversationFragment.postMessage(gp_msg2);
				  gp_msg2 =Message.obtain();
				  gp_msg2.what=1999;
				  BaseActivity.enqueueMessage(gp_msg2);
	         }else if(packet.flow == 4 && content.startsWith("S")){
			        	 // On a successful flow 4 reply, the friend is fetched only while
			        	 // agreeFlag is set; 316 is posted with the id either way.
			        	 if(Gp_AgreeApplysActivity.agreeFlag){
					        	addedIds.add(oid);
					        	AddFriendTask addFriendTask = new AddFriendTask(oid);
					        	addFriendTask.execute(new String[0]);
				        	 }
			        	
				            gp_msg.what=316;
				            gp_msg.obj=oid;
				            BaseActivity.enqueueMessage(gp_msg);
			}
	    }

	    private void closeConnection() {
	        // state 1 makes run wait and send refuse; the user is marked offline before the
	        // sockets are closed.
	        state = 1;
	        
	        if (currentUser != null) {
	            currentUser.setOnline(false);
	        }
	        
	        try {
	            // Clearing channel and selector means a second call skips closing them.
	            if (channel != null) {
	                channel.socket().close();
	                channel.close();
	                channel = null;
	                 
	            }
	            if (selector != null) {
	                selector.close();
	                 
	                selector = null;
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	        
	        if (currentUser != null)  {
	             
	            // Reported whether or not the login went through, so a connection lost before the
	            // login reply is reconnected too.
	            NetService.markDisconnected();
	        }
	    }
	    
	    private void handleGroupExit(Packet packet) {
	    	GroupInfo group2;
	    	GroupMessage msg ;
	    	 Message gp_msg;
	    	 String delName;
	         String content= packet.subField;
	         // Code 29: a flow 4 reply to leaving a group, or a flow 12 notice that the group in
	         // field 0 was dissolved.
	         if(packet.flow == 4){
	               if(content!=null && !"".equals(content)){
	            	   gp_msg = Message.obtain();
	            	   if(content.startsWith("S")){
		            	 msg = new GroupMessage();
	            	 // The group is taken from the static currentGroupId, not from the reply.
	            	 group2 = new GroupInfo(currentGroupId);
	            	 msg.group = group2;
	            	 msg.userId = currentUser.getId();
	            	 msg.type = 321;
	            	 dispatcher.enqueue(msg);
	            	 // The session row is saved, then its history and session rows are removed,
	            	 // and the group is dropped from the connection manager's map.
	            	 messageStore.saveNearSession(new SessionInfo("G"+group2.getId(),group2.getName()),currentUser.getId());
	         		 messageStore.deleteHistoryByUin(currentUser.getId(),"G"+group2.getId());
	         		 Chatdao2.deleteNearBySession(currentUser.getId(),"G"+group2.getId());
	         		if(NetService.connectionManager!=null)
	         		 NetService.connectionManager.manager.groupMap2.remove(currentGroupId);
	         		 
	         		 gp_msg.what = 319;
	            	   }else{
	                      String[] fields = content.split("\t",-1);
	                      // A failure with fewer than two fields posts nothing.
	                      if (fields.length < 2) {
	                          return;
	                      }
	                      gp_msg.what = 320;
	                      gp_msg.obj = fields[1];
	            	   }
		           BaseActivity.enqueueMessage(gp_msg);
	               }
	           }else if(packet.flow == 12 && content!=null && !"".equals(content)){
              gp_msg = Message.obtain();
				gp_msg.what=321;
				gp_msg.obj=content.split("\t",-1)[0];
				// The name is read before the removal is dispatched, so the notice can still show
				// it.
				delName = groupDao2.getGroupName(currentUser.getId(),content.split("\t",-1)[0]);
				msg = new GroupMessage();
            	 group2 = new GroupInfo(content.split("\t",-1)[0]);
            	 msg.group = group2;
            	 msg.userId = currentUser.getId();
            	 msg.type = 321;
            	 dispatcher.enqueue(msg);
            	 messageStore.saveNearSession(new SessionInfo("G"+group2.getId(),group2.getName()),currentUser.getId());
         		 messageStore.deleteHistoryByUin(currentUser.getId(),"G"+group2.getId());
         		 Chatdao2.deleteNearBySession(currentUser.getId(),"G"+group2.getId());
         		if(NetService.connectionManager!=null)
         		 NetService.connectionManager.manager.groupMap2.remove(group2.getId());	
				
				BaseActivity.enqueueMessage(gp_msg);
				try {
					// An empty name skips the notice. Any failure in the notice block is ignored,
					// so 2017 and 2000 still go out.
					if(!delName.equals("")){
		        		 SessionInfo dialog = new GroupInfo();
	     			    dialog.setId("Notic");
	     			    dialog.setName("系统通知");
	     			    dialog.type=2;
	     			    dialog.time=String.valueOf(packet.time);
	     			    dialog.setKey("系统通知");
	     			    dialog.setIcon("");
	     		        // Here the row is saved with count 0 first and the count read afterwards.
	     		        messageStore.saveNearContact(dialog,currentUser.getId(),"系统通知",0);
			            int msgNo = messageStore.getNearMsgNo(currentUser.getId(),dialog.getSessionId());
				     	dialog.time=ImageOptions.currentTime();
		        		
						JoinNotice notice = new JoinNotice();
		         		 notice.groupId = content.split("\t",-1)[0];
						 notice.joinType = "del";
						 notice.name = delName;
						 notice.content = "群主解散了群聊："+delName;
						 messageDao.saveJoinNotice(notice,currentUser.getId());
							 messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),"群主已解散群聊： "+delName,msgNo+1,dialog.time);
		         		 gp_msg =Message.obtain();
		 				gp_msg.what=500;
		 				gp_msg.arg1=1;
		 				
		 				   BaseActivity.enqueueMessage(gp_msg);
		        		 }
				} catch (Exception e) {
					
				}
		         
				 gp_msg = Message.obtain();
					gp_msg.what=2017;
			     gp_msg.obj="G"+group2.getId();
			     BaseActivity.enqueueMessage(gp_msg);
	            	 gp_msg = Message.obtain();
		     			gp_msg.what = 2000;
		     			gp_msg.arg1 = 1;
		     			ConversationFragment.postMessage(gp_msg);
	           }
	    }
	 

	    private void handleGroupNotice(Packet packet) {
	    	 String content = packet.subField;
	    	 // Code 30. Flow 4: an "S" with more than four fields is a created group, and a
	    	 // shorter one an invite reply. Flow 12 lists member ids. Flow 8 is a notice picked by
	    	 // field 2 (IR, R or other).
	    	 String[] lstrSub = content.split("\t",-1);
	    	Message gp_msg;
        	 GroupInfo gp;
        	 String groupName;
             JoinNotice notice;
    	    	 if(packet.flow==4){
    	    		 if(content.startsWith("S\t")){
    	    			 if(lstrSub.length>4){
    	    			 	// Five or six fields return without effect; seven or more give the id,
    	    			 	// name, fields 4 and 5, and the name in field 6.
    	    			 	if(lstrSub.length < 7){
    	    			 		return;
    	    			 	}
    	    			 	gp = new GroupInfo(lstrSub[1], lstrSub[2], lstrSub[4], String.valueOf(packet.time), lstrSub[5]);
    	    			 	groupName = lstrSub[6];
    	    			 	gp.prefix="G"+lstrSub[1];
    	    			 	gp.extra=groupName;
    	    			 	// the reply carries no type or notice: a group users make is "G" and a new one has none
    	    			 	gp.groupType = "G";
    	    			 	gp.notice = "";
    			            groupMap2.put(gp.getId(), gp);
    			            groupDao2.saveGroup(gp, currentUser.getId());
    			          
    			             gp_msg = Message.obtain();
    			            gp_msg.what = 2002;
	    					gp_msg.obj = gp;
    			             BaseActivity.enqueueMessage(gp_msg);
    	    			 }else{
		    				 // A stored version other than "0" requests the members through
		    				 // sendReverse when some are stored, and sends the version through
		    				 // sendRename when it differs from the group's. Version "0" sends "0".
		    				 String clientVerison= groupDao2.getGroupVersion(lstrSub[1],currentUser.getId());
    	    				if(!"0".equals(clientVerison)){
    	    					List<GroupMember> members= groupDao2.getGroupMembers(lstrSub[1],currentUser.getId());
    	    					GroupInfo g = groupDao2.getGroup(currentUser.getId(), lstrSub[1]);
    	    					if(members.size() >0 && NetService.connectionManager!=null){
    	    							 NetService.connectionManager.sendReverse(lstrSub[1],"G");
    	    					}
				    			if(!g.version.equals(clientVerison) && NetService.connectionManager!=null){
					    				NetService.connectionManager.sendRename(lstrSub[1], clientVerison);
				    			}
		    				 }else{
					    			if(NetService.connectionManager!=null)
			    				 NetService.connectionManager.sendRename(lstrSub[1], "0");
				    			}

    	        			  notice = messageDao.findJoinNotice(lstrSub[1], currentUser.getId());
    	        			 
   	        	            // A pending invite (sysmsgtype "IN") with a stored join notice turns
   	        	            // that notice into a local group and starts GroupFetchTask. sysmsgtype
   	        	            // is then cleared either way.
   	        	            if ("IN".equals(settings.getString("sysmsgtype","")) && notice!=null) {
   	        					gp = new GroupInfo();
   	        					gp.setId(notice.groupId);
   	        					gp.inviteNumber = notice.account;
   	        					gp.setName(notice.name);
   	        					gp.detail=notice.detail;
   	        					gp.owner=notice.note;
   	        					gp.version=""+packet.time;
   	        					gp.extra = notice.remark;	 
   	         		            groupDao2.saveGroup(gp, currentUser.getId());
   	         		         if(NetService.connectionManager!=null)
   	         		          NetService.connectionManager.manager.groupMap2.put(gp.getId(), gp);
   	        		        String sessionId = "G"+notice.groupId;
   	        		        
						     	messageStore.hasNearContact(currentUser.getId(),sessionId);
  						         new GroupFetchTask(notice.groupId).execute(new String[0]);
   	        	            }
   	        	            settings.putString("sysmsgtype", "");
    	    			 gp_msg = Message.obtain();
          	            gp_msg.what = 2001;
    					gp_msg.obj = lstrSub[1];
    			         BaseActivity.enqueueMessage(gp_msg);
    	    		 }
    	    		 
                
    	    		 }else if(content.startsWith("F\t")){
    	             gp_msg = Message.obtain();
    	             gp_msg.what = 326;
    	             gp_msg.obj = lstrSub[1];
    	             BaseActivity.enqueueMessage(gp_msg);
    	    	 }
    	    	 }else if(packet.flow==12){


			          if (lstrSub.length < 2) {
			              return;
			          }
			          // Field 1 holds '|'-separated member ids. For the current user, a stored
			          // group gets the version checks above, and an unknown one is kept in
			          // pendingGroupIds while groups newer than the local max seq are requested on
			          // code 41.
			          String[] array = lstrSub[1].split("\\|",-1);
			  		 for (int i = 0; i < array.length; i++) {
							if(array[i].equals(currentUser.getId())){
								
								 gp = groupDao2.getGroup(currentUser.getId(),lstrSub[0]);
								 if(gp!=null){
									 
			    					 String clientVerison= groupDao2.getGroupVersion(lstrSub[0],currentUser.getId());
					    				if(!"0".equals(clientVerison)){
					    					if(groupDao2.getGroupMembers(lstrSub[0],currentUser.getId()).size()> 0 && NetService.connectionManager!=null){
					    							 NetService.connectionManager.sendReverse(lstrSub[0],"G");
					    					}
					    					
					    					if(!gp.version.equals(clientVerison) && NetService.connectionManager!=null){
								    				NetService.connectionManager.sendRename(lstrSub[0], clientVerison);
					    					}
			    				
					    			 }else{
						    			if(NetService.connectionManager!=null)
				    				 NetService.connectionManager.sendRename(lstrSub[0], "0");
					    			}
							 }else{
								pendingGroupIds.add(lstrSub[0]);
								 long maxSeq = groupDao2.getMaxSeq(currentUser.getId());
					             if(NetService.connectionManager!=null){
					            	 // ask the server for groups newer than the local sequence
					            	 ServerRequests connection = NetService.connectionManager;
					            	 String seq = String.valueOf(maxSeq);
					            	 Packet request = new Packet((byte) 0, (byte) 41, connection.manager.currentUser.getId(), "00001");
					            	 request.setSubField(seq);
					            	 connection.sendPacket(new PacketWrapper(request));
					             }
							 }
							}else if(groupDao2.getGroup(currentUser.getId(),lstrSub[0])!=null){
									String clientVerison= groupDao2.getGroupVersion(lstrSub[0],currentUser.getId());
									if(!"0".equals(clientVerison) && NetService.connectionManager!=null){
					    				NetService.connectionManager.sendRename(lstrSub[0], clientVerison);
									}else{
							    		if(NetService.connectionManager!=null)
					    						NetService.connectionManager.sendRename(lstrSub[0], "0");
									}
							}
						}
    	    	       	    	 }else if(packet.flow==8){
    	    	       	    		 SessionInfo dialog ;
    	    						try {
    	    							dialog = new GroupInfo();
    	    							dialog.setId("Notic");
    	    							dialog.setName("系统通知");
    	    							dialog.type=2;
    	    							dialog.time=String.valueOf(packet.time);
    	    							dialog.setKey("系统通知");
    	    							dialog.setIcon("");
    	    					        int msgNo = messageStore.getNearMsgNo(currentUser.getId(),dialog.getSessionId());
    	    					        messageStore.saveNearContact(dialog,currentUser.getId(),"系统通知",msgNo);
    	    						     dialog.time=ImageOptions.currentTime();
    	    				            
    	    						     // IR: a member (field 1) declined an invite. R: an admin
    	    						     // rejected the user's application. Anything else is an
    	    						     // invitation, with inviter, group name, account and
    	    						     // remarks in fields 3 to 8.
    	    						     if("IR".equals(lstrSub[2])){
    	    						    	 GroupMember mem;
    	    						    	GroupInfo gp2;
    	    						    	
    	    						    	mem = groupDao2.getGroupMember(lstrSub[0], currentUser.getId(), lstrSub[1]);
    	    						    	gp2= groupDao2.getGroup(currentUser.getId(),lstrSub[0]);
    	    						    		notice = new JoinNotice();
    							            	 notice.groupId = lstrSub[0];
    							            	 notice.tid = lstrSub[1];
    							            	 notice.joinType = lstrSub[2];
    							            	 notice.name = mem.getName();
    							            	 notice.account = mem.account;
    							            	notice.userName = gp2.getName();
    							            	notice.note = lstrSub[3];
    							            	messageDao.saveJoinNotice(notice,currentUser.getId());
    							 messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),mem.getName()+" 拒绝加入群聊 "+gp2.getName(),msgNo+1,dialog.time);
    	    						    	 
    	    						     } else if("R".equals(lstrSub[2])){
    	    						    	   notice = new JoinNotice();
    							            	 notice.groupId = lstrSub[0];
    							            	 notice.tid = lstrSub[1];
    							            	 notice.joinType = lstrSub[2];
    							            	 notice.name = lstrSub[4];
    							            	 notice.account = lstrSub[5];
    							            	notice.note = lstrSub[3];
    							            	  messageDao.saveJoinNotice(notice,currentUser.getId());
    						        			  messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(),"管理员拒绝了您的加群申请",msgNo+1,dialog.time);
    	    						     }  else {
    	    	    								notice = new JoinNotice();
    	    					            	 notice.groupId = lstrSub[0];
    	    					            	 notice.tid = lstrSub[1];
    	    					            	 notice.joinType = lstrSub[2];
    	    					            	 notice.userName = lstrSub[3];
    	    					            	 notice.name = lstrSub[4];
    	    					            	 notice.account = lstrSub[5];
    	    					            	notice.note = lstrSub[6];
    						            		 notice.detail=lstrSub[7];
    	    					            	notice.remark = lstrSub[8];
    	    					            	notice.applicantId = packet.oid;
    	    					            	gp=new GroupInfo();
    	    					            	gp.setId(lstrSub[0]);
    	    					            	gp.setName(lstrSub[4]);
 							            		gp.inviteNumber = lstrSub[5];
 							            		gp.owner=lstrSub[6];
 							            		gp.extra=lstrSub[8];
 						            	        gp.type=10;
 						            	        groupMap2.put(gp.getId(), gp);
    	    					            	messageDao.saveJoinNotice(notice,currentUser.getId());
		    						        			 messageStore.updateNearMsgNo(currentUser.getId(),dialog.getSessionId(), lstrSub[3]+" 邀请您加入群聊 " +lstrSub[4],msgNo+1,dialog.time);
		    						        			 
    	    						     }
    	    						} catch (Exception e) {
    	    							
    	    						}
    	    						
    	    				        gp_msg = Message.obtain();
    	    						gp_msg.what = 500;
    	    						gp_msg.arg1 = 1;
    	    						BaseActivity.enqueueMessage(gp_msg);
    	    						Message gp_msg2 = new Message();
    	    						gp_msg2.what = 2000;
    	    						gp_msg2.arg1 = 1;
    	    						ConversationFragment.postMessage(gp_msg2);
    	    				         gp_msg = Message.obtain();
    	    				            gp_msg.what = 1999;
    	    		         		 BaseActivity.enqueueMessage(gp_msg);
    	    	       	    	 }
	    }

	private static void handleGroupListRefresh(Packet packet) {

		// GPPM reply: "S\tGPPM\tgroupId\tcount", then one member per field. Members are appended
		// to SharedData.contacts, which is not cleared here, and 2010 is posted for any flow 4
		// reply.
		String strFlow = packet.subField;
		String[] chatCode = strFlow.split("\t");
		if (packet.flow == 4) {
			if ("GPPM".equals(chatCode[1])) {
				SharedData.currentContact.setId(chatCode[2]);
				SharedData.currentContact.memberCount=chatCode[3];
				for (int i = 4; i < chatCode.length; i++) {
					String[] chatDate = chatCode[i].split("\\|", -1);
					GroupMember member = new GroupMember();
					member.setId(chatDate[0]);
					member.code=chatDate[1];
					member.setName(chatDate[2]);
					member.setDept(chatDate[3]);
					// Only the status "Z" marks a member offline.
					if (!"Z".equals(chatDate[4])) {
						member.setOnline(true);
					} else {
						member.setOnline(false);
					}
					
					try {
						member.post=chatDate[5];
					} catch (Exception e) {
						member.post="";
					}

					member.setSign(chatDate[6]);
					member.headUrl=chatDate[7];
					// the ninth part is the role: "2" the owner, "1" a manager (Gp_AdminUser lists them)
					member.role=chatDate[8];
					SharedData.contacts.add(member);
				}
			}
			Message msg = Message.obtain();
			msg.what = 2010;
			BaseActivity.enqueueMessage(msg);
		}
	}

	private void handleGroupsList(Packet packet) {
		// Code 42: members of the group in field 2. A single packet is parsed at once; a
		// multi-part reply clears the member lists when complete and parses the parts with
		// matching num.
		int currentIndex = packet.num;
		GroupInfo groupInfo = groupDao2.getGroupInfo(currentUser.getId(), packet.subField.split("\t", -1)[2]);
		if (packet.priority == 0) {
			// 消息数比较少
			if (groupInfo != null) {
				parseGroupMembers(packet, groupInfo);
			}
		} else {// 消息数字比较多
			this.commentQueue.offer(packet);
			// When the group is not stored, parts are still collected, but nothing is parsed or
			// posted.
			if (this.commentQueue.isComplete() && groupInfo != null) {
				groupInfo.getMembers().clear();
				groupInfo.getMemberIds().clear();
				while (!this.commentQueue.queue.isEmpty()) {
					Packet p = this.commentQueue.queue.poll();
					if (p != null) {
						if (p.num == currentIndex) 
							parseGroupMembers(p, groupInfo);
					}
				}
				this.commentQueue.reset();
			}
		}
		if (groupInfo != null) {
			GroupMessage msg = new GroupMessage();
			groupInfo.version=String.valueOf(packet.time);
			msg.group = groupInfo;
			msg.userId = currentUser.getId();
			msg.type = 332;
			dispatcher.enqueue(msg);
			Message message = Message.obtain();
			// firstLoad is static: the first result after it is set posts the whole group (331)
			// and puts it in the connection manager's map, and later results post only the members
			// (328).
			if (firstLoad) {
				firstLoad = false;
				if (NetService.connectionManager != null) {
					NetService.connectionManager.manager.groupMap2.put(
							groupInfo.getId(), groupInfo);
				}
				message.what = 331;
				message.obj = groupInfo;
			}else{
				message.what = 328;
				message.obj = groupInfo.getMembers();
			}
			BaseActivity.enqueueMessage(message);
		}
	}

	private void handleGroupMemberChange(Packet packet) {
		String serverFlow = packet.subField;
		// Codes 31 and 64. Flow 4: a subfield containing "S" anywhere posts the time (322),
		// otherwise field 1 (323). Flow 12 "groupId\tmemberId": a member left or was removed.
		if (packet.flow == 4) {
			if (serverFlow != null) {
				if (!"".equals(serverFlow)) {

					Message message =Message.obtain();
					if (serverFlow.contains("S")) {
						message.what = 322;
						message.obj = String.valueOf(packet.time);
					} else {
						message.what = 323;
						message.obj = serverFlow.split("\t", -1)[1];
					}
					BaseActivity.enqueueMessage(message);
				}
			}
		} else if (packet.flow == 12) {
			Message msg = Message.obtain();
			msg.what = 324;
			msg.obj = serverFlow;
			String groupId = serverFlow.split("\t", -1)[0];
			String memberId = serverFlow.split("\t", -1)[1];
			String groupName=groupDao2.getGroupName(currentUser.getId(),groupId);
			GroupInfo groupInfo = new GroupInfo(groupId);
			GroupMessage groupMessage = new GroupMessage();
			groupMessage.group = groupInfo;
			groupMessage.userId = currentUser.getId();
			GroupMember member = new GroupMember();
			member.setId(memberId);
			groupMessage.member = member;
			// When the member is the current user, the group's conversation, history and session
			// are removed locally, a system notice is written when the name is known, and 500,
			// 2000 and 2017 are posted.
			if (currentUser.getId().equals(memberId)) {
				SessionInfo info=new SessionInfo("G"+groupId,"");
				messageStore.deleteNearContact(info,currentUser.getId());
				messageStore.deleteHistoryByUin(currentUser.getId(), "G"+groupId);
				sessionDao.removeSession(currentUser.getId(), "G"+groupId);
				if (NetService.connectionManager != null) {
					NetService.connectionManager.manager.groupMap2.remove(groupId);
				}
				groupMessage.type = 324;
				try {
					if(!groupName.equals("")){
						SessionInfo chatContact = new GroupInfo();
						chatContact.setId("Notic");
						chatContact.setName("系统通知");
						chatContact.type = 2;
						chatContact.time = String.valueOf(packet.time);
						chatContact.setKey("系统通知");
						chatContact.setIcon("");
						int count = messageStore.getNearMsgNo(currentUser.getId(),
								chatContact.getKey());
						messageStore.saveNearContact(chatContact, currentUser.getId(), "系统通知",
								count);
						chatContact.time = ImageOptions.currentTime();
						JoinNotice joinNotice=new JoinNotice();
						joinNotice.groupId=serverFlow.split("\t",-1)[0];
						joinNotice.joinType="del";
						joinNotice.name=groupName;
						joinNotice.content="您已被移出群聊："+groupName;
						messageDao.saveJoinNotice(joinNotice,currentUser.getId());
						messageStore.updateNearMsgNo(currentUser.getId(),
								chatContact.getKey(), "您已被移出群聊： "+groupName, count+1, chatContact.time);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg4News = Message.obtain();
				msg4News.what = 500;
				msg4News.arg1 = 1;
				BaseActivity.enqueueMessage(msg4News);
				Message msg5News = Message.obtain();
				msg5News.what = 2000;
				msg5News.arg1 = 1;
				ConversationFragment.postMessage(msg5News);
				Message message2 = Message.obtain();
				message2.what = 2017;
				message2.obj = "G"+groupId;
				BaseActivity.enqueueMessage(message2);	
			} else {
				GroupMessage groupMessage2 = new GroupMessage();
				// For another member, the group version becomes the packet time (332) and the
				// event is typed 322.
				groupInfo.version=String.valueOf(packet.time);
				groupMessage2.group = groupInfo;
				groupMessage2.userId = currentUser.getId();

				groupMessage2.type = 332;
				dispatcher.enqueue(groupMessage2);
				groupMessage.type = 322;
			}
			// 处理群操作数据
			dispatcher.enqueue(groupMessage);
			BaseActivity.enqueueMessage(msg);
		}
	}

	private void handleGroupJoinNotice(Packet packet) {
		// Code 55: a flow 4 reply (411 carrying tid, or 412), or a flow 8 application to join the
		// group in field 0.
		String senderAccount = packet.oid;
		String contactAccount = packet.tid;
		String serverFlow = packet.subField;
		if (packet.flow == 4) {
			if (serverFlow.startsWith("S")) {
				Message detailMessage = Message.obtain();
				detailMessage.what = 411;
				detailMessage.obj = contactAccount;
				BaseActivity.enqueueMessage(detailMessage);
			} else if (serverFlow.startsWith("F")) {
				BaseActivity.sendMessage(412);
			}
		} else if (packet.flow == 8) {
			SessionInfo chatContact = new GroupInfo();
			chatContact.setId("Notic");
			chatContact.setName("系统通知");
			chatContact.type = 2;
			chatContact.time = String.valueOf(packet.time);
			chatContact.setKey("系统通知");
			chatContact.setIcon("");
			// The notice row's count is raised and its preview blanked first; the preview is
			// filled only when the group is stored locally.
			int count = this.messageStore.getNearMsgNo(this.currentUser
					.getId(), chatContact.getKey());
			messageStore.saveNearContact(chatContact, this.currentUser
					.getId(), "系统通知", count);

			chatContact.time = ImageOptions.currentTime();
			messageStore.updateNearMsgNo(this.currentUser.getId(),
					chatContact.getKey(), "", count + 1, chatContact.time);

			// groupId群组id
			// action申请类型
			// message申请语
			// name申请成员
			// reason验证理由
			JoinNotice joinNotice = new JoinNotice();
			String[] joinKey = serverFlow.split("\t", -1);
			// Field 1 is name|content|message; the applicant is the packet's sender.
			String[] joinValue = joinKey[1].split("\\|", -1);
			joinNotice.groupId = joinKey[0];
			joinNotice.applicantId = senderAccount;
			joinNotice.joinType = "J";
			joinNotice.applicantId = senderAccount;
			joinNotice.name = joinValue[0];
			if(joinValue.length>1){joinNotice.content=joinValue[1];}
			joinNotice.message = joinValue[2];
			messageDao.saveJoinNotice(joinNotice,currentUser.getId());
			GroupInfo group=groupDao2.getGroupInfo(currentUser.getId(),joinKey[0]);
			if(group!=null){
				messageStore.updateNearMsgNo(this.currentUser
						.getId(),
						chatContact.getKey(), joinValue[0]+" 申请加入群聊 "+group.getName(), count + 1,
						chatContact.time);
				Message msg = Message.obtain();
				msg.what = 500;
				msg.arg1 = 1;
				BaseActivity.enqueueMessage(msg);
				Message msg1 = new Message();
				msg1.what = 2000;
				msg1.arg1 = 1;
				ConversationFragment.postMessage(msg1);
			}
		} 
	}

	private void handleMemberList(Packet packet) {
		String strFlow = packet.subField;
		// Codes 39 and 43. "S\tG\tgroupId\tid|status..." stores group members; "S\tZ\t..." updates
		// contacts' online flags and posts 435 with field 2; a "Z" failure posts 436.
		String strSplitFlow[] = strFlow.split("\t", -1);
		String priority = strSplitFlow[1];
		if (strFlow.startsWith("S")) {
			String groupId = strSplitFlow[2];
			if ("G".equals(priority)) {
				for (int i = 3; i < strSplitFlow.length; i++) {
					// Entries shorter than three characters are skipped.
					if (strSplitFlow[i].trim().length() < 3) {
						continue;
					}
					GroupMember member = new GroupMember();
					member.setId(strSplitFlow[i].split("\\|", -1)[0]);
					String status;
					if (strSplitFlow[i].split("\\|", -1)[1] == null) {
						status = "Z";
					} else {
						status = strSplitFlow[i].split("\\|", -1)[1].trim();
					}
					// Y and Z mean offline; any other status is online.
					member.setOnline(!"Y".equals(status)&&!"Z".equals(status));
					groupDao2.addGroupMember(groupId, currentUser.getId(),
							member);
				}
			} else if ("Z".equals(priority)) {
				Message msg = Message.obtain();
				{
					for (int i = 3; i < strSplitFlow.length; i++) {
						if (strSplitFlow[i].trim().length() < 3) {
							continue;
						}
						GroupMember member = new GroupMember();
						String gpMember[] = strSplitFlow[i].split("\\|");
						member.setId(gpMember[0]);
						String status;
						if (gpMember[1] == null) {
							status = "Z";
						} else {
							status = gpMember[1].trim();
						}
						member.setOnline(!"Y".equals(status)&&!"Z".equals(status));
						// updateMember stores "1" for online and "0" for offline.
						chatMemberDao.updateMember(member.getId(),member.isOnline()?"1":"0",currentUser);
					}
					msg.obj = strSplitFlow[2];
					msg.what = 435;
					BaseActivity.enqueueMessage(msg);
				}
			}
		} else if (strFlow.startsWith("F")) {
			if ("Z".equals(priority)) {
				Message message = Message.obtain();
				message.what = 436;
				BaseActivity.enqueueMessage(message);
			}
		}
	}

	private void handleFriendList(Packet packet) {
		// Code 33: contact details. A single "S" packet is one contact, posted as 410 with that
		// member; a completed multi-part reply posts the list as 410. "F" posts 427.
		int currentIndex = packet.num;
		Message msg = Message.obtain();
		String serverFlow = packet.subField;
		if (packet.priority == 0) {
			if (serverFlow.startsWith("S")) {
				accountMap.clear();
				parseMember(packet);//解析好友信息
				List<GroupMember> groupInfos = new ArrayList<GroupMember>();
				for (Object key : accountMap.keySet().toArray()) {
					groupInfos.add(accountMap.get(key));
				}
				// A returned contact whose id is in addedIds is saved to the user store, and the
				// id is removed from the list.
				for (int i = 0; i < this.addedIds.size(); i++) {
					if (this.addedIds.get(i).equals(groupInfos.get(0).getId())) {
						this.chatDao.saveUser(groupInfos.get(0),
								this.currentUser.getId());
						this.addedIds.remove(i);
					}
				}
				msg.what = 410;
				msg.obj = groupInfos.get(0);
				BaseActivity.enqueueMessage(msg);
				return;
			}
			if (serverFlow.startsWith("F")) {
				msg.what = 427;
				BaseActivity.enqueueMessage(msg);
			}
		} else {
			// Parts with a non-zero priority wait in replyQueue until the reply is complete.
			this.replyQueue.offer(packet);
		}
		if (this.replyQueue.isComplete()) {
			if (serverFlow.startsWith("S")) {
				accountMap.clear();
				while (!this.replyQueue.queue.isEmpty()) {
					Packet p = this.replyQueue.queue.poll();
					if (p != null) {
						if (p.num == currentIndex) 
							parseMember(p);//解析好友信息
					}
				}
				this.replyQueue.reset();
				List<GroupMember> memberList = new ArrayList<GroupMember>();
				for (Object key : accountMap.keySet().toArray()) {
					memberList.add(accountMap.get(key));
				}
				msg.what = 410;
				msg.obj = memberList;
				BaseActivity.enqueueMessage(msg);
				return;
			}
			if (serverFlow.startsWith("F")) {
				msg.what = 427;
				BaseActivity.enqueueMessage(msg);
			}
		}
	}

	private void handleUserInfoUpdate(Packet packet) {
		// Code -97, flow 12: "account\tname\tdept\tphone\tsign" for a contact. The store is
		// patched, the current user's copies too when it is them, and the conversation's name and
		// dept are refreshed before 3002.
		if (packet.flow == 12) {
			String serverFlow = packet.subField;
			String account = serverFlow.split("\t", -1)[0];
			String name = serverFlow.split("\t", -1)[1];
			String dept = serverFlow.split("\t", -1)[2];
			String phone = serverFlow.split("\t", -1)[3];
			String signature = serverFlow.split("\t", -1)[4];
			GroupMember member = new GroupMember();
			member.setId(account);
			member.setName(name);
			member.setDept(dept);
			member.setPhone(phone);
			member.setSign(signature);
			this.chatDao.updateUserPartial(
					member, this.currentUser.getId());
			if(serverFlow.split("\t", -1)[0].equals(this.currentUser.getId())){
				this.currentUser.setName(name);
				AppContext.CurrentUser.setName(name);
				this.currentUser.setDept(dept);
				AppContext.CurrentUser.setDept(dept);
				this.currentUser.setPhone(phone);
				AppContext.CurrentUser.setPhone(phone);
				this.currentUser.setSign(signature);
				AppContext.CurrentUser.setSign(signature);
			}
			// The conversation is keyed by the packet's oid and tid, not by the account in the
			// fields.
			String privateId=buildSessionKey((byte) 8,packet.oid, packet.tid);
			messageStore.upsertNearHead(this.currentUser.getId(),privateId,member.getName(),
					member.getDept());
			ConversationFragment.sendEmptyMessage(3002);
		}
	}
	private void parseMember(Packet packet){
		// Fills accountMap from "S\tid\tname\tdept\tpost\tstatus\tsign". Only status "A" counts as
		// online, and a failed status read leaves status "Z".
		String strFlow = packet.subField;
		if (strFlow.startsWith("S")) {
			GroupMember member = new GroupMember();
			String chatCode[] = strFlow.split("\t", -1);
			member.setId(chatCode[1]);
			member.setName(chatCode[2]);
			member.setDept(chatCode[3]);
			member.post=chatCode[4];
			try {
				String status;
				if (chatCode[5] == null) {
					status = "Z";
				} else {
					status = chatCode[5].trim();
				}
				member.setOnline("A".equals(status));
				member.status = status;
			} catch (Exception e) {
				member.status = "Z";
			}
			member.setSign(chatCode[6]);
			accountMap.put(member.getId(), member);
		} else if (strFlow.startsWith("F")) {
		}
	}
	private void handleGroupMemberSync(Packet packet) {
		String strFlow = packet.subField;
		// Code 41: a group list delta. Each field after "S" is either
		// N|id|name|icon|order|owner|field6|extra (new or changed) or D|id (removed).
		Message msg = Message.obtain();
		if (packet.flow == 4) {
			if (strFlow.startsWith("S")) {
				String chatCode[] = strFlow.split("\t");
				for (int i = 1; i < chatCode.length; i++) {
					String chatCodeDate[] = chatCode[i].split("\\|", -1);
					if ("N".equals(chatCodeDate[0])) {
						String order = "";
						try {
							order = chatCodeDate[4];
						} catch (IndexOutOfBoundsException e1) {
						}
						GroupInfo groupInfo = new GroupInfo(
								chatCodeDate[1], chatCodeDate[2], order,
								chatCodeDate[6]);
						groupInfo.setIcon(chatCodeDate[3]);
						groupInfo.owner = chatCodeDate[5];
						groupInfo.extra=chatCodeDate[7];
						// A status other than "0" means the group is stored: members are requested
						// when some exist, and a differing version is sent. Status "0" saves the
						// group and sends "0".
						String version=groupDao2.getGroupStatus(groupInfo.getId(), currentUser.getId());
						if(!"0".equals(version)){
							if(groupDao2.getGroupMembers(groupInfo.getId(), currentUser.getId()).size()>0){
								if(NetService.connectionManager!=null){
									NetService.connectionManager.sendReverse(groupInfo.getId(), "G");
								}
							}if(!groupInfo.version.equals(version)){
								if(NetService.connectionManager!=null){
									NetService.connectionManager.sendRename(groupInfo.getId(), version);
								}
							}
						}else{
							groupDao2.saveGroupInfo(groupInfo,currentUser.getId());
							if(NetService.connectionManager!=null){
								NetService.connectionManager.sendRename(groupInfo.getId(), "0");
							}
						}
						// A group listed in pendingGroupIds gets a conversation row if it has
						// none, with a greeting or its last message as preview, and its id is
						// dropped from the list.
						for(int j=0;j<this.pendingGroupIds.size();j++){
							if(this.pendingGroupIds.get(j).equals(chatCodeDate[1])){
								String key="G"+chatCodeDate[1];
								int count=messageStore.hasNearContact(currentUser.getId(),key);
								if(count==0){
									SessionInfo chatContact = new SessionInfo();
									chatContact.setId(key);
									chatContact.setName(chatCodeDate[2]);
									chatContact.setKey(key);
									chatContact.type=10;
									chatContact.time=""+packet.time;
									chatContact.setIcon(chatCodeDate[3]);
									chatContact.seq=messageStore.getMaxSeq(currentUser.getId(), key, 10);
									String contact=messageStore.getLastMessageBody(currentUser.getId(), key);
									if("".equals(contact)){
										messageStore.saveNearContact(chatContact, currentUser.getId(), "您已经是群成员，跟大家打个招呼", 1);
									}else{
										messageStore.saveNearContact(chatContact, currentUser.getId(), contact, 1);
									}
									Message msg1=Message.obtain();
									msg1.what=403;
									msg1.arg1=0;
									BaseActivity.enqueueMessage(msg1);
								}
								this.pendingGroupIds.remove(j);
							}
						}
					} else if ("D".equals(chatCodeDate[0])) {
						groupDao2.removeGroupMember(this.currentUser.getId(),
								chatCodeDate[1]);
					}
				}
				// 428 carries the conversations map.
				msg.what = 428;
				msg.obj = conversations;
				BaseActivity.enqueueMessage(msg);
			} else if (strFlow.startsWith("F")) {
				msg.what = 429;
				BaseActivity.sendMessage(msg.what);
			}
		}
	}

	private void handlePacket(Packet packet) {

		// Code 100: a chat message, or the reply to one the user sent (flow 4). It updates the
		// conversation preview and seq, builds a ChatMessage for the callback and listeners,
		// checks seq continuity, and creates a conversation row when none exists.
		String groupMsgName = packet.name;
		byte subtype = packet.subtype;
		String subField = packet.subField;
		// The subfield is trimmed and written back to the packet; a null one becomes empty.
		if (null != subField) {
			subField = subField.trim();
			packet.setSubField(subField);
		} else {
			subField = "";
		}

		// Media subtypes show a bracketed label as preview, so subtype 2 shows the image label;
		// subtype 5 shows the link label plus the second '|' part of the text.
		if (packet.flow != 4) {
			String msgLastContent = subField;
			if (packet.subtype == 2) {
				msgLastContent = "[图片]";
			}
			if (packet.subtype == 1) {
				msgLastContent = "[语音]";
			}
			if (packet.subtype == 3) {
				msgLastContent = "[小视频]";
			}
			if (packet.subtype == 4) {
				msgLastContent = "[位置]";
			}
			if (packet.subtype == 5) {
				msgLastContent = "[链接]"+packet.subField.split("\\|", -1)[1];

			}
			if (packet.subtype == 6) {
				msgLastContent = "[直播]";
			}
			// Subtype 7 is a system line. When the current user is its sender, the known event
			// names are replaced by fixed texts, and no sender name is put in front.
			if (packet.subtype == 7) {

				groupMsgName = "";
				if (packet.oid.equals(currentUser.getId())) {

					if ("DELETE_GROUP_MEMBER".equals(packet.name)) {
						msgLastContent = "您已被管理员移出群聊";
						subField = "您已被管理员移出群聊";
					} else if (packet.name
							.equals("JOIN_GROUP")) {
						msgLastContent = "您已加入群聊，和大家打个招呼吧！";
						subField = "您已加入群聊，和大家打个招呼吧！";
					} else if (packet.name.equals("NEW_GROUP_OWNER")) {
						msgLastContent = "群主已将管理权转让给了您！";
						subField = "群主已将管理权转让给了您！";
					} else if (packet.name.equals("NEW_GROUP_ADMIN")) {
						msgLastContent = "群主将您设为管理员！";
						subField = "群主将您设为管理员！";
					}
				}

				messageStore.shiftNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
			}else {
				// One-to-one previews (flow 8) show only the text; group previews get the sender
				// name in front.
				if (packet.flow == 8) {
					messageStore.shiftNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
				} else {
					// 消息中@了自己时，标记该会话
					if (msgLastContent.contains("<@" + currentUser.getId() + ">")) {
						String selfId = currentUser.getId();
						String sessionKey = buildSessionKey(packet.flow,packet.oid,packet.tid);
						int atSeq = packet.seq;
						synchronized (ChatDatabase.LOCK) {
							SQLiteDatabase database = null;
							try {
								database = messageStore.getWritableDatabase();
								database.beginTransaction();
								// The mention needs the literal "<@id>" text; rows of this session
								// with a lower seq are flagged.
								database.execSQL("update rtx_near set atcontainself = ? where selfId =? and sessionName = ? and seq < ? ",
										new Object[]{"1", selfId, sessionKey, Integer.valueOf(atSeq)});
								database.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								database.endTransaction();
								if (database != null) {
									database.close();
								}
							}
						}
					}
					messageStore.shiftNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), groupMsgName+":"+msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
				}
			}
		}
		// The session's seq is updated for every packet, replies included.
		messageStore.updateNearSeq(currentUser.getId(),
		 buildSessionKey(packet.flow,packet.oid,packet.tid), packet.seq);

		int count;
		// type 32 with flow 8 is a one-to-one message.
		if (packet.type == 32
				&& packet.flow == 8) {
			GroupMember nowUser;
			String sendId = packet.oid;
			String receiveId = packet.tid;
			nowUser = chatDao.getUserDetail(currentUser.getId(), sendId);
			ChatMessage chatMessage = new ChatMessage(subField, ImageOptions
                    .formatTime(packet.time), currentUser.getId(),packet.subtype,packet.seq);
			if (nowUser != null) {
				chatMessage.setPeerId(nowUser.getHeadId());
				if (!sendId
						.equals(currentUser.getId())) {
					String selfId = currentUser.getId();
					String sessionKey = buildSessionKey(packet.flow,packet.oid,packet.tid);
					String headId = nowUser.getHeadId();
					String nearName = nowUser.getName();
					// The conversation row takes the sender's stored head id and name; the
					// transaction is rolled back if the update throws.
					synchronized (ChatDatabase.LOCK) {
						SQLiteDatabase database = null;
						try {
							database = messageStore.getWritableDatabase();
							database.beginTransaction();
							database.execSQL("update rtx_near set headid = ? ,nearName = ?  where selfId =? and sessionName =?",
									new Object[]{headId, nearName, selfId, sessionKey});
							database.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							database.endTransaction();
							if (database != null) {
								database.close();
							}
						}
					}
				}
			}
			if (!sendId
					.equals(currentUser.getId())) {
				messageStore.updateNearName(currentUser.getId(),
						buildSessionKey(packet.flow,packet.oid,packet.tid), packet.name);
			}

			chatMessage.setSenderName(currentUser.getName());
			chatMessage.setMsgType(9);
			chatMessage.setMessageId(sendId);

			chatMessage.setNearId(receiveId);
			chatMessage.setMediaUrl(groupMsgName);
			chatMessage.content = buildSessionKey(packet.flow,packet.oid,packet.tid);
			if (sendId.equals(
					currentUser.getId()))
				chatMessage.setSelf(true);
			else
				chatMessage.setSelf(false);

			chatMessage.setSessionId(buildSessionKey(packet.flow,packet.oid,packet.tid));
			// The callback must have been set with setCallback.
			callback.enqueue(chatMessage);
			chatMessage.markSent();
			//消息接收
			incomingQueue.offer(chatMessage);
			// offerToListeners stops at the first listener that returns true.
			offerToListeners(chatMessage);
			// Mode 66 means this packet closed a history batch. The span is posted as "start,end"
			// (3000), such as "12,40", and the bounds go back to MAX_VALUE and 0.
			if (mode == 66) {
				int startSeq = settings.getInt("startSeq"
						+ packet.index / 10000, Integer.MAX_VALUE);
				int endSeq = settings.getInt("endSeq"
						+ packet.index / 10000, 0);

				Message newMessage = Message.obtain();
				String neededSeq = startSeq + "," + endSeq;
				newMessage.obj = neededSeq;
				newMessage.what = 3000;
				BaseActivity.enqueueMessage(newMessage);
				count = 0;
				Message breakMessage = Message.obtain();
				breakMessage.obj = chatMessage;
				breakMessage.arg1 = 0;
				breakMessage.what = 403;
				ConversationFragment.postMessage(breakMessage);
				settings.putInt("endSeq"
						+ packet.index / 10000, 0);
				settings.putInt("startSeq"
						+ packet.index / 10000, Integer.MAX_VALUE);
			} else if (mode != 0) {
				int curVersion = Chatdao2.getLastSeq(
						currentUser.getId(),
						chatMessage.content);
				if (chatMessage.version == 1 || curVersion == 0) {
					Chatdao2.recordSeq(currentUser.getId(),
							chatMessage.content, chatMessage.version,
							chatMessage.version);
				} else {
					int versionChange = chatMessage.version
							- curVersion;
					if (versionChange == 1
							&& chatMessage.version > curVersion) {
						Chatdao2.markSeqRange(currentUser.getId(),
								chatMessage.content, chatMessage.version,
								curVersion);
					} else {
						String[] sendMsg = new String[3];
						sendMsg[0] = chatMessage.content;
						sendMsg[1] = chatMessage.version + "";
						sendMsg[2] = String.valueOf(curVersion);
						//进行同步
						SyncTask mSyncTask = new SyncTask();
						mSyncTask.execute(sendMsg);
					}
				}

				Message msg = Message.obtain();
				msg.obj = chatMessage;
				msg.what = 401;

				BaseActivity.enqueueMessage(msg);

				int isNoDisturbe = messageStore.getNoDisturbe(currentUser.getId(),
						chatMessage.content);
				// 500 goes out only for live notices (mode 1) in sessions without do-not-disturb;
				// arg1 is 1 for subtype -128.
				if (mode == 1 && isNoDisturbe == 0) {
					Message voiceMsg = Message.obtain();
			        voiceMsg.what = 500;
			        if(subtype == -128){
						voiceMsg.arg1 = 1;
					}else {
						voiceMsg.arg1 = 0;
					}

			        BaseActivity.enqueueMessage(voiceMsg);   // 消息加入队列
				}

				int flag2;
				boolean isAppOnForeground = false;
				if (appContext != null && !TextUtils.isEmpty("cn.velnonia.workgroup.RtxActivity")) {
					ActivityManager activityManager = (ActivityManager) appContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					// getRunningTasks(1) returns the top task; the app counts as foreground only
					// when its top activity's class name contains the chat activity name.
					List<ActivityManager.RunningTaskInfo> appProcesses = activityManager
							.getRunningTasks(1);
					if (appProcesses != null && appProcesses.size() > 0) {
						ComponentName cpn = appProcesses.get(0).topActivity;

						isAppOnForeground = cpn.getClassName().contains(
								"cn.velnonia.workgroup.RtxActivity");
					}
				}
				// In the background, arg1 of 403 is 1 unless the message belongs to the session
				// stored under sessionName; in the foreground it is 0.
				if (!isAppOnForeground) {//程序处于后台
					if (!settings.getString("sessionName", "NO")
							.equals(chatMessage.content)) {
						count = 1;
						flag2 = 1;
					} else {
						count = 0;
						flag2 = 0;
					}
				} else {
					count = 1;
					flag2 = 0;
				}

				Message tempMsg = Message.obtain();

				tempMsg.what = 403;
				tempMsg.arg1 = flag2;
				ConversationFragment.postMessage(tempMsg);
			} else {
				count = 1;
			}

		}  else if (packet.type == 32
				&& packet.flow == 8 + 4) {

			GroupMember nowUser;
			String sendId = packet.oid;
			String receiveId = packet.tid;

			 nowUser = chatDao.getUserDetail(
					currentUser.getId(), sendId);

			 ChatMessage chatMessage = new ChatMessage(sendId, groupMsgName,
					receiveId, "", subField,
                     ImageOptions.formatTime(packet.time),currentUser.getId(), true,
                     packet.subtype,packet.seq);

			// The target prefix picks the message type: D gives 14, Z gives 16, and anything else
			// 10, a group.
			if(receiveId.startsWith("D")){
				chatMessage.setMsgType(14);
			}else if(receiveId.startsWith("Z")){
				chatMessage.setMsgType(16);
				if(null!=nowUser)
				{
				chatMessage.setPeerId(nowUser.getHeadId());
				}

			}else{
				chatMessage.setMsgType(10);
				if (null != nowUser) {
					chatMessage.setPeerId(nowUser.getHeadId());
				} else {
					// Without a stored user, the head id comes from the group's member record.
					GroupMember member = ChatManager.getInstance()
							.getMember(receiveId, currentUser.getId(), sendId);
					if (null != member) {
						chatMessage.setPeerId(member.getHeadId());
					}
				}
			}

			// Subtype 7 lines are not marked as the user's own, even when the user sent them.
			if (sendId.equals(currentUser.getId())&&packet.subtype!=7) {
				chatMessage.setSelf(true);
			} else {
				chatMessage.setSelf(false);
			}
			chatMessage.setSessionId(receiveId);
			chatMessage.content = buildSessionKey(packet.flow,packet.oid,packet.tid);
			callback.enqueue(chatMessage);
			chatMessage.markSent();

			offerToListeners(chatMessage);

			if (mode == 66) {
				int startSeq = settings.getInt("startSeq"
						+ packet.index / 10000, Integer.MAX_VALUE);
				int endSeq = settings.getInt("endSeq"
						+ packet.index / 10000, 0);
				Message newMessage = Message.obtain();
				String neededSeq = startSeq + "," + endSeq;
				newMessage.obj = neededSeq;
				newMessage.what = 3001;
				BaseActivity.enqueueMessage(newMessage);
				Message breakMessage = Message.obtain();
				breakMessage.obj = chatMessage;
				breakMessage.arg1 = 0;
				breakMessage.what = 403;
				ConversationFragment.postMessage(breakMessage);
				settings.putInt("endSeq"
						+ packet.index / 10000, 0);
				settings.putInt("startSeq"
						+ packet.index / 10000, Integer.MAX_VALUE);
				count = 0;

			} else if (mode != 0) {
				int curVersion = Chatdao2.getLastSeq(
						currentUser.getId(),
						chatMessage.content);
				if (chatMessage.version != 1 && curVersion != 0) {
					int versionChange = chatMessage.version
							- curVersion;
					if (versionChange == 1
							&& chatMessage.version > curVersion) {
						Chatdao2.markSeqRange(currentUser.getId(),
								chatMessage.content, chatMessage.version,
								curVersion);
					} else {
						String[] sendMsg = new String[3];
						sendMsg[0] = chatMessage.content;
						sendMsg[1] = chatMessage.version + "";
						sendMsg[2] = String.valueOf(curVersion);
						//进行同步
						SyncTask mSyncTask = new SyncTask();
						mSyncTask.execute(sendMsg);

					}
				} else {
					Chatdao2.recordSeq(currentUser.getId(),
							chatMessage.content, chatMessage.version,
							chatMessage.version);

				}

				Message msg = Message.obtain();
				msg.obj = chatMessage;
				msg.what = 402;
				BaseActivity.enqueueMessage(msg);
				// The "quite" flag is written to a preferences file opened in multi-process mode
				// on API levels above 8.
				SharedPreferences share = settings.context
						.getSharedPreferences("ALIM",
	                            Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : 0);
				SharedPreferences.Editor edit = share.edit();
				edit.putBoolean("quite", true);
				edit.commit();

				int isNoDisturbe = messageStore.getNoDisturbe(currentUser.getId(),
						chatMessage.content);
				if (mode == 1 && isNoDisturbe == 0) {

					Message voiceMsg = Message.obtain();
					voiceMsg.what = 500;
					if(subtype == -128){
						voiceMsg.arg1 = 1;
					}else {
						voiceMsg.arg1 = 0;
					}
					BaseActivity.enqueueMessage(voiceMsg);   // 消息加入队列
				}

				int flag2;
				// Here the foreground check reads ConversationFragment.visible instead of the
				// running task.
				if (!ConversationFragment.visible) {
					if (!settings.getString("sessionName", "NO")
							.equals(chatMessage.content)) {
						count = 1;
						flag2 = 1;
					} else {
						count = 0;
						flag2 = 0;
					}
				} else {
					count = 1;
					flag2 = 0;
				}

				Message tempMsg = Message.obtain();

				tempMsg.what = 403;
				tempMsg.arg1 = flag2;
				ConversationFragment.postMessage(tempMsg);
			} else {
				count = 1;
			}

		} else if (packet.flow == 4) {
			String senderId = packet.oid;
			String receiveId = packet.tid;
			// num is matched later against the randomNum column of the row that was sent.
			int randomNumber = packet.num;
			boolean isSucc = subField.startsWith("F") ? false :
					true;
			// A failure posts 623 with isSucc false and the random number, and returns.
			if (!isSucc) {
				// 发送失败
				Message succMessage = Message.obtain();
				Bundle b = new Bundle();
				b.putInt("randomNum", randomNumber);
				b.putBoolean("isSucc", isSucc);
				succMessage.setData(b);
				succMessage.what = 623;
				BaseActivity.enqueueMessage(succMessage);
				return;
			}

			String[] receiveMessage = subField.split("\t", -1);
			String receiveNearName = receiveMessage[1];
            String version = receiveMessage[2];
					// Creates the conversation row when the user's own message opens a session,
					// with the same preview labels as received messages.
					if(0==messageStore.hasNearContact(currentUser.getId(), receiveNearName))
					{
						SessionInfo recentChat;
						recentChat = new SessionInfo();
						recentChat.setUserId(packet.oid);
						recentChat.setSessionName(receiveNearName);

						String msgLastContent = subField;
						if (packet.subtype == 2) {
							msgLastContent = "[图片]";
						}
						if (packet.subtype == 1) {
							msgLastContent = "[语音]";
						}
						if (packet.subtype == 3) {
							msgLastContent = "[小视频]";
						}
						if (packet.subtype == 4) {
							msgLastContent = "[位置]";
						}
						if (packet.subtype == 5) {
							msgLastContent = "[链接]"+packet.subField.split("\\|", -1)[1];
						}
						if (packet.subtype == 6) {
							msgLastContent = "[直播]";
						}
						if (packet.subtype == 7) {
							if (packet.oid.equals(
									 (currentUser                                                                                                       .getId()))) {

								if ("DELETE_GROUP_MEMBER".equals(packet.name)) {
									msgLastContent = "您已被管理员移出群聊";
									subField = "您已被管理员移出群聊";
								} else if (packet.name
										.equals("JOIN_GROUP")) {
									msgLastContent = "您已加入群聊，和大家打个招呼吧！";
									subField = "您已加入群聊，和大家打个招呼吧！";
								} else if (packet.name.equals("NEW_GROUP_OWNER")) {
									msgLastContent = "群主已将管理权转让给了您！";
									subField = "群主已将管理权转让给了您！";
								} else if (packet.name.equals("NEW_GROUP_ADMIN")) {
									msgLastContent = "群主将您设为管理员！";
									subField = "群主将您设为管理员！";
								}
							}
						}
						if (receiveNearName.startsWith("F2F")) {
							GroupMember friend = null;
							if(packet.oid.equals(currentUser.getId()))
							{
								 friend = chatDao.getUserDetail(currentUser.getId(), receiveId);
							}else
							{
								 friend = chatDao.getUserDetail(
									 currentUser.getId(), packet.oid);
							}

							// An empty name takes the friend's stored name.
							if ("".equals(packet.name) && friend != null) {
								recentChat
										.setName(friend.getName());
							} else {
								recentChat.setName(packet.name);
							}
							if (friend != null) {
								recentChat.setHeadId(friend
										.getHeadId());
							} else {
								recentChat.setHeadId("default");
							}

							recentChat.type = 9;
							recentChat.time = packet.time+"";
							recentChat.seq = packet.seq;
							messageStore.saveNearContact(recentChat,
									currentUser.getId(),
									msgLastContent, 1);

						} else if (receiveNearName.startsWith("G")) {
							GroupInfo group = groupDao2.getGroup(currentUser.getId(),
									receiveNearName.substring(1,
											receiveNearName.length()));
							// As for a received message, a group with no local record gets no row.
							if (group != null) {
								recentChat.setName(group.getName());
								recentChat.setHeadId(group.getId());
								recentChat.setUserId(receiveNearName);
								recentChat.type = 10;
								recentChat.time = packet.time+"";
								recentChat.seq = packet.seq;

								if (packet.subtype != 7) {
									msgLastContent = packet.name
											+ ":" + msgLastContent;
								}
								messageStore.saveNearContact(recentChat,
										currentUser.getId(),
										msgLastContent, 1);
							}
						}else if (receiveNearName.startsWith("Z")) {
							recentChat.setName(messageStoreDb.queryDepartName(receiveNearName, currentUser.getId()));
							recentChat.setHeadId(receiveNearName);
							recentChat.type = 16;

							recentChat.setUserId(receiveNearName);
							recentChat.time = packet.time+"";
							recentChat.seq = packet.seq;
							messageStore.saveNearContact(recentChat,
									currentUser.getId(),
									packet.name+":"+msgLastContent, 1);
						}

			}

			// The reply's seq gets the same continuity check as received messages, but a gap also
			// records [seq,seq] before syncing.
			int ackSeq = Integer.parseInt(version);
			messageStore.updateNearSeq(currentUser.getId(), receiveNearName,ackSeq);
			int curVersion = Chatdao2.getLastSeq(
					currentUser.getId(),
					receiveNearName);
			if (ackSeq == 1) {
				Chatdao2.recordSeq(currentUser.getId(),
						receiveNearName, ackSeq,
						ackSeq);
			} else {
				int versionChange = ackSeq  - curVersion;
				if (versionChange == 1
						&& ackSeq > curVersion) {
					Chatdao2.markSeqRange(currentUser.getId(),
							receiveNearName, ackSeq,
							curVersion);
				} else {
					Chatdao2.recordSeq(currentUser.getId(),
							receiveNearName, ackSeq,
							ackSeq);
					String[] sendMsg = new String[3];
					sendMsg[0] = receiveNearName;
					sendMsg[1] = String.valueOf(ackSeq);
					sendMsg[2] = String.valueOf(curVersion);
					SyncTask mSyncTask = new SyncTask();
					//进行同步
					mSyncTask.execute(sendMsg);
				}
			}
			// 将已发送的消息标记为送达，写入服务器分配的seq
			int arrivedSeq = Integer.parseInt(version);
			synchronized (ChatDatabase.LOCK) {
				SQLiteDatabase database = null;
				try {
					database = messageStore.getWritableDatabase();
					database.beginTransaction();
					// The sent row with seq 0 and this random number, at the newest time, gets the
					// server's seq.
					database.execSQL("update rtx_history set seq =? where time = (select max(time) from rtx_history) and seq = 0  and senderUin =? and receiverUin =? and randomNum = ?",
							new Object[]{Integer.valueOf(arrivedSeq), receiveId, senderId, Integer.valueOf(randomNumber)});
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
					if (database != null) {
						database.close();
					}
				}
			}

			// Listeners learn through onRecall that the send finished, with sender, receiver and
			// random number.
			notifyRecall(new RecallNotice(senderId,receiveId,randomNumber));
			String msgLastContent = messageStore
					.getLastMessageBody(currentUser.getId(),receiveNearName);

			// Preview labels follow the stored subtype; here subtype 5 shows a different label
			// than the received-message path.
			int msgType = messageStore.getMsgSubType(currentUser.getId(),receiveNearName,Integer.parseInt(version));
			if (msgType == 2) {
				msgLastContent = "[图片]";
			}
			if (msgType == 1) {
				msgLastContent = "[语音]";
			}
			if (msgType == 3) {
				msgLastContent = "[小视频]";
			}
			if (msgType == 4) {
				msgLastContent = "[位置]";
			}
			if (msgType == 5) {
				msgLastContent = "[专报]";
			}
			if (msgType == 6) {
				msgLastContent = "[直播]";
			}

			messageStore.touchNearContact(currentUser.getId(), receiveNearName);
			int lastReceiveSeq = messageStore
					.getLastNearSeq(currentUser.getId(),receiveNearName);

			// The preview is replaced only when the session's last stored seq does not exceed the
			// acknowledged one.
			if (lastReceiveSeq <= ackSeq) {
				if (receiveNearName.startsWith("F2F")) {
					messageStore.updateNearLastMsg(currentUser.getId(),
							receiveNearName,msgLastContent,0,ImageOptions.formatTime(packet.time));
				}else if(msgType == 7){
					// 如果item为7，不需要用户名加msglastcon的拼接
					messageStore.updateNearLastMsg(currentUser.getId(),
							receiveNearName, msgLastContent, 0,ImageOptions.formatTime(packet.time));
				}
				else {
					messageStore.updateNearLastMsg(currentUser.getId(),
							receiveNearName,
							(  currentUser.getName() +
							":" + msgLastContent),0,ImageOptions.formatTime(packet.time));
				}
			}
			Message tempMsg = Message.obtain();

			tempMsg.obj = randomNumber;

			tempMsg.what = 403;
			ConversationFragment.postMessage(tempMsg);

			Message succMessage = Message.obtain();
			Bundle b = new Bundle();
			b.putInt("seq", ackSeq);

			b.putInt("randomNum", randomNumber);
			b.putBoolean("isSucc", isSucc);
			// isVideoMessage is set when the text contains "rtmp".
			b.putBoolean("isVideoMessage", subField.contains("rtmp"));
			succMessage.setData(b);
			succMessage.what = 623;
			BaseActivity.enqueueMessage(succMessage);
			return;
		} else {
			// Other packets still go through the conversation-row step below with count 1.
			count = 1;
		}

		String sessionName = buildSessionKey(packet.flow,packet.oid,packet.tid);

		String senderId = packet.oid;
		SessionInfo recentChat = null;
		// A row is created only when the session has none, with count as its unread number.
		if(0==messageStore.hasNearContact(currentUser.getId(),buildSessionKey(packet.flow,packet.oid,packet.tid)))
		{
			recentChat = new SessionInfo();
			recentChat.setUserId(packet.oid);
		    recentChat.setSessionName(sessionName);
			String msgLastContent = subField;
			if (packet.subtype == 2) {
				msgLastContent = "[图片]";
			}
			if (packet.subtype == 1) {
				msgLastContent = "[语音]";
			}
			if (packet.subtype == 3) {
				msgLastContent = "[小视频]";
			}
			if (packet.subtype == 4) {
				msgLastContent = "[位置]";
			}
			if (packet.subtype == 5) {
				msgLastContent = "[链接]"+packet.subField.split("\\|", -1)[1];
			}
			if (packet.subtype == 6) {
				msgLastContent = "[直播]";
			}
			if (packet.subtype == 7) {
				if (packet.oid.equals(currentUser.getId())) {

					if ("DELETE_GROUP_MEMBER".equals(packet.name)) {
						msgLastContent = "您已被管理员移出群聊";
					} else if (packet.name
							.equals("JOIN_GROUP")) {
						msgLastContent = "您已加入群聊，和大家打个招呼吧！";
					} else if (packet.name.equals("NEW_GROUP_OWNER")) {
						msgLastContent = "群主已将管理权转让给了您！";
					} else if (packet.name.equals("NEW_GROUP_ADMIN")) {
						msgLastContent = "群主将您设为管理员！";
					}
				}
			}
			if (sessionName.startsWith("F2F")) {
				// A one-to-one row is created only for messages from others.
				if(!senderId.equals(currentUser.getId()))
				{
					GroupMember friend = chatDao.getUserDetail(currentUser.getId(), senderId);

					recentChat.setName(packet.name);
					if (friend != null) {
						recentChat.setHeadId(friend
								.getHeadId());
					} else {
						recentChat.setHeadId("default");
					}

					recentChat.type = 9;
					recentChat.time = packet.time+"";
					recentChat.seq = packet.seq;
					messageStore.saveNearContact(recentChat,
							currentUser.getId(),
							msgLastContent, count);
				}
			} else if (sessionName.startsWith("G")) {
				GroupInfo group = groupDao2.getGroup(currentUser.getId(),
                        sessionName.substring(1,
								sessionName.length()));
				if(null!=group) {
					recentChat.setName(group.getName());
					recentChat.setHeadId(group.getId());
					recentChat.setUserId(sessionName);
					recentChat.type = 10;
					recentChat.time = packet.time+"";
					recentChat.seq = packet.seq;
					if (packet.subtype != 7) {
						msgLastContent = packet.name + ":" + msgLastContent;
					}
					messageStore.saveNearContact(recentChat,
							currentUser.getId(),
							msgLastContent, count);
				}
			}else if (sessionName.startsWith("Z")) {
				recentChat.setName(messageStoreDb.queryDepartName(sessionName, currentUser.getId()));
				recentChat.setHeadId(sessionName);
				recentChat.type = 16;
				recentChat.setUserId(sessionName);
				recentChat.time = packet.time+"";
				recentChat.seq = packet.seq;
				messageStore.saveNearContact(recentChat,
						currentUser.getId(),
						packet.name+":"+msgLastContent, count);
			}

			Message msg = Message.obtain();
			msg.what = 403;
			ConversationFragment.postMessage(msg);
		}
	}

    private void parseDepartments(Packet inPacket) {
        // Parses "S\tid|name|parentId..." into departments; a record with missing parts is still
        // added with whatever was set.
        String[] subField = inPacket.subField.split("\t");
        if (subField.length > 0 && subField[0].startsWith("S")) {
            for (int i = 1; i < subField.length; i++) {
                String str1 = subField[i];
                Department2 department = new Department2();
                String[] subField2 = str1.split("\\|", -1);
                try {
                    department.setKey(subField2[0]);// 设置部门ID
                    department.id = subField2[0];// 设置部门ID
                    department.name = subField2[1];// 设置部门名称
                    department.parentId = subField2[2];// 设置部门父ID
                } catch (Exception e) {
                    e.printStackTrace();
                }
                departments.add(department);
            }
        }
    }

    public HashMap<String, GroupInfo> getRooms() {
        // Returns the map itself, so callers see later changes.
        return groupMap2;
    }

    public GroupInfo getRoom(String roomId) {
        return groupMap2.get(roomId);
    }

    /**
     * 设置异步消息接口
     */
    public void setCallback(MessageDispatcher2 callback) {
        this.callback = callback;
    }

    public void addListener(ChatListener listener) {
        // Vector.contains keeps a listener from being added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * send message
     */
    protected boolean send(byte[] data) throws IOException {
        // Sending needs a connected channel and state 2. A non-blocking write may take only part
        // of the frame, so it writes until every byte is out.
        if (channel != null && channel.isConnected() && state == 2) {
            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            // write
            while (dataBuffer.hasRemaining())
                channel.write(dataBuffer);
            return true;
        } else {
            if (state != 2) {
                // When state is not 2, the connection is shut down and false returned; a null or
                // unconnected channel in state 2 only returns false.
                shutdown();
            }
        }
        return false;
    }

    public HashMap<String, GroupMember> getMemberById() {
        return accountCache;
    }

    public void removeListener(ChatListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * 向服务器发送信息
     */
    public boolean sendBytes(byte[] data) throws IOException {
        return send(data);
    }

    public synchronized void wakeUp() {
        // Synchronized because notify needs this instance's monitor.
        notify();
    }

    public void markConnected() {
        // state 2 lets run enter receiveMessages and send write.
        state = 2;
    }

    /**
     * Has NetService open a new socket to the server unless it is connected, and hand it to the
     * transport worker; throws while there is still no connection, so reconnect backs off.
     */
    void connect() throws IOException {
        if (!NetService.connected) {
            NetService.instance.connect3();
        }
        if (!NetService.connected) {
            throw new IOException("not connected");
        }
    }

    @Override
    public synchronized void run() {
        // Loops while running: with state 2 it reads packets, otherwise it waits on this instance
        // until wakeUp or shutdown notifies. An interrupt closes the connection and the loop goes
        // on.
        while (running) {
            if (state == 2) {
                receiveMessages();
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    closeConnection();
                }
            }
        }
    }

    /**
     * 处理部门列表
     */
    private void handleDepartmentList(Packet inPacket) {
        int num = inPacket.num;
        // A single "S" packet posts 417 with departments. A single failure packet falls through to
        // the collector check.
        if (inPacket.priority == 0x00) {
            departments.clear();
            parseDepartments(inPacket);
            String[] subField = inPacket.subField.split("\t", -1);

            if (subField.length > 0) {
                if (subField[0].startsWith("S")) {
                    Message message = Message.obtain();
                    message.what = 417;
                    message.obj = departments;
                    BaseActivity.enqueueMessage(message);
                    return;
                }
            }
        } else {
            deptCollector.offer(inPacket);
        }
        if (deptCollector.isComplete()) {
            departments.clear();
            while (!deptCollector.queue.isEmpty()) {
                Packet departPacket = deptCollector.queue.poll();
                if (departPacket != null && departPacket.num == num) {
                    parseDepartments(departPacket);
                }
            }
            deptCollector.reset();
            Message message = Message.obtain();
            message.what = 417;
            message.obj = departments;
            BaseActivity.enqueueMessage(message);
        }
    }

    private void handleRootDepartList(Packet inPacket) {
        // Root departments (code 37 without LST_): a single packet or a completed multi-part reply
        // is saved, then 1219 is posted.
        int num = inPacket.num;
        if (inPacket.priority == 0x00) {
            parseRootDepartList(inPacket);
            Message message = Message.obtain();
            message.what = 1219;
            BaseActivity.enqueueMessage(message);
        } else {
            rootDepartCollector.offer(inPacket);
            if (rootDepartCollector.isComplete()) {
                while (!rootDepartCollector.queue.isEmpty()) {
                    Packet departPacket = rootDepartCollector.queue.poll();
                    if (departPacket != null && departPacket.num == num) {
                        parseRootDepartList(departPacket);
                    }
                }
                rootDepartCollector.reset();
                Message message = Message.obtain();
                message.what = 1219;
                BaseActivity.enqueueMessage(message);
            }
        }
    }

    private void parseRootDepartList(Packet inPacket) {
        // Each id|name record becomes department "Z" plus the id, with itself as parent, so
        // "5|Finance" gives "Z5". Conversation rows with that id are renamed. "F" posts field 1 as
        // 1220.
        String[] subField = inPacket.subField.split("\t");
        if (subField.length > 0 ){
            if (subField[0].startsWith("S")) {
                for (int i = 1; i < subField.length; i++) {
                    String str1 = subField[i];
                    Department2 department = new Department2();
                    String[] subField2 = str1.split("\\|", -1);
                    try {
                        department.parentId = "Z" + subField2[0];// 设置部门父ID
                        department.setId("Z" + subField2[0]);// 设置部门ID
                        department.setName(subField2[1]);// 设置部门名称
                        department.time = String.valueOf(inPacket.time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageStoreDb.saveDepartment(department,currentUser.getId());
                    messageStore.updateNearName(currentUser.getId(), department.getId(), department.getName());
                }
            }else if (subField[0].startsWith("F")){
                Message message = Message.obtain();
                message.obj = subField[1];
                message.what = 1220;
                BaseActivity.enqueueMessage(message);
            }

        }
    }



    private  void handleDepartSubList(Packet inPacket) {
        // Sub-lists work like root lists and post 1221.
        int num = inPacket.num;
        if (inPacket.priority == 0x00) {
            parseDepartSubList(inPacket);
            Message message = Message.obtain();
                message.what = 1221;
                BaseActivity.enqueueMessage(message);
        } else {
            departSubCollector.offer(inPacket);
            if (departSubCollector.isComplete()) {
                while (!departSubCollector.queue.isEmpty()) {
                    Packet departPacket = departSubCollector.queue.poll();
                    if (departPacket != null && departPacket.num == num) {
                        parseDepartSubList(departPacket);
                    }
                }
                departSubCollector.reset();
                Message message = Message.obtain();
                    message.what = 1221;
                    BaseActivity.enqueueMessage(message);
            }
        }
    }

    private void parseDepartSubList(Packet inPacket) {
        // LST_DEPT: field 2 is the parent id, then id|name|info per department. LST_MEM: field 2
        // is the dept id and field 3 its name, with members from field 5 as
        // id|name|position|status|enabled|phone|mail|mobile|remark|headUrl.
        String[] subField = inPacket.subField.split("\t");
        if (subField[0].equals("S")) {
            if (subField[1].equals("LST_DEPT")) {// 部门
                String parentId = subField[2];
                for (int i = 3; i < subField.length; i++) {
                    String str1 = subField[i];
                    String[] subField2 = str1.split("\\|", -1);
                    Department2 department = new Department2();
                    department.parentId = "Z" + parentId;// 设置部门父ID
                    department.setId("Z" + subField2[0]);// 设置部门ID
                    department.setName(subField2[1]);// 设置部门名称
                    department.time = String.valueOf(inPacket.time);
                    department.info = subField2[2];
                    messageStoreDb.saveDepartment(department,currentUser.getId());
                    messageStore.updateNearName(currentUser.getId(), department.getId(), department.getName());
                }
            } else if (subField[1].equals("LST_MEM")) {// 部门人员
                for (int i = 5; i < subField.length; i++) {
                    String str1 = subField[i];
                    String[] subField2 = str1.split("\\|", -1);
                    GroupMember member = new GroupMember();
                    member.deptId = "Z" + subField[2];// 设置部门ID
                    member.setDeptName(subField[3]);// 设置部门名称
                    member.setId(subField2[0]);// 设置用户ID
                    member.setName(subField2[1]);// 设置用户名称
                    member.setPosition(subField2[2]);// 设置职位
                    member.setStatus(Integer.parseInt(subField2[3]));// 设置用户状态
                    // Y or Z in the fifth part disables the member.
                    if ("Y".equals(subField2[4]) || "Z".equals(subField2[4])) {
                        member.setEnabled(false);
                    } else {
                        member.setEnabled(true);
                    }
                    member.phone = subField2[5];// 设置电话
                    member.mail = subField2[6];// 设置邮箱
                    member.mobilePhone = subField2[7];// 设置手机
                    member.remark = subField2[8];// 设置备注
                    member.headUrl = subField2[9];
                    // Head images are fetched only for others, compared with the stored profile.
                    if (!member.getId().equals(currentUser.getId())) {
                        GroupMember friendProfile = chatDao.getUserDetail(currentUser.getId(), member.getId());
                        if (null != friendProfile) {
                            cacheHeadImage(currentUser, member, friendProfile);
                        } else {
                            cacheHeadImage(currentUser, member, null);
                        }
                    }
                    MemberEvent evt = new MemberEvent();
                    evt.member = member;
                    evt.userId = currentUser.getId();
                    // Each member is dispatched as event 5.
                    evt.eventType = 5;
                    this.dispatcher.dispatchMemberEvent(evt);
                }
            }

        } else if (subField[0].equals("F")) {
            Message message = Message.obtain();
            message.obj = subField[1];
            message.what = 1222;
            BaseActivity.enqueueMessage(message);
        }
    }

    private void handleDepartImages(Packet inPacket) {
        // Collects a multi-part image. When complete, the parts with matching num are sorted,
        // written to a file named time_num.jpg on a worker thread, and shown as an img message
        // through handlePacket.
        int num = inPacket.num;
        String dir = "workgroup" + File.separator + currentUser.getId();

        if (inPacket.priority != 0) {
            imageCollector.offer(inPacket);
        }

        if (imageCollector.isComplete()) {
            ArrayList<Packet> imageBuffer = new ArrayList<Packet>();
            while (!imageCollector.queue.isEmpty()) {
                Packet imagePacket = imageCollector.queue.poll();
                if (imagePacket != null && imagePacket.num == num) {
                    imageBuffer.add(imagePacket);
                }
            }

            if (imageBuffer.size() > 0) {
                try {
                    Collections.sort(imageBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Packet lastImage = imageBuffer.get(0);
                String fileName = lastImage.time + "_" + lastImage.num + ".jpg";
                // 写文件任务
                FileWriteTask task = new FileWriteTask(imageBuffer, dir,fileName);
                new Thread(task).start();
                // 显示图片给本地客户
                byte flow = (byte) (lastImage.flow | 0x20 | 0x00);
                Packet destPacket = new Packet(flow, (byte) 100, lastImage.oid, lastImage.tid);
                destPacket.time = lastImage.time;
                String sender = lastImage.oid;
                // The sender's cached name is used when known, otherwise the id.
                if (accountCache.containsKey(lastImage.oid)) {
                    sender = accountCache.get(lastImage.oid).getName();
                }
                destPacket.name = sender;
                String msg = "<img src= '083' id='" + FileUtils.externalRoot + dir + File.separator + fileName + "'/>";
                destPacket.setSubField(msg);
                handlePacket(destPacket);
            }
            imageCollector.reset();
        }
    }

    private void handleGroupMembers(Packet inPacket) {
        // Members of a group in groupMap2, with the same single or multi-part pattern; the result
        // goes out as 331 or 328 as in handleGroupsList, and is also dispatched as 328.
        int num = inPacket.num;
        if (inPacket.priority == 0x00) {
            String[] subField = inPacket.subField.split("\t", -1);
            GroupInfo room = groupMap2.get(subField[1]);
            if (null != room) {// 群存在
                room.getMembers().clear();
                parseGroupDetail(inPacket, room);
                Message message = Message.obtain();
                if (firstLoad) {
                    firstLoad = false;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.manager.groupMap2.put(room.getId(), room);
                    }
                    message.what = 331;
                    message.obj = room;
                } else {
                    message.what = 328;
                    message.obj = room.getMembers();
                }
                GroupMessage groupMessage = new GroupMessage();
                groupMessage.group = room;
                groupMessage.userId = currentUser.getId();
                groupMessage.type = 328;
                dispatcher.dispatchGroupMessage(groupMessage);
                BaseActivity.enqueueMessage(message);
                return;
            }
        } else {
            groupCollector.offer(inPacket);
        }

        if (groupCollector.isComplete()) {
            String[] subField = inPacket.subField.split("\t", -1);
            GroupInfo room = groupMap2.get(subField[1]);
            if (null != room) {// 群存在
                room.getMembers().clear();
                while (!groupCollector.queue.isEmpty()) {
                    Packet groupPacket = groupCollector.queue.poll();
                    if (groupPacket != null && groupPacket.num == num) {
                        parseGroupDetail(groupPacket, room);
                    }
                }
                groupCollector.reset();
                Message message = Message.obtain();
                if (firstLoad) {
                    firstLoad = false;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.manager.groupMap2.put(room.getId(), room);
                    }
                    message.what = 331;
                    message.obj = room;
                } else {
                    message.what = 328;
                    message.obj = room.getMembers();
                }
                GroupMessage groupMessage = new GroupMessage();
                groupMessage.group = room;
                groupMessage.userId = currentUser.getId();
                groupMessage.type = 328;
                dispatcher.dispatchGroupMessage(groupMessage);
                BaseActivity.enqueueMessage(message);
            }
        }

    }

    final class FileWriteTask implements Runnable {
        private ArrayList<Packet> packets;
        private File to;
        String dirName = "workgroup"+ File.separator + currentUser.getId();
        String fileName = "";

        public FileWriteTask(ArrayList<Packet> imageBuffer, String dir, String fileName) {
            this.packets = imageBuffer;
            this.fileName = fileName;
            this.dirName = dir;
        }

        @Override
        public void run() {
            // Creates the workgroup and user folders first, then writes each part's data in list
            // order.
            if (packets != null) {
                RandomAccessFile raf = null;
                try {
                    FileUtils.createExternalDir("workgroup");
                    FileUtils.createExternalDir(dirName);
                    if (!FileUtils.externalFileExists(fileName,dirName)) {
                        to = FileUtils.createExternalFile(fileName, dirName);
                    }
                    raf = new RandomAccessFile(to, "rw");
                    for (int i = 0; i < packets.size(); i++) {
                        raf.write(packets.get(i).data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

	private boolean notifyRecall(RecallNotice notice){
		ChatListener l ;
		// Every listener is told; the result is false regardless.
		for (int i = 0; i < listeners.size(); i++) {
			l = (ChatListener) listeners.get(i);
			l.onRecall(notice);
		}
		return false;
	}
	private void handleUserPacket(Packet packet) {
		// A single packet is handled at once; parts wait in eventQueue and the ones with matching
		// num are handled when complete.
		int num = packet.num;
		if (packet.priority == 0) {
			handleRoomPacket(packet);
		}else {
			eventQueue.add(packet);
		}
		if (eventQueue.isComplete()) {
			while (!eventQueue.queue.isEmpty()) {
				Packet p = eventQueue.queue.poll();
				if (p != null) {
					int nums = p.num;
					if (nums == num) {
						handleRoomPacket(p);
					}
				}
			}
		}
	}

	/* 循环重连，失败后等待时间按3倍递增(3s~27s)；已有重连进行时等待其结束 */
	static void reconnect(ChatConnection client) {
		// Only one caller reconnects at a time: the first sets closing under the lock, and later
		// callers skip to the wait loop below until closing is cleared.
		Object lock = client.lock;
		attempt: {
			long delay;
			synchronized (lock) {
				if (client.closing) {
					break attempt;
				}
				client.closing = true;
				delay = 3000L;
			}
			while (!stopped) {
				try {
					try {
						// A failure in either connect call lands in the outer catch, which
						// waits the delay and lengthens it before the next attempt.
						client.connect();
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					client.connect();
				} catch (Exception e) {
					e.printStackTrace();
					SystemClock.sleep(delay);
					// Delays run 3 s, 9 s and 27 s; the next tripling, to 81 s, exceeds 27 s and
					// resets to 3 s.
					delay *= 3L;
					if (delay > 27000L) {
						delay = 3000L;
					}
					continue;
				}
				break;
			}
			synchronized (client.lock) {
				// Clearing closing under the lock and notifying lets a waiting caller leave its
				// loop.
				client.closing = false;
				client.lock.notify();
			}
		}
		while (!stopped) {
			synchronized (client.lock) {
				if (client.closing) {
					try {
						client.lock.wait();
					} catch (InterruptedException e) {}
					continue;
				}
			}
			break;
		}
	}

	private void handleOffline(String s) {
		// Posts 901 with the text, marks the user and every cached contact offline, then posts 309
		// with the cache.
		BaseActivity.sendTextMessage(901, s);
		currentUser.setOnline(false);
		for (Iterator<String> iterator = accountCache.keySet().iterator(); iterator
				.hasNext();) {
			accountCache.get(iterator.next()).setOnline(false);
		}
		Message msg = Message.obtain();
		msg.what = 309;
		msg.obj = accountCache;
		BaseActivity.enqueueMessage(msg);
	}

	private void parseEntryLine(String s, String s1) {
		ShareItem event;
		LikeItem adapter;
		CommentItem record;
		// 按记录类型(S/L/C)解析
		String[] subFields = s.split("\t", -1);
		// Field 1 is the row kind: S for a share, L for a like, C for a comment. Image info is
		// id|name|type, and a row's time is the packet time.
		if ("S".equals(subFields[1])) {
			event = new ShareItem();
			event.shareId = subFields[2];
			if (subFields[3] != null && !"".equals(subFields[3])) {
				String[] infos = subFields[3].split("\\|", -1);
				event.imageId = infos[0];
				event.imageName = infos[1];
				event.imageType = infos[2];
			}
			event.title = subFields[5];
			event.content = subFields[6];
			event.author = subFields[7];
			event.createTime = subFields[8];
			event.fileType = subFields[9];
			event.status = subFields[10];
			eventQueue2.add(event);
		}else if ("L".equals(subFields[1])) {
			adapter = new LikeItem();
			adapter.id = subFields[2];
			if (subFields[3] != null && !"".equals(subFields[3])) {
				String[] infos = subFields[3].split("\\|", -1);
				adapter.imageId = infos[0];
				adapter.imageName = infos[1];
				adapter.imageType = infos[2];
			}
			adapter.time = s1;
			listItems.add(adapter);
		}else if ("C".equals(subFields[1])) {
			PrintStream out = System.out;
			record = new CommentItem();
			record.commentId = subFields[2];
			record.shareId = subFields[3];
			if (subFields[4] != null && !"".equals(subFields[4])) {
				String[] infos = subFields[4].split("\\|", -1);
				record.imageId = infos[0];
				record.imageName = infos[1];
				record.imageType = infos[2];
			}
			if (subFields[5] != null && !"".equals(subFields[5])) {
				String[] infos = subFields[5].split("\\|", -1);
				record.replyImageId = infos[0];
				record.replyImageName = infos[1];
				record.replyImageType = infos[2];
			}
			record.content = subFields[7];
			record.time = s1;
			ackQueue.add(record);
		}
	}

	private void parseNoticeLine(String s, String s1) {
		NoticeItem notice;
		String[] subFields = s.split("\t", -1);
		// "S\tid\timage\ttitle\tcontent\tauthor\tcreated\ttype" becomes a notice appended to
		// notices.
		if ("S".equals(subFields[0])) {
			notice = new NoticeItem();
			notice.id = subFields[1];
			if (subFields[2] != null && !"".equals(subFields[2])) {
				String[] infos = subFields[2].split("\\|", -1);
				notice.imageId = infos[0];
				notice.imageName = infos[1];
				notice.imageType = infos[2];
			}
			notice.title = subFields[3];
			notice.content = subFields[4];
			notice.author = subFields[5];
			notice.createTime = subFields[6];
			notice.time = s1;
			notice.type = subFields[7];
			notices.add(notice);
		}
	}
	
	private void parseGroupDetail(Packet packet, GroupInfo room) {
		// Field 2 is the group name; members from field 4 are
		// id|name|type|presence|...|signature|remark. A type that is not a number gives 0.
		String[] parts = packet.subField.split("\t");
		room.setName(parts[2]);
		room.membersLoaded = true;
		room.type = 14;
		
		for (int i = 4; i < parts.length; i++) {
			String[] details = parts[i].split("\\|", -1);
			GroupMember group = new GroupMember();
			group.setId( details[0] );
			group.setName( details[1] );
			group.memberFlag = "0";
			
			try{
				group.setType( Integer.parseInt(details[2]));
			}catch(Exception e){
				group.setType(0);
			}
			
			// Y and Z mean offline.
			group.setOnline(!"Y".equals(details[3]) && !"Z".equals(details[3]));
			try{
				group.signature = details[5];
			}catch(Exception e){
				group.signature = "";
			}
			
			try{
				group.remark = details[6];
			}catch(Exception e){
				group.remark = "";
			}
			
			room.getMembers().add(group);
			
			// Head images are checked only for other members.
			if (! group.getId().equals(currentUser.getId()) ) {
				
				GroupMember member = groupDao2.findMember(room.getId(), currentUser.getId(), group.getId());
				cacheHeadImage(currentUser, group, member );
			}
		}
	}

	/**
	 * The group version and sync time are written to the store before any member is dispatched.
	 * Member fields are account|id|flag|name|headId|presence|signature|note|extInfo; the flag is
	 * the member's role ("0" member, "1" admin, "2" owner). Only signature may be missing.
	 */
	private void parseGroupMembers(Packet packet, GroupInfo group) {
		PrintStream out = System.out;
		new StringBuilder("groupMember-------------").append(packet.subField);
		String[] subFields = packet.subField.split("\t");
		PrintStream out1 = System.out;
		new StringBuilder("initGrouperMp====").append(subFields);
		// The version and member version are written before the members are dispatched.
		group.version = String.valueOf(packet.time);
		group.memberVersion = subFields[3];
		groupDao2.updateGroup( group, currentUser.getId());

		for (int i = 4; i < subFields.length; i++) {
			String info = subFields[i];
			String[] subFields2 = info.split("\\|", -1);
			GroupMember member = new GroupMember();
			member.setAccount( subFields2[0]);
			member.setId( subFields2[1] );
			member.role  =  subFields2[2];
			member.setName( subFields2[3] );
			member.setHeadId( subFields2[4] );
			member.setOnline( !"Z".equals(subFields2[5]));
			try{
				member.signature= subFields2[6];
			}catch(Exception e){
				member.signature = "";
			}
			// The note and extInfo parts are read without a guard.
			member.setNote( subFields2[7] );
			member.extra = subFields2[8];
			GroupMessage message = new GroupMessage();
			message.group = group;
			message.userId = currentUser.getId();
			message.member = member;
			// Members with a role flag are sent as event 328; an entry without one as 322.
			if (!"".equals(member.role))
				message.type = 328;
			else
			    message.type = 322;
			dispatcher.dispatchGroupMessage(message);
			PrintStream out2 = System.out;
			new StringBuilder("====此成员为：").append(subFields2[3]);
			// 403 is posted once per member.
			ConversationFragment.postEmptyMessage(403);
		}

	}
		
	//网络数据读取
	private void readFully(SocketChannel channel, int length, ByteBuffer buff)
			throws IOException {
		try {
			int readed = 0;
			long startTime = System.currentTimeMillis();
			// Reads until length bytes reached buff; an end-of-stream read throws, and after 50 s
			// the connection is shut down.
			while (readed < length) {
				ByteBuffer buffer = ByteBuffer.allocate(length - readed);
				int nowRead = 0;
				while ((nowRead = channel.read(buffer)) > 0) {
					readed += nowRead;
					buffer.flip();
					buff.put(buffer);
				}
				// The server closed the connection: the caller closes ours and reconnects.
				if (nowRead < 0) {
					throw new IOException("connection closed");
				}
				if(System.currentTimeMillis() - startTime > 50000L){
					this.shutdown();
					NetService.connected = false;
					PrintStream out = System.out;
					if (channel.read(buffer) > 0){

					}else {
						PrintStream out1 = System.out;
					}
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure shuts the connection down instead of being passed up.
			this.shutdown();
			e.printStackTrace();
		}
	}
	
	private void dispatchPacket(Packet packet) {
		// Code 117 entries by prefix: "S\tGPM" a group (N adds, D deletes), "S\tFDS" a friend (N
		// or D), "F\t" posts 307, "S\tAGP" a joined group, and anything else an app notice.
		String msgType = packet.subField;
		msgType = msgType.trim();
		PrintStream out = System.out;
		String[] subFields = msgType.split("\t", -1);
		if (msgType.startsWith("S\tGPM")) {
			PrintStream out1 = System.out;
			GroupInfo groupInfo = new GroupInfo(subFields[3], subFields[4],
					subFields[5], subFields[6]);
			groupInfo.groupType = subFields[7];
			groupInfo.setHeadId(subFields[8]);
			groupInfo.notice = subFields[9];
			PrintStream out2 = System.out;
			new StringBuilder("====HeadID:").append(subFields[8]);
			groupMap2.put(groupInfo.getId(), groupInfo);
			// N inserts the group and sends "0" for it before dispatching 306.
			if ("N".equals(subFields[2])) {
				groupDao2.insertGroup(groupInfo,
						currentUser.getId());
				PrintStream out3 = System.out;
				new StringBuilder("==测试1==是否拉取增量成员：").append(subFields[0]);

				if (NetService.connectionManager != null) {
					NetService.connectionManager.sendRename(subFields[3], "0");
				}
				GroupMessage message = new GroupMessage();
				message.group = groupInfo;
				message.userId = currentUser.getId();
				message.type = 306;
                dispatcher.dispatchGroupMessage(message);
            } else if ("D".equals(subFields[2])) {
				GroupMessage message = new GroupMessage();
				message.group = groupInfo;
				message.userId = currentUser.getId();
				message.type = 321;
				dispatcher.dispatchGroupMessage(message);
			}
		} else if (msgType.startsWith("S\tFDS")) {

			GroupMember member = new GroupMember();
			member.setId( subFields[3]);
			member.setName(subFields[4]);
			member.setHeadId(subFields[5]);
			member.signature= subFields[7];
			try{
				String presence;
				if(subFields[6] == null){
					presence = "Z";
				}else{
					presence = subFields[6].trim();
				}
				// Only presence "A" counts as online.
				member.setOnline( "A".equals(presence));
				member.status = presence;
			}catch(Exception e){
				member.status = "Z";
			}
			
			member.setNote( subFields[8]);
			member.department = subFields[9];
			accountCache.put(member.getId(), member);
			if ("N".equals(subFields[2])) {
				MemberEvent event1 = new MemberEvent();
				event1.userId = currentUser.getId();
				event1.eventType = 300;
				event1.member = member;
				dispatcher.dispatchMemberEvent(event1);
			} else if ("D".equals(subFields[2])) {
				MemberEvent event = new MemberEvent();
				event.userId = currentUser.getId();
				event.eventType = 2;
				event.member = member;
				dispatcher.dispatchMemberEvent(event);
			}

		} else if (msgType.startsWith("F\t")) {
			BaseActivity.sendTextMessage(307, subFields[1]);
		} else if (msgType.startsWith("S\tAGP")) {
			// Only field 6 "C" is handled, like handleGroupAgp.
			if(subFields[6].equals("C")){
				SessionInfo c =new SessionInfo();
				
				c.setId("G"+subFields[2]);
				try {
					messageStore.initSession(c, AppContext.CurrentUser.getId());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				GroupInfo groupInfo = new GroupInfo();
				
				groupInfo.setId(subFields[2]);
				groupInfo.setName(subFields[3]);
				groupInfo.owner = subFields[4];
				groupInfo.version = subFields[5];
				groupInfo.groupType = "C";
				groupInfo.notice = "";
				groupInfo.setHeadId(subFields[7]);
				groupInfo.memberVersion="0";
				groupInfo.membersLoaded = true;
				GroupMessage groupMessage = new GroupMessage();
				groupMessage.group =groupInfo;
				groupMessage.userId = AppContext.CurrentUser.getId();
				groupMessage.type = 319;
				dispatcher.dispatchGroupMessage(groupMessage);
				
				groupMessage.type = 306;
				dispatcher.dispatchGroupMessage(groupMessage);
				SessionInfo session = new GroupInfo();
				session.setGid( "G" + subFields[2]);
				session.setId("G" + subFields[2]);
				session.setName(subFields[3]);
				session.type = 27;
				session.time = subFields[5];
				session.setHeadId(subFields[7]);
				session.atCount = 0;
				session.atMax = 0;
				session.readSeq = 0;
				messageStore.saveSession(session, currentUser.getId(),"",0);
				Message msg = Message.obtain();
				msg.what = 2000;
				ConversationFragment.postMessage(msg);
				
			}
		} else {
			PrintStream out1 = System.out;
			new StringBuilder().append(msgType).append("==initAllInfos");
			Notice appMessage = new Notice();
			appMessage.type = subFields[1];
			appMessage.contentId = subFields[2];
			appMessage.title = subFields[3];
			appMessage.sender = subFields[4];
			// The serial number is the last field.
			appMessage.serialNo = Integer.parseInt(subFields[subFields.length-1]);
			appMessage.time = packet.time;
			// Longer notices take content from field 7 and summary from field 5, except EXAM,
			// whose content is field 5.
			if(subFields.length > 7){
				if(appMessage.type.equals("EXAM")){//考试类型的内容字段位置不同
					appMessage.content = subFields[5];
				}else{
					appMessage.content = subFields[7];
					appMessage.summary = subFields[5];
				}
			}else if(subFields.length == 7){
				appMessage.content = subFields[5];
			}
			AppEvent appEvent = new AppEvent();
			appEvent.notice = appMessage;
			appEvent.userId = currentUser.getId();
			appEvent.push = "0";
			MessageDispatcher eventDispatcher = dispatcher;
			// The event is added to the dispatcher's list and processed at once.
			eventDispatcher.appEvents.add(appEvent);
			eventDispatcher.processAppEvents();
		}
	}

	private void handleRoomPacket(Packet packet) {
		// Fields: gid, id, head, name, _, startId, time, type, atCount, atMax, readSeq; G ids are
		// type 10, and ids that are not D or Z are type 9.
		String msgType = packet.subField;
		msgType = msgType.trim();
		PrintStream out = System.out;
		String[] subFields = msgType.split("\t", -1);
		SessionInfo room = new GroupInfo();

        room.setGid(subFields[0]);
		room.setId(subFields[1]);
		room.setName(subFields[3]);
		if (subFields[0].startsWith("G")){
            room.type = 10;
        }else if (!subFields[0].startsWith("D") && !subFields[0].startsWith("Z")) {
            room.type = 9;
        }
		room.time = subFields[6];
        room.setHeadId(subFields[2]);
		room.atCount= Integer.parseInt(subFields[8]);
		room.atMax =  Integer.parseInt(subFields[9]);
		room.readSeq =  Integer.parseInt(subFields[10]);

		String type = subFields[7];
		int startId =  Integer.parseInt(subFields[5]);
		messageStore.saveSession(room, currentUser.getId(),type,startId);
		Message msg = Message.obtain();
		msg.what = 2000;
		ConversationFragment.postMessage(msg);
		
	}

	private void handleDissQuery(Packet packet,String type) {
		// Discussions ("diss") or likes: "S" replies are parsed into listItems and ackQueue and
		// dispatched, then 446 or 448 is posted; failures post field 1 as 447 or 449.
		int packageNum = packet.num;
    	String msg = packet.subField;
    	PrintStream out = System.out;
    	if(msg!=null&&msg.startsWith("S")){
        	if(packet.priority==0){
    			listItems.clear();
    			ackQueue.clear();
        		parseEntryLine(msg,String.valueOf(packet.time));
        		ShareResult result = new ShareResult();
    			result.likes = listItems;
    			result.comments = ackQueue;
    			result.userId = currentUser.getId();
    			result.count = 0;
    			dispatcher.dispatchShareResult(result,false);
    			Message m = Message.obtain();
    			if("diss".equals(type)){
    				m.what = 446;
    				m.obj = ackQueue;
    			}else{
    				m.what = 448;
    				m.obj = listItems;
    			}
    			BaseActivity.enqueueMessage(m);
        	}else{
        		commentQueue.add( packet );
        		if(commentQueue.isComplete() ){
        			listItems.clear();
        			ackQueue.clear();
        			while (!commentQueue.queue.isEmpty()) {
    					Packet p = commentQueue.queue.poll();
    					if (p != null) {
    						int nums = p.num;
    						if (nums == packageNum) {
    							String s2 = String.valueOf(p.time);
    							parseEntryLine(p.subField, s2);
    						}
    					}
    				}
    				commentQueue.reset();
    				ShareResult result = new ShareResult();
        			result.likes = listItems;
        			result.comments = ackQueue;
        			result.userId = currentUser.getId();
        			result.count = 0;
        			dispatcher.dispatchShareResult(result,false);
        			Message m = Message.obtain();
        			if("diss".equals(type)){
        				m.what = 446;
        				m.obj = ackQueue;
        			}else{
        				m.what = 448;
        				m.obj = listItems;
        			}

        			BaseActivity.enqueueMessage(m);
            		
            	}
        	}
    	}else{
    		Message m = Message.obtain();
    		if("diss".equals(type)){
    			m.what = 447;	
			}else{
				m.what = 449;
			}
    		m.obj = msg.split("\t", -1)[1];
    		BaseActivity.enqueueMessage(m);
    	}
	}

	private void handleShareQuery(Packet packet,boolean flag) {
		// Share details: "S" replies fill eventQueue2, listItems and ackQueue, are dispatched with
		// the flag, and posted as 444. "Share not Exist" or other errors post 445.
		int packageNum = packet.num;
    	String msg = packet.subField;
    	PrintStream out = System.out;
    	new StringBuilder().append(msg).append("+++CMD_SYS_QRY_SHARE_ID");
    	if(msg!=null&&msg.startsWith("S")){
    		
    		if(packet.priority==0){
    			eventQueue2.clear();
    			listItems.clear();
    			ackQueue.clear();
        		parseEntryLine(msg,String.valueOf(packet.time));
        		ShareResult result = new ShareResult();
    			result.shares = eventQueue2;
    			result.likes = listItems;
    			result.comments = ackQueue;
    			result.userId = currentUser.getId();
    			result.count = 0;
    			dispatcher.dispatchShareResult(result,flag);
    			Message m = Message.obtain();
    			m.what = 444;
    			m.obj = eventQueue2;
    			BaseActivity.enqueueMessage(m);
        		
        	}else{
        		commentQueue.add(packet);
            	if(commentQueue.isComplete()){
            		eventQueue2.clear();
            		listItems.clear();
            		ackQueue.clear();
    				while (!commentQueue.queue.isEmpty()) {
    					Packet p = commentQueue.queue.poll();
    					if (p != null) {
    						int nums = p.num;
    						if (nums == packageNum) {
    							String s2 = String.valueOf(p.time);
    							parseEntryLine(p.subField, s2);
    						}
    					}
    				}
    				
    				commentQueue.reset();
    				ShareResult result = new ShareResult();
    				result.shares = eventQueue2;
        			result.likes = listItems;
        			result.comments = ackQueue;
        			result.userId = currentUser.getId();
        			result.count = 0;
        			dispatcher.dispatchShareResult(result,flag);
        			Message m = Message.obtain();
        			m.what = 444;
        			m.obj = eventQueue2;
        			BaseActivity.enqueueMessage(m);
            		
            	}
        	}
    	}else{
    		String[] subfield = msg.split("\t", -1);
    		PrintStream out1 = System.out;
    		new StringBuilder().append(subfield[1]).append("+++subfied[1]++").append(packet.priority);
    		if(subfield[1]!=null&&!"".equals(subfield[1])){
    			if(subfield[1].equals("Share not Exist")){
    				if(packet.priority==0){
    					Message m = Message.obtain();
    					m.what = 445;	
            			m.obj = subfield[1];
            			BaseActivity.enqueueMessage(m);
    				}else{
    					commentQueue.add(packet);
    					if(commentQueue.isComplete()){
    						eventQueue2.clear();
    	            		listItems.clear();
    	            		ackQueue.clear();
    	    				while (!commentQueue.queue.isEmpty()) {
    	    					Packet p = commentQueue.queue.poll();
    	    					if (p != null) {
    	    						int nums = p.num;
    	    						if (nums == packageNum) {
    	    							String s2 = String.valueOf(p.time);
    	    							parseEntryLine(p.subField, s2);
    	    						}
    	    					}
    	    				}
    	    				
    	    				commentQueue.reset();
    	    				ShareResult result = new ShareResult();
    	    				result.shares = eventQueue2;
    	        			result.likes = listItems;
    	        			result.comments = ackQueue;
    	        			result.userId = currentUser.getId();
    	        			result.count = 0;
    	        			dispatcher.dispatchShareResult(result,flag);
    	        			Message m = Message.obtain();
    	        			m.what = 444;
    	        			m.obj = eventQueue2;
    	        			BaseActivity.enqueueMessage(m);
    					}
    				}
    			}else{
    				Message m = Message.obtain();
        			m.what = 445;	
        			m.obj = subfield[1];
        			BaseActivity.enqueueMessage(m);
    			}
    			
    			
    		}
    	}
	}
	
	private void cacheHeadImage(GroupMember currentUser2, GroupMember member, GroupMember member2) {
		// Skips the download when external storage is not mounted, or when a stored profile's head
		// id matches and the head file exists.
		boolean download = true;
		boolean exist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (exist == false) {
			download = false;
		} else {
			if (member2 != null && member2.getHeadId() == member.getHeadId()) {
				String dir = "workgroup" + File.separator + "head";
				if (FileUtils.externalFileExists(member.getId() + ".jpeg", dir)) {
					download = false;
				}
			}
		}

		if (download == true) {
			final HeadImageDownloader downloader = new HeadImageDownloader( currentUser2, member);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The download task runs on the notifier's task queue from a new thread.
					SoundThread queue = notifier;
					queue.tasks.add(downloader);
					queue.runTasks();
				}
			}
			).start();
		}

	}

	private boolean offerToListeners(ChatMessage message) {
		// Returns true as soon as a listener claims the message; later listeners do not see it.
		boolean flag = false;
		ChatListener l;
		for (int i = 0; i < listeners.size(); i++) {
			l = (ChatListener) listeners.get(i);
			if (l.onChatMessage(message)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private void handleGroupResponse(Packet packet){
		// Code 117: a single packet is dispatched at once; parts wait in eventQueue. Either way,
		// 306 is posted when done.
		int packageNum = packet.num;
		if (packet.priority == 0) {
			dispatchPacket(packet);
			Message m = Message.obtain();
			m.what = 306;
			ConversationFragment.postMessage(m);
		} else {
			eventQueue.add(packet);
			if (eventQueue.isComplete()) {
				while (!eventQueue.queue.isEmpty()) {
					Packet p = eventQueue.queue.poll();
					if (p != null) {
						int nums = p.num;
						if (nums == packageNum) {
							dispatchPacket(p);
						}
					}
				}
				eventQueue.reset();
				Message m = Message.obtain();
				m.what = 306;
				ConversationFragment.postMessage(m);
			}
		}
	}
	private boolean processPacket(PacketWrapper packet)  {
		// Encodes and sends; true only when send wrote the frame, and any failure is printed and
		// gives false.
		boolean flag = false;
		try {
			byte[] data = PacketCodec.writePacket(packet.packet).array();
			if (send(data)) {
				flag = true;
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
