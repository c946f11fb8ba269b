package bank.net;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import bank.app.AppContext;
import bank.chat.db.CacheStore;
import bank.chat.db.ConfigDb;
import bank.chat.db.GroupDao;
import bank.chat.db.GroupStore;
import bank.userdb.MessageDao;
import bank.chat.db.SeqRangeDao;
import bank.userdb.SqliteUserStore;
import bank.chat.model.AckItem;
import bank.chat.model.ChatMessage;
import bank.chat.model.Department;
import bank.chat.model.EventEntry;
import bank.chat.model.GroupInfo;
import bank.chat.model.GroupMember;
import bank.chat.model.GroupMessage;
import bank.chat.model.JoinNotice;
import bank.chat.model.ListItem;
import bank.chat.model.MemberEvent;
import bank.chat.model.Notice;
import bank.chat.model.SessionInfo;
import bank.custom.listener.ChatListener;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ByteUtils;
import bank.tools.ChatDatabase;
import bank.tools.DateUtils;
import bank.tools.PacketCodec;
import bank.tools.Preferences;
import bank.tools.SessionEncoder;
import cn.velnonia.workgroup.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Network thread that reads length-prefixed packets from the selector's channel and acts on each
 * by flow and code. Most state is static, so it is shared by every instance.
 */
public final class ChatConnection extends Thread {

	public static GroupMember currentAccount;
	public static GroupInfo currentGroup;
	public static HashMap<String, String> nameById;
	public static boolean stopped;
	private static GroupMember currentAccount2;
	private static Context appContext;
	public static ArrayList<ChatMessage> activeConnections;
	public static boolean reconnecting;
	public static boolean connected;
	public static boolean firstLoad;
	public static int errorCount;
	/**
	 * Set only by the receive loop: 1 for direct flow 8/12 traffic, 0 while a batch of priority
	 * packets is being collected, 2 for a single relayed packet, and 66 once a batch completes.
	 */
	private static int mode;
	boolean heartbeatEnabled;
	/**
	 * Measured with elapsedRealtime, so changes to the wall clock neither fire nor hide a
	 * heartbeat timeout.
	 */
	private long lastActivityTime;
	private HeartbeatTask heartbeatTask;
	private Packet currentPacket;
	private String currentTag;
	private CacheStore cacheStore;
	protected ArrayList<Department> departments;
	public MessageDispatcher dispatcher;
	public SoundThread notifier;
	protected Selector selector = null;
	protected SocketChannel channel = null;
	public Map<String, GroupMember> accountMap = new HashMap<>();
	private Map<String, GroupInfo> conversations = new HashMap<>();
	private boolean memberListRequested = false;
	private boolean memberListLoaded = false;
	private ArrayList<EventEntry> eventEntries = new ArrayList<>();
	private List<AckItem> ackQueue = new ArrayList<>();
	private List<ListItem> listItems = new ArrayList<>();
	private List<Notice> notices = new ArrayList<>();
	public GroupMember selectedUser = null;
	public List<String> addedIds = new ArrayList<>();
	private Preferences settings;
	public ChatDatabase messageStore;
	protected boolean running;
	public GroupMember currentUser;
	protected ByteArrayOutputStream buffer;
	protected Vector<ChatListener> listeners;
	protected HashMap<String, GroupMember> accountCache;
	private HashMap<String, GroupMember> groupMap;
	protected ArrayList<GroupMember> accountList;
	private SeqRangeDao chatDao2;
	private SqliteUserStore chatDao;
	private GroupStore groupDao;
	private GroupDao groupDao2;
	private MessageDao messageDao;
	private ConfigDb configDb;
	private SyncQueue eventQueue;
	private SyncQueue commentQueue;
	private SyncQueue ackTracker;
	private SyncQueue discussQueue;
	private SyncQueue roomTracker;
	private SyncQueue closeTracker;

	/**
	 * Polls every 20 seconds, so a silent link is noticed between 90 and about 110 seconds after
	 * the last decoded packet. Any exception, including an interrupted sleep, also counts as a
	 * timeout unless the connection was stopped.
	 */
	public final class HeartbeatTask implements Runnable {
		@Override
		public final void run() {
			while (!ChatConnection.stopped) {
				try {
					// no traffic for 90 seconds
					if (ChatConnection.this.heartbeatEnabled
							&& SystemClock.elapsedRealtime()
									- ChatConnection.this.lastActivityTime > 90000L) {
						ChatConnection.this.onHeartbeatTimeout();
					}
					Thread.sleep(20000L);
				} catch (Exception ex) {
					if (!ChatConnection.stopped)
						ChatConnection.this.onHeartbeatTimeout();
				}
			}

		}
	}

	/**
	 * The monitor is held for the whole read loop. select() never returns a negative count, so the
	 * loop ends only by return or exception, and any other synchronized method of this object
	 * waits until then.
	 */
	private synchronized void receiveMessages() {
		try {
			while (selector.select() >= 0) {
				for (SelectionKey key : selector.selectedKeys()) {
					Packet packet = null;
					// A missing tab field anywhere below throws ArrayIndexOutOfBoundsException,
					// which reports 901 and moves on to the next key. Any other runtime failure,
					// such as a NumberFormatException from parseInt, reaches the outer catch and
					// takes the connection offline.
					try {
						// The selector never clears its selected-key set itself. Without this
						// removal, the next select() would report the same key again.
						selector.selectedKeys().remove(key);
						if (key.isReadable()) {
							SocketChannel sc = (SocketChannel) key.channel();
							// 4-byte length header
							ByteBuffer buffer = ByteBuffer.allocate(4);
							readFully(sc, 4, buffer);
							buffer.clear();
							byte[] b = buffer.array();
							int packetlen = (int) ByteUtils.bytesToLong(b);
							// A length outside 1..1536 leaves packet null, so none of the handling
							// below runs for this key.
							if (packetlen <= 1536 && packetlen > 0) {
								// The 4 header bytes are copied in front of the body. For a header
								// giving 256, the buffer holds 260 bytes.
								ByteBuffer byteBuffer = ByteBuffer
										.allocate(packetlen + 4);
								byteBuffer.clear();
								byteBuffer.put(b);
								readFully(sc, packetlen, byteBuffer);
								// clear() rewinds to position 0, so getInt reads back the header
								// just copied. ByteBuffer reads it big-endian.
								byteBuffer.clear();
								int len = byteBuffer.getInt();
								byte[] body = new byte[len];
								byteBuffer.get(body);
								// Uses the platform default charset. A null result from decode
								// drops the frame.
								String tpl = new String(body);
								SessionEncoder sessionEncoder = new SessionEncoder();
								byte[] data = sessionEncoder.decode(tpl);
								if (data != null) {
									ByteBuffer bb = ByteBuffer.wrap(data);
									packet = PacketCodec.readPacket(bb);
								}
							}
						}
						if (packet != null) {
							if (packet.flow == 4) {
								if (packet.priority == 0) {
									String stringid[] = (packet.subField
											.split("\t", -1));
									if (stringid[0].equals("F")
											&& stringid[1].equals("Not Login")) {
										new ReloginTask().execute(new String[0]);
										// Skips the activity timestamp and the code switch. A
										// rejected session packet neither counts as traffic nor
										// gets handled.
										continue;
									}
								}
								if (packet.code == 106) {
									String stringid[] = (packet.subField
											.split("\t", -1));
									if ("F".equals(stringid[0])
											&& "FIN".equals(stringid[1])
											&& "WRONG SEQ".equals(stringid[2])) {
										// The server names the sequence number to resume from. It
										// is stored first so that the SYNC sent next carries it.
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
							// Any decoded packet refreshes the heartbeat clock, except the "Not
							// Login" reply above.
							this.lastActivityTime = SystemClock
									.elapsedRealtime();
							// This runs before flows 16 and 20 are rewritten to 8 and 12 below, so
							// relayed packets never take this path.
							if (packet.flow == 8 || packet.flow == 12) {
								mode = 1;
								// A 106 arriving on flow 8 or 12 makes the client resend SYNC with
								// its stored sync number instead of acknowledging.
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
										settings.putInt("syncnumber", syncnumber);
									} catch (Exception e) {
										AppContext.preferences.putInt("syncnumber", syncnumber);
										settings = AppContext.preferences;
									}
									// A num of -1 is stored but never acknowledged with FIN.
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
							if (packet.getFlow() == 16
									|| packet.getFlow() == 20) {
								// Relayed flows are mapped back to their direct form, 16 to 8 and
								// 20 to 12, so the session keys and handlers below see the usual
								// flow.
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
								if (packet.priority != 0) {
									mode = 0;
									// miniseq is read from endSeq (highest seen) and maxiseq from
									// startSeq (lowest seen). The key suffix is index / 10000, so
									// index 123456 uses "endSeq12" and "startSeq12". After seqs 5,
									// 3 and 9, startSeq is 3 and endSeq is 9.
									int seq3 = packet.getSeq();
									int miniseq = settings.getInt("endSeq"
											+ packet.getIndex() / 10000, 0);
									int maxiseq = settings.getInt("startSeq"
											+ packet.getIndex() / 10000,
											Integer.MAX_VALUE);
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
									eventQueue.add(packet);
								} else {

									// A single packet resets both bounds to its own seq before its
									// range is merged.
									mode = 2;

									int seq = packet.getSeq();
									settings.putInt("endSeq" + packet.getIndex()
											/ 10000, seq);
									settings.putInt("startSeq" + packet.getIndex()
											/ 10000, seq);

									// Ranges are stored per account and per session key built from
									// flow, oid and tid. A 0 from the find calls is treated as no
									// match.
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
									// Sequence 1 opens a range that holds only itself.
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

								// Checked after both branches, so a batch can complete on either a
								// priority or a single packet.
								if (eventQueue.isComplete()) {
									mode = 66;
									// As above, miniseq2 holds the batch's highest seq (endSeq)
									// and maxiseq2 its lowest (startSeq). The merged range spans
									// maxiseq2..miniseq2.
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
									// After a batch, the sync number and the FIN come from the
									// queue, not from this packet's num.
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
									// Clears the batch so the next priority packet starts a new
									// one.
									eventQueue.reset();
								}

							}
							switch (packet.getCode()) {
							// Packet codes are signed bytes, as the (byte) casts used to build
							// packets show. Wire codes above 127 appear negative here; -127 is
							// 0x81.
							case -127:
								handleCodeMinus127(packet);
								break;
							case -125:
								handleCodeMinus125(packet);
								break;
							case -119: {
								String sub = packet.subField;
								Message message = new Message();
								// Only replies (flow 4) are reported. Other flows with this code
								// are ignored.
								if (packet.flow == 4) {
									if (sub.startsWith("S")) {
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
								handleCodeMinus118(packet);
								break;
							case -117:
								handleCodeMinus117(packet);
								break;
							case -116:
								handleToggle(packet, false);
								break;
							case -115:
								handleRating(packet, "diss");
								break;
							case -114:
								handleToggle(packet, true);
								break;
							case -112:
								handleRating(packet, "like");
								break;
							case -111: {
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
								handleCodeMinus110(packet);
								break;
							case -105:
								handleCodeMinus105(packet);
								break;
							case -104:
								handleCodeMinus104(packet);
								break;
							case -103:
								handleToggle(packet, false);
								break;
							case -102:
								handleCodeMinus102(packet);
								break;
							case -101:
								handleCodeMinus101(packet);
								break;
							case -100:
								handleCodeMinus100(packet);
								break;
							case -99:
								handleCodeMinus99(packet);
								break;
							case -98:
								handleCodeMinus98(packet);
								break;
							case -97:
								handleCodeMinus97(packet);
								break;
							case -96:
								handleCodeMinus96(packet);
								break;
							case -84:
								handleCodeMinus84(packet);
								break;
							case -83:
								handleCodeMinus83(packet);
								break;
							case -82:
								handleCodeMinus82(packet);
								break;
							case -67:
								handleCodeMinus67(packet);
								break;
							case -66:
								handleCodeMinus66(packet);
								break;
							case -65:
								handleCodeMinus65(packet);
								break;
							case 21: {
								String str4 = packet.getSubFieldValue();
								if (str4.startsWith("S")) {
									String[] stringid = (str4
											.split("\t", -1));
									// A success reply carries id, role, card number, telephone,
									// init flag and mail in fields 1 to 6.
									currentUser.setId(stringid[1]);
									currentUser.setRole(stringid[2]);
									currentUser.setCardNumber(stringid[3]);
									currentUser.setTelephone(stringid[4]);
									currentUser.setInitFlag(stringid[5]);
									currentUser.setMail(stringid[6]);
									currentUser.setOnline(true);
									currentUser.setLoggedIn(true);

									// The server time is in seconds. With a server time of 1000 s
									// and a local clock at 999500 ms, the offset is +500 ms.
									BaseActivity.timeOffset = Long
											.valueOf(packet.getTime()) * 1000L
											- new Date().getTime();
									SqliteUserStore
											.getInstance(appContext)
											.clearSelfId(currentUser.getId());
									Preferences
											.getInstance(appContext)
											.putString("id",
													currentUser.getId());
									String gpmaxtime = String.valueOf(groupDao2
											.getMaxTime(currentUser.getId()));
									String fremaxtime = chatDao
											.getMaxUpdateTime(currentUser.getId());
									// The department load runs on every successful login, whatever
									// the init flag.
									new LoadUsersTask.LoadDeptTask().execute(new String[0]);
									// stringid[5]: 0 = load if no local data, 1 = full reload, 2 = incremental
									if (Integer.parseInt(stringid[5]) == 0) {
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
									// If this thread is parked waiting for the login, it is woken
									// once the connection is marked up.
									markConnected();
									if (this.getState() == Thread.State.WAITING)
										wakeUp();
									GroupMember self2 = (GroupMember) message.obj;
									AppContext.CurrentUser = self2;
									currentUser = self2;
									settings.putString("id",
											self2.getId());
									// With a connection manager present, code -97 is requested
									// right after login.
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
								// A failed login marks the user offline and passes the server's
								// reason in field 1 to the UI.
								if (str4.startsWith("F")) {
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
								handleCode22(packet);
								break;
							case 24: {
								Message message = Message.obtain();
								message.what = 302;
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 25:
								handleCode25(packet);
								break;
							case 26:
								handleCode26(packet);
								break;
							case 27: {
								String sub1 = packet.getSubFieldValue();
								Message message1 = Message.obtain();
								MemberEvent memberEvent1 = new MemberEvent();
								GroupMember member = new GroupMember();
								String oid = packet.getOid();
								String tid = packet.getTid();
								// Flow 8 means another user removed this one. A system notice is
								// stored and its unread count grows by one only if that user is
								// still a local friend.
								if (packet.getFlow() == 8) {
									if (this.chatDao.findFriend(
											this.currentUser.getId(), oid) != null) {
										GroupMember users = chatDao
												.findFriend(currentUser.getId(), oid);
										JoinNotice joinNotice = new JoinNotice();
										joinNotice.action = "newDel";
										if (users.getCardNumber() != null) {
											joinNotice.portrait = users.portrait;
										}
										joinNotice.title = users.getRole();
										joinNotice.targetType = "user";
										joinNotice.content = "已将您从好友中移除";
										this.messageDao.saveNotice(joinNotice, currentUser.getId());
										int i = messageStore.getUnreadCount(currentUser
												.getId(), "系统通知");
										messageStore.updateConversation(currentUser
														.getId(),
												"系统通知", users.getRole() + "已将您从好友中移除", i + 1, DateUtils.now());
									}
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
									// The session key is always built with flow 8, so both this
									// path and the reply path below clear the same one-to-one
									// session, its messages and its seq ranges.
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
									Bundle data = new Bundle();
									data.putString("oid", oid);
									message1.setData(data);
									message1.what = 3002;
									ConversationFragment
											.postMessage(message1);
									break;
								}
								// Flow 4 is the reply to this user's own removal request: 310 on
								// success, 311 otherwise.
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
									BaseActivity.sendMessage(311);
								}
								break;
							}
							case 28: {
								String subField = packet.getSubFieldValue();
								String time = String.valueOf(packet.getTime());
								// A null or empty subfield is ignored and posts nothing.
								if (subField != null && !"".equals(subField)) {
									Message message = Message.obtain();
									if (subField.startsWith("S")) {
										String[] s2 = (subField.split("\t", -1));
										GroupInfo newGroupInfo = new GroupInfo();
										newGroupInfo.setId(s2[1]);
										newGroupInfo.setName(s2[2]);
										newGroupInfo.impGroupId = s2[3];
										// Groups created through this reply are stored with
										// category 10.
										newGroupInfo.category = 10;
										newGroupInfo.setDescription(s2[4]);
										newGroupInfo.groupState = s2[5];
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
								handleCode29(packet);
								break;
							case 30:
								handleCode30(packet);
								break;
							case 31:
							case 64:
								handleCode31(packet);
								break;
							case 32:
								handleCode32(packet);
								break;
							case 33:
								handleCode33(packet);
								break;
							case 36:
								handleCode36(packet);
								break;
							case 37:
								// a member list was requested before handling the pending packet
								if (memberListRequested) {
									// split without -1 drops trailing empty fields, so a short
									// LST_MEM reply fails on parts[3] and is reported as 901.
									String[] parts = packet.getSubFieldValue().split("\t");
									if (parts[1].equals("LST_MEM")) {
										currentTag = parts[3];
										memberListLoaded = true;
										memberListRequested = false;
										// The held packet is handled before this member list is
										// processed.
										handleCode100(currentPacket);
									}
								}
								handleMemberList(packet);
								break;
							case 39:
								handleCode39(packet);
								break;
							case 40:
								handleCode40(packet);
								break;
							case 41:
								handleCode41(packet);
								break;
							case 42:
								handleCode42(packet);
								break;
							case 43:
								handleMemberList(packet);
								break;
							case 45: {
								String sub = packet.subField;
								Message message = Message.obtain();
								if (sub != null && sub.startsWith("S")) {
									message.what = 433;
								} else {
									message.what = 434;
								}
								BaseActivity.enqueueMessage(message);
								break;
							}
							case 47:
								handleCode47(packet);
								break;
							case 50: {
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
										// Pushed fields are ordered group id, name, memo,
										// description. Groups not stored locally are left
										// untouched.
										String groupId = subField10.split("\t", -1)[0];
										String memo = subField10.split("\t", -1)[2];
										String name = subField10.split("\t", -1)[1];
										String description = subField10.split("\t", -1)[3];
										GroupInfo groupInfo = groupDao2.findGroup(
												currentUser.getId(), groupId);
										if (groupInfo != null) {
											groupInfo.setId(groupId);
											groupInfo.memo = memo;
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
											// A GPM push with fewer than 7 fields removes the
											// member, using fields 1 to 3.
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
											// 406 is posted even when the member is not found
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
							case 55:
								handleCode55(packet);
								break;
							case 60:
								handleCode60(packet);
								break;
							case 70: {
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
									// A null status counts as "Z", which is treated as offline.
									if (str5 == null) {
										status = "Z";
									} else {
										status = str5.trim();
									}
									(currentAccount2 = new GroupMember()).setId(gotofflineOid);
									// Presence changes for ids not in the account cache are not
									// reported.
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
								// Flow 8 on this code clears running and posts 502.
								if (packet.getFlow() == 8) {
									this.running = false;
									BaseActivity.sendMessage(502);
								}
								break;
							}
							case 76: {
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
								handleCode77(packet);
								break;
							case 90:
								// Only the first code 90 starts the heartbeat thread. Later ones
								// reuse it.
								if (heartbeatTask == null) {
									heartbeatTask = new HeartbeatTask();
									new Thread(heartbeatTask).start();
								}
								break;
							case 100:
								handleCode100(packet);
								break;
							case 102:
								handleCode102(packet);
								break;
							case 103: {
								String sub = packet.getSubFieldValue().trim();
								// The split runs outside the try, so a missing field is reported
								// as 901. Only failures of deleteRecord are printed and swallowed
								// here.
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
								// Success is recognised only by the exact ending "\tS\t\t".
								// Anything else, including null, posts 426.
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
								handleCode107(packet);
								break;
							case 110:
								handleCode110(packet);
								break;
							case 117:
								handleCode117(packet);
								break;
							case 125: {
								byte flow = packet.flow;
								Message msg21 = Message.obtain();
								// Flow 0 is an incoming request. It is reported unless callStatus
								// is 2.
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
						e.printStackTrace();
						BaseActivity.sendTextMessage(901, "服务器返回信息错误");
					}
					// Repeats the removal for keys that reached this point. Removing a key that is
					// no longer present has no effect.
					selector.selectedKeys().remove(key);
				}
			}
			BaseActivity.sendTextMessage(306, "服务器返回信息错误");
		} catch (Exception e) {
			e.printStackTrace();
			handleOffline("");
			closeConnection();
		}
	}

}
