package bank.net;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import bank.im.model.GroupInfo;
import bank.im.model.GroupMember;
import bank.im.model.SessionInfo;
import bank.userdb.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.scroll.content.ConversationFragment;
import bank.tools.ChatDatabase;
import bank.tools.ImageOptions;
import bank.tools.Preferences;
import cn.velnonia.workgroup.BaseActivity;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class ChatConnection extends Thread {
	private static int mode;
	private static Context appContext;
	protected boolean running;

	protected Selector selector = null;

	protected MessageDispatcher2 callback;

	public Map<String,GroupMember> accountMap = new HashMap<String,GroupMember>();
	protected ArrayList<GroupMember> accountList;
	//当前用户
	public GroupMember currentUser;
	//接收到的信息
	public Queue<ChatMessage> incomingQueue;

	public ChatDatabase messageStore;
	private boolean memberListLoaded = false;
	private SqliteUserStore chatDao;
	private AppContext chatDao2;
	private ChatManager groupDao2;
	private Preferences settings;

	private void handlePacket(Packet packet) {

		String groupMsgName = packet.name;
		byte subtype = packet.subtype;
		String subField = packet.subField;
		if (null != subField) {
			subField = subField.trim();
			packet.setSubField(subField);
		} else {
			subField = "";
		}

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

				messageStore.updateNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
			}else {
				if (packet.flow == 8) {
					messageStore.updateNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
				} else {
					// 消息中@了自己时，标记该会话
					if (msgLastContent.contains("<@" + currentUser.getId() + ">")) {
						String selfId = currentUser.getId();
						String sessionKey = buildSessionKey(packet.flow,packet.oid,packet.tid);
						int atSeq = packet.seq;
						synchronized (ChatDatabase.lock) {
							SQLiteDatabase database = null;
							try {
								database = messageStore.getWritableDatabase();
								database.beginTransaction();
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
					messageStore.updateNearMsgNo(currentUser.getId(), buildSessionKey(packet.flow,packet.oid,packet.tid), groupMsgName+":"+msgLastContent,packet.seq,ImageOptions.formatTime(packet.time));
				}
			}
		}
		messageStore.updateNearSeq(currentUser.getId(),
		 buildSessionKey(packet.flow,packet.oid,packet.tid), packet.seq);

		int count;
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
					synchronized (ChatDatabase.lock) {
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
			chatMessage.setPeerName(groupMsgName);
			chatMessage.content = buildSessionKey(packet.flow,packet.oid,packet.tid);
			if (sendId.equals(
					currentUser.getId()))
				chatMessage.setSelf(true);
			else
				chatMessage.setSelf(false);

			chatMessage.setSessionId(buildSessionKey(packet.flow,packet.oid,packet.tid));
			callback.enqueue(chatMessage);
			chatMessage.markSent();
			//消息接收
			incomingQueue.offer(chatMessage);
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
				int curVersion = chatDao2.getLastSeq(
						currentUser.getId(),
						chatMessage.content);
				if (chatMessage.version == 1 || curVersion == 0) {
					chatDao2.recordSeq(currentUser.getId(),
							chatMessage.content, chatMessage.version,
							chatMessage.version);
				} else {
					int versionChange = chatMessage.version
							- curVersion;
					if (versionChange == 1
							&& chatMessage.version > curVersion) {
						chatDao2.markSeqRange(currentUser.getId(),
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
				if (appContext != null && !TextUtils.isEmpty("cn.velnonia.qingfeng.RtxActivity")) {
					ActivityManager activityManager = (ActivityManager) appContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> appProcesses = activityManager
							.getRunningTasks(1);
					if (appProcesses != null && appProcesses.size() > 0) {
						ComponentName cpn = appProcesses.get(0).topActivity;

						isAppOnForeground = cpn.getClassName().contains(
								"cn.velnonia.qingfeng.RtxActivity");
					}
				}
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
					GroupMember member = ChatManager.getInstance()
							.getMember(receiveId, currentUser.getId(), sendId);
					if (null != member) {
						chatMessage.setPeerId(member.getHeadId());
					}
				}
			}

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
				int curVersion = chatDao2.getLastSeq(
						currentUser.getId(),
						chatMessage.content);
				if (chatMessage.version != 1 && curVersion != 0) {
					int versionChange = chatMessage.version
							- curVersion;
					if (versionChange == 1
							&& chatMessage.version > curVersion) {
						chatDao2.markSeqRange(currentUser.getId(),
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
					chatDao2.recordSeq(currentUser.getId(),
							chatMessage.content, chatMessage.version,
							chatMessage.version);

				}

				Message msg = Message.obtain();
				msg.obj = chatMessage;
				msg.what = 402;
				BaseActivity.enqueueMessage(msg);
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
			int randomNumber = packet.num;
			boolean isSucc = subField.startsWith("F") ? false :
					true;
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
						}else if (receiveNearName.startsWith("Z")) {
							GroupInfo group = groupDao2.getGroup(currentUser.getId(),
									receiveNearName);
							recentChat.setName(group.getName());
							recentChat.setHeadId(group.getId());
							recentChat.type = 0;

							recentChat.setUserId(receiveNearName);
							recentChat.time = packet.time+"";
							recentChat.seq = packet.seq;
							messageStore.saveNearContact(recentChat,
									currentUser.getId(),
									packet.name+":"+msgLastContent, 1);
						}

			}

			int ackSeq = Integer.parseInt(version);
			messageStore.updateNearSeq(currentUser.getId(), receiveNearName,ackSeq);
			int curVersion = chatDao2.getLastSeq(
					currentUser.getId(),
					receiveNearName);
			if (ackSeq == 1) {
				chatDao2.recordSeq(currentUser.getId(),
						receiveNearName, ackSeq,
						ackSeq);
			} else {
				int versionChange = ackSeq  - curVersion;
				if (versionChange == 1
						&& ackSeq > curVersion) {
					chatDao2.markSeqRange(currentUser.getId(),
							receiveNearName, ackSeq,
							curVersion);
				} else {
					chatDao2.recordSeq(currentUser.getId(),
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
			synchronized (ChatDatabase.lock) {
				SQLiteDatabase database = null;
				try {
					database = messageStore.getWritableDatabase();
					database.beginTransaction();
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

			offerToListeners(new RecallNotice(senderId,receiveId,randomNumber));
			String msgLastContent = messageStore
					.getLastMessageBody(currentUser.getId(),receiveNearName);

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
			b.putBoolean("isVideoMessage", subField.contains("rtmp"));
			succMessage.setData(b);
			succMessage.what = 623;
			BaseActivity.enqueueMessage(succMessage);
			return;
		} else {
			count = 1;
		}

		String sessionName = buildSessionKey(packet.flow,packet.oid,packet.tid);

		String senderId = packet.oid;
		SessionInfo recentChat = null;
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
				GroupInfo group = groupDao2.getGroup(currentUser.getId(),
                        sessionName);
				recentChat.setName(group.getName());
				recentChat.setHeadId(group.getId());
				recentChat.type = 0;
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
}
