package bank.net;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import bank.chat.userdb.AccountDao;
import bank.chat.userdb.CacheDao;
import bank.userdb.ChatManager;
import bank.userdb.ChatMemberDao;
import bank.chat.userdb.LedgerDb;
import bank.userdb.MessageDao;
import bank.userdb.MessageStore;
import bank.chat.userdb.ShareDiscussDb;
import bank.chat.userdb.ShareLikeDb;
import bank.chat.userdb.ShareNoticeDb;
import bank.userdb.SqliteUserStore;
import bank.custom.listener.ChatListener;
import bank.scroll.content.ConversationFragment;
import bank.tools.ChatDatabase;
import bank.tools.Preferences;

import cn.velnonia.videolive.LiveRoomManager;
import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.EmptyActivityToSWA;
import cn.velnonia.workgroup.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ChatConnection extends Thread {
    /********* Inner Classes ********* */
    // Checks every 20 seconds whether the connection has been idle for more than 90 seconds.
    public final class HeartbeatTask implements Runnable {
        @Override
        public final void run() {
            // stopped is static, so setting it ends the heartbeat loop of every instance, not just
            // this one.
            while (!stopped) {
                try {
                    // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock
                    // changes cannot trigger or hide a timeout. Because checks run every 20 s, a
                    // timeout fires between about 90 and 110 s of idleness. For example, last
                    // activity at 1,000,000 ms and a check at 1,095,000 ms gives 95,000 > 90,000.
                    if (heartbeatEnabled && (SystemClock.elapsedRealtime() - lastActivityTime) > 90000L) {
                        onHeartbeatTimeout(ChatConnection.this);
                    }
                    // The check interval is 20 s; the heartbeat only reads lastActivityTime and
                    // never updates it.
                    Thread.sleep(20000L);
                }
                catch (Exception e) {
                    // Any exception, including an interrupt of the sleep, is treated as a timeout
                    // unless the connection is stopping.
                    if (!stopped) {
                        onHeartbeatTimeout(ChatConnection.this);
                    }
                }
            }
        }
    }
    /********* Static Fields ********* */
    public static bank.chat.model.GroupMember currentAccount;
    public static bank.chat.model.GroupInfo currentRoom;
    public static HashMap<String, String> nameById;
    public static boolean stopped;
    private static bank.chat.model.GroupMember savedMember;
    private static Context context;
    public static ArrayList<bank.chat.model.ChatMessage> activeConnections;
    public static String currentGroupId = "";
    public static String serverName = null;
    public static boolean connected = true;
    public static boolean reconnecting = false;
    public static boolean firstLoad = false;
    public static int errorCount = 0;
    private static String statusText = "";
    private static int sequenceNo = 1;
    /********* Instance Fields ********* */
    boolean heartbeatEnabled;
    public SoundThread notifier;
    public ChatDatabase messageStore;
    public MessageDispatcher dispatcher;
    public bank.chat.model.GroupMember currentUser;
    protected ConnectionCallback callback;
    protected ArrayList<bank.chat.model.Department> departments;
    public Map<String, bank.chat.model.GroupMember> accountMap = new HashMap<>();
    public List<String> addedIds = new ArrayList<>();
    public bank.chat.model.GroupMember selectedUser = null;
    public Queue<QueuedMessage> incomingQueue;
    public Queue<QueuedMessage> outgoingQueue;
    protected ByteArrayOutputStream buffer;
    protected DataOutputStream outStream;
    protected Vector<ChatListener> listeners;
    protected HashMap<String, bank.chat.model.GroupMember> accountCache;
    protected HashMap<String, bank.chat.model.DiscussContact> sessionCache;
    protected HashMap<String, bank.chat.model.GroupInfo> groupMap2;
    protected HashMap<String, String> extraInfo;
    protected HashMap<String, bank.chat.model.GroupInfo> groupCache;
    protected ArrayList<bank.chat.model.ChatMessage> entries;
    protected ArrayList<bank.chat.model.ChatMessage> noticeList;
    protected ArrayList<bank.chat.model.GroupMember> accountList;
    protected Selector selector = null;
    protected SocketChannel channel = null;
    protected boolean running;
    protected byte state = 1;
    /********* Private Fields ********* */
    private Preferences settings;
    private long lastActivityTime;
    private boolean finished;
    private boolean loggedIn = false;
    private boolean memberListLoaded = false;
    private Packet currentPacket;
    private String currentTag;
    private Map<String, bank.chat.model.GroupInfo> roomMap = new HashMap<>();
    private ArrayList<bank.chat.model.PendingItem> pendingItems = new ArrayList<>();
    private List<bank.chat.model.AckItem> ackQueue = new ArrayList<>();
    private List<bank.chat.model.ListItem> listItems = new ArrayList<>();
    private List<bank.chat.model.NoticeItem> notices = new ArrayList<>();
    private List<bank.chat.model.ShareItem> pendingShares = new ArrayList<>();
    private List<bank.chat.model.NoticeEntry> pendingNotices = new ArrayList<>();
    private List<String> pendingGroupIds = new ArrayList<>();
    private Object lock = new Object();
    private cn.velnonia.webrtc.CallRecordDao callManager;
    private cn.velnonia.videolive.LiveRoomManager liveRoomManager;
    private bank.chat.userdb.AccountDao chatDao2;
    private bank.userdb.SqliteUserStore chatDao;
    private bank.chat.userdb.CacheDao groupDao;
    private bank.userdb.ChatManager groupDao2;
    private bank.userdb.MessageDao messageDao;
    private bank.userdb.ChatMemberDao chatMemberDao;
    private bank.chat.userdb.ShareDiscussDb configDb;
    private bank.chat.userdb.ShareNoticeDb shareHelper;
    private bank.chat.userdb.ShareLikeDb cacheStore;
    private bank.userdb.MessageStore messageStoreDb;
    private PacketQueue eventQueue;
    private PacketQueue commentQueue;
    private PacketQueue ackTracker;
    private PacketQueue discussQueue;
    private PacketQueue shareQueue;
    private PacketQueue closeTracker;
    private ArrayList<Object> pendingObjects;
    private ArrayList<bank.chat.model.SearchResult> searchResults;
    private ArrayList<bank.chat.model.ShareEntry> shareEntries;
    private ArrayList<bank.chat.model.ShareEntry> commentEntries;
    private HeartbeatTask heartbeatTask;
    private HashMap<String, bank.chat.model.GroupMember> groupMap;
    /********* Static Initialization ********* */
    static {
        // A static block runs before any instance can open a socket. The property makes host-name
        // lookups prefer IPv4 and only takes effect if set before the first network lookup.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /********* Constructor ********* */
    public ChatConnection(Selector selector, SocketChannel channel, Context context) {
        // The context is static, so the most recently constructed instance decides the context
        // used by every handler.
        ChatConnection.context = context;
        this.settings = Preferences.getInstance(context);
        this.messageStore = new ChatDatabase(context, "BANK.db", (byte) 0);
        this.running = true;
        this.currentUser = new bank.chat.model.GroupMember();
        // nameById is static and replaced on every construction, so entries from an earlier
        // instance are dropped.
        nameById = new HashMap<String, String>();
        this.buffer = new ByteArrayOutputStream();
        this.outStream = new DataOutputStream(this.buffer);
        this.listeners = new Vector<ChatListener>();
        this.incomingQueue = new ConcurrentLinkedQueue<QueuedMessage>();
        this.outgoingQueue = new ConcurrentLinkedQueue<QueuedMessage>();
        this.accountCache = new HashMap<String, bank.chat.model.GroupMember>();
        this.groupMap = new HashMap<String, bank.chat.model.GroupMember>();
        this.sessionCache = new HashMap<String, bank.chat.model.DiscussContact>();
        this.groupMap2 = new HashMap<String, bank.chat.model.GroupInfo>();
        this.extraInfo = new HashMap<String, String>();
        this.groupCache = new HashMap<String, bank.chat.model.GroupInfo>();
        // activeConnections is also static and reset here.
        activeConnections = new ArrayList<bank.chat.model.ChatMessage>();
        this.entries = new ArrayList<bank.chat.model.ChatMessage>();
        this.noticeList = new ArrayList<bank.chat.model.ChatMessage>();
        this.accountList = new ArrayList<bank.chat.model.GroupMember>();
        new HashMap<String, String>();

        this.chatDao2 = AccountDao.getInstance(context);
        this.chatDao = SqliteUserStore.getInstance(context);
        this.groupDao = CacheDao.getInstance(context);
        this.groupDao2 = ChatManager.getInstance();
        this.messageDao = MessageDao.getInstance(context);
        this.chatMemberDao = ChatMemberDao.getInstance(context);
        // These assignments replace the DAOs obtained from the constructor context just above. The
        // final instances are the ones for BaseActivity.appContext.
        this.chatDao = SqliteUserStore.getInstance(BaseActivity.appContext);
        this.groupDao = CacheDao.getInstance(BaseActivity.appContext);
        Context baseContext = BaseActivity.appContext;
        this.groupDao2 = ChatManager.getInstance();
        this.chatMemberDao = ChatMemberDao.getInstance(BaseActivity.appContext);
        this.configDb = ShareDiscussDb.getInstance(context);
        this.shareHelper = ShareNoticeDb.getInstance(context, false);
        this.messageDao = MessageDao.getInstance(BaseActivity.appContext);
        this.eventQueue = new PacketQueue();
        this.commentQueue = new PacketQueue();
        this.ackTracker = new PacketQueue();
        this.discussQueue = new PacketQueue();
        this.shareQueue = new PacketQueue();
        this.closeTracker = new PacketQueue();
        this.pendingObjects = new ArrayList<Object>();
        this.searchResults = new ArrayList<bank.chat.model.SearchResult>();
        this.shareEntries = new ArrayList<bank.chat.model.ShareEntry>();
        this.commentEntries = new ArrayList<bank.chat.model.ShareEntry>();
        this.messageStoreDb = MessageStore.getInstance(context);
        this.callManager = CallRecordDao.getInstance();
        this.liveRoomManager = LiveRoomManager.getInstance();

        // The selector and channel are stored as given; nothing here opens or registers them.
        this.selector = selector;
        this.channel = channel;
    }

    /********* Private Methods ********* */
    private static void handleSubscribe(Packet packet) {
        String dataStr = packet.subField;
        Message internalMessage = new Message();
        // Only flow 4 replies are handled; other flows are ignored without posting anything.
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                // replace removes every "S\t" in the data, not only the leading one.
                dataStr = dataStr.replace("S\t", "");
                new StringBuilder().append(dataStr).append("===sub");
                internalMessage.what = 1102;
                internalMessage.obj = dataStr;
                BaseActivity.enqueueMessage(internalMessage);
            } else {
                internalMessage.what = 1103;
                // On failure, the second tab-separated field is passed on; -1 keeps empty trailing
                // fields so the index stays stable.
                internalMessage.obj = dataStr.split("\t", -1)[1];
                BaseActivity.enqueueMessage(internalMessage);
            }
        }
    }

    private static void handleCommentReply(Packet packet) {
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String service = dataStr.replace("S\t", "");
                if (service.endsWith("\t")) {
                    // When the service string ends with a tab, its last two characters are
                    // dropped.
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

    /**
     * A priority of 0 means the whole result is in this packet. Any other priority means it is one
     * part of several, collected in commentQueue until the set is complete.
     */
    private void handleListResult(Packet packet) {
        int entityId = packet.num;
        Message msg;
        String data = packet.subField;
        if ((data == null) || !data.startsWith("S")) {
            msg = Message.obtain();
            msg.what = 464;
            msg.obj = data.split("\t", -1)[1];
            BaseActivity.enqueueMessage(msg);
        } else {
            if (packet.priority == 0) {
                this.notices.clear();
                String timeStr = String.valueOf(packet.time);
                parseNoticeLine(data, timeStr);
                bank.chat.model.GroupListResult result = new bank.chat.model.GroupListResult();
                result.items = this.notices;
                result.selfId = this.currentUser.getId();
                result.code = 0;
                this.dispatcher.dispatch(result);
                msg = Message.obtain();
                msg.what = 463;
                // This is the same list instance as result.items, and it is cleared at the start
                // of the next list result. Receivers that keep it will see its contents replaced.
                msg.obj = this.notices;
                BaseActivity.enqueueMessage(msg);
            } else {
                // multi-part result: collect all parts before parsing
                this.commentQueue.offer(packet);
                if (this.commentQueue.isComplete()) {
                    this.notices.clear();
                    // Drains the whole queue. Only parts whose num matches the packet that
                    // completed the set are parsed, so parts carrying another num are discarded
                    // here rather than kept for a later set.
                    while (!this.commentQueue.queue.isEmpty()) {
                        Packet p = this.commentQueue.queue.poll();
                        if ((p != null) && (p.num == entityId)) {
                            String timeStr = String.valueOf(p.time);
                            parseNoticeLine(p.subField, timeStr);
                        }
                    }

                    // Reset only after draining, so the next multi-part result starts from an
                    // empty collector.
                    this.commentQueue.reset();
                    bank.chat.model.GroupListResult result = new bank.chat.model.GroupListResult();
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

    private static void handleQueryResult(Packet packet) {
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
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                // Without the -1 limit, trailing empty fields are dropped, but index 1 is still
                // required.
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
        String dataStr = packet.subField;
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                // The value passed on is the third field, index 2, not the first after "S".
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
        // Only single-packet status replies (priority 0) are handled; other priorities are ignored
        // without a message.
        if (packet.priority != 0) {
            return;
        }

        if (dataStr.startsWith("S")) {
            String[] parts = dataStr.split("\t", -1);
            msg.what = 621;
            // Fields 1 and 2 are joined back with a tab, so receivers split on tab again.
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
        String[] parts = dataStr.split("\t", -1);
        new StringBuilder().append(dataStr).append("+++LOC");
        if ((dataStr != null) && dataStr.startsWith("S")) {
            // split never yields null elements, so only the empty check matters. An empty second
            // field on success posts 1003, VERTSUC posts 1005 with field 2, and any other success
            // value posts nothing.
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
            // Failure codes are read only when there are more than two fields. Unrecognised codes
            // post nothing, and two or fewer fields post 1004.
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
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String val = parts[1];
                if (this.selectedUser != null) {
                    // The notice type depends on whether a user is selected: user_share with that
                    // user's id, otherwise rtx_share with an empty id.
                    this.shareHelper.insertNotice(val, this.currentUser.getId(), this.selectedUser.getId(), "user_share");
                } else {
                    this.shareHelper.insertNotice(val, this.currentUser.getId(), "", "rtx_share");
                }

                // remove the ledger entries of the deleted share
                LedgerDb helper = LedgerDb.getInstance(context);
                String uin = this.currentUser.getId();
                // The lock is held from open through close, so no other user of this helper sees
                // it closed or in a transaction midway.
                synchronized (LedgerDb.lock) {
                    helper.open();
                    SQLiteDatabase db = helper.db;
                    db.beginTransaction();
                    try {
                        db.execSQL("delete from " + LedgerDb.TABLE_NAME + "  where selfuin=? and type=? and ledgeId=?",
                                new Object[]{uin, "SHARE", val});
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // endTransaction commits only if setTransactionSuccessful was reached;
                        // otherwise the delete is rolled back. Message 454 is posted either way.
                        db.endTransaction();
                        helper.openHelper.close();
                    }
                }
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
                        // Only the current user's own like is matched, since likeid is bound to
                        // the same uin as selfuin.
                        cursor = db.rawQuery("select * from share_like where selfuin = ? and sid = ? and likeid = ?",
                                new String[]{uin, shareId, uin});
                        // The delete runs only when a matching row exists. An empty result still
                        // commits an unchanged database and posts 450.
                        if (cursor.moveToFirst()) {
                            db.execSQL("delete from share_like where selfuin = ? and sid = ? and likeid = ?",
                                    new String[]{uin, shareId, uin});
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        // ignored: the transaction is not marked successful and is rolled back
                    } finally {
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
        String dataStr = packet.subField;
        String[] parts = dataStr.split("\t", -1);
        Message msg = Message.obtain();
        if (packet.flow == 4) {
            if (dataStr.startsWith("S")) {
                String shareId = parts[1];
                String discussId = parts[2];
                ShareDiscussDb discussDb = this.configDb;
                String uin = this.currentUser.getId();
                synchronized (ShareDiscussDb.lock) {
                    discussDb.open();
                    SQLiteDatabase db = discussDb.db;
                    db.beginTransaction();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("select * from share_discuss where selfuin = ? and sid = ? and id = ?",
                                new String[]{uin, shareId, discussId});
                        // A discussion row is matched by share id (field 1) and discussion id
                        // (field 2) for the current user. A missing row still reports success.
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

    /**
     * With flow 4, a success line needs at least four fields; its fields 1 to 3 and the packet
     * time are passed on. A line starting with neither "S" nor "F" posts nothing.
     */
    private void handleNotifyMessage(Packet packet) {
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
                // Call records are looked up by the current user and field 3. A missing record is
                // inserted with field 7 as one of its values, so flow 12 needs at least eight
                // tab-separated fields. Shorter data throws and is caught below, posting nothing.
                CallRecord entity = callManager.findRecord(currentUser.getId(), parts[3]);
                if (entity == null) {
                    CallRecord record = new CallRecord(currentUser.getId(), parts[0], parts[1], parts[2], parts[3],
                            parts[4], parts[5], parts[6], "0", String.valueOf(packet.time),
                            "0", "0", parts[7], "0");
                    callManager.insertRecord(record);
                } else {
                    // The stored record is updated only when the packet is newer. For example,
                    // stored time "100" and count "2" with packet time 150 become time "150",
                    // status "0" and count "3". An equal or older time leaves the record
                    // untouched.
                    if (packet.time > Integer.valueOf(entity.time).intValue()) {
                        entity.time = String.valueOf(packet.time);
                        entity.status = "0";
                        entity.count = String.valueOf(Integer.valueOf(entity.count).intValue() + 1);
                        callManager.updateRecord(entity);
                    }
                }
                msg.what = 1304;
                Message msg2;
                // The empty activity is started only while the app is in the background. The flag
                // is set before starting it, so further notifications do not start it again.
                if (!bank.app.AppContext.foreground && !bank.app.AppContext.emptyActivityStarted) {
                    bank.app.AppContext.emptyActivityStarted = true;
                    Intent intent5 = new Intent(ConversationFragment.getInstance().getActivity(), EmptyActivityToSWA.class);
                    intent5.putExtra("message", dataStr);
                    ConversationFragment.getInstance().getActivity().startActivity(intent5);
                }
                // A second Message is obtained for BaseActivity because one Message instance
                // cannot be queued on two handlers.
                ConversationFragment.postMessage(msg);
                msg2 = Message.obtain();
                msg2.what = 1304;
                BaseActivity.enqueueMessage(msg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
