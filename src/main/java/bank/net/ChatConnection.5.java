package bank.net;

import android.os.Message;

import bank.app.AppContext;
import bank.im.model.ChatMessage;
import bank.im.model.GroupInfo;
import bank.im.model.GroupMember;
import bank.im.model.GroupMessage;
import bank.im.model.JoinNotice;
import bank.im.model.SessionInfo;
import bank.userdb.ChatManager;
import bank.userdb.ChatMemberDao;
import bank.userdb.MessageDao;
import bank.im.userdb.SessionDao;
import bank.userdb.SqliteUserStore;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ImageOptions;
import bank.tools.SharedData;
import cn.velnonia.workgroup.BaseActivity;

import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端socket连接线程
 */
public final class ChatConnection extends Thread {
	protected ArrayList<ChatMessage> entries;
	protected Selector selector = null;
	public MessageDispatcher dispatcher;
	public static boolean firstLoad = false;
	public Map<String, GroupMember> accountMap = new HashMap<String, GroupMember>();
	private Map<String, GroupInfo> conversations = new HashMap<String, GroupInfo>();
	public List<String> addedIds = new ArrayList<String>();
	private List<String> pendingGroupIds = new ArrayList<String>();
	public ChatDatabase messageStore;
	public static ArrayList<ChatMessage> activeConnections;

	public GroupMember currentUser;
	private SqliteUserStore chatDao;
	private ChatManager groupDao2;
	private MessageDao messageDao;
	private SessionDao chatDao2;
	private ChatMemberDao chatMemberDao;
	protected boolean running;
	private MessageQueue commentQueue;
	private MessageQueue replyQueue;

	private static void handleGroupListRefresh(Packet packet) {

		String strFlow = packet.subField;
		String[] chatCode = strFlow.split("\t");
		if (packet.flow == 4) {
			if ("GPPM".equals(chatCode[1])) {
				SharedData.currentContact.setId(chatCode[2]);
				SharedData.currentContact.deptName=chatCode[3];
				for (int i = 4; i < chatCode.length; i++) {
					// The -1 limit keeps trailing empty fields, so a row ending in "|" still
					// yields all its indexes.
					String[] chatDate = chatCode[i].split("\\|", -1);
					GroupMember member = new GroupMember();
					member.setId(chatDate[0]);
					member.code=chatDate[1];
					member.setName(chatDate[2]);
					member.setDept(chatDate[3]);
					// Any status other than "Z", including an empty one, counts as online.
					if (!"Z".equals(chatDate[4])) {
						member.setOnline(true);
					} else {
						member.setOnline(false);
					}
					
					// A row without a sixth field gets an empty position instead of failing.
					try {
						member.position=chatDate[5];
					} catch (Exception e) {
						member.position="";
					}

					member.setSign(chatDate[6]);
					member.headUrl=chatDate[7];
					SharedData.contacts.add(member);
				}
			}
			Message msg = Message.obtain();
			msg.what = 2010;
			BaseActivity.enqueueMessage(msg);
		}
	}

	private void handleGroupsList(Packet packet) {
		int currentIndex = packet.num;
		// The group id is the third tab field. It is looked up before buffering, so a group that
		// is not stored yet is never rebuilt or announced.
		GroupInfo groupInfo = groupDao2.getGroupInfo(currentUser.getId(), packet.subField.split("\t", -1)[2]);
		if (packet.priority == 0) {
			// 消息数比较少
			if (groupInfo != null) {
				parseGroupMembers(packet, groupInfo);
			}
		} else {// 消息数字比较多
			// Large member lists arrive as several packets, so each one is buffered until the
			// queue reports the set complete. The group's members are then rebuilt from scratch,
			// but only from packets whose num matches the packet that completed the set; others
			// are dropped. The queue is reset afterwards so the next batch starts empty.
			this.commentQueue.offer(packet);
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
			// firstLoad is static and shared. Only the first result after it is set caches the
			// group and posts 331; every later result posts 328 with just the member list.
			if (firstLoad) {
				firstLoad = false;
				if (NetService.connectionManager != null) {
					NetService.connectionManager.client.groupMap.put(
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
		if (packet.flow == 4) {
			if (serverFlow != null) {
				if (!"".equals(serverFlow)) {

					Message message =Message.obtain();
					// "S" anywhere in the field selects the 322 path with the packet time.
					// Otherwise the second tab field is passed with 323.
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
			// When the removed member is the current user, the "G" + groupId session is cleared:
			// recent contact, history, session row and the cached group entry. A system notice is
			// added only if the stored group name is non-empty.
			if (currentUser.getId().equals(memberId)) {
				SessionInfo info=new SessionInfo("G"+groupId,"");
				messageStore.deleteNearContact(info,currentUser.getId());
				messageStore.deleteHistoryByUin(currentUser.getId(), "G"+groupId);
				chatDao2.removeSession(currentUser.getId(), "G"+groupId);
				if (NetService.connectionManager != null) {
					NetService.connectionManager.client.groupMap.remove(groupId);
				}
				groupMessage.type = 324;
				// Any failure while writing the notice is only printed, so the UI messages below
				// are still posted.
				try {
					if(!groupName.equals("")){
						SessionInfo chatContact = new GroupInfo();
						chatContact.setId("Notic");
						chatContact.setName("系统通知");
						chatContact.type = 2;
						chatContact.time = String.valueOf(packet.time);
						chatContact.setKey("系统通知");
						chatContact.setIcon("");
						// The counter is read before the contact is saved and written back as
						// count + 1. For example, 4 unread notices become 5.
						int count = messageStore.getNearMsgNo(currentUser.getId(),
								chatContact.getKey());
						messageStore.saveNearContact(chatContact, currentUser.getId(), "系统通知",
								count);
						// The contact time is replaced with the current time after saving, and
						// that time is used for the counter update.
						chatContact.time = ImageOptions.currentTime();
						JoinNotice joinNotice=new JoinNotice();
						joinNotice.groupId=serverFlow.split("\t",-1)[0];
						joinNotice.action="del";
						joinNotice.name=groupName;
						joinNotice.message="您已被移出群聊："+groupName;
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
				// Another member left, so a 332 refresh is queued before the 322 change, and the
				// group version is taken from the packet time.
				GroupMessage groupMessage2 = new GroupMessage();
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
		String senderAccount = packet.oid;
		String contactAccount = packet.tid;
		String serverFlow = packet.subField;
		if (packet.flow == 4) {
			// A leading "S" or "F" marks success or failure of the join request.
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
			int count = this.messageStore.getNearMsgNo(this.currentUser
					.getId(), chatContact.getKey());
			messageStore.saveNearContact(chatContact, this.currentUser
					.getId(), "系统通知", count);

			chatContact.time = ImageOptions.currentTime();
			// The counter is raised to count + 1 here with empty text. The known-group branch
			// below writes the same count + 1, so one notice adds one to the counter. For example,
			// 2 becomes 3, not 4.
			messageStore.updateNearMsgNo(this.currentUser.getId(),
					chatContact.getKey(), "", count + 1, chatContact.time);

			// groupId群组id
			// action申请类型
			// message申请语
			// name申请成员
			// reason验证理由
			JoinNotice joinNotice = new JoinNotice();
			String[] joinKey = serverFlow.split("\t", -1);
			// The second tab field holds name|reason|message, split with -1 so empty parts keep
			// their positions.
			String[] joinValue = joinKey[1].split("\\|", -1);
			joinNotice.groupId = joinKey[0];
			joinNotice.fromId = senderAccount;
			joinNotice.action = "J";
			joinNotice.sender = senderAccount;
			joinNotice.name = joinValue[0];
			if(joinValue.length>1){joinNotice.reason=joinValue[1];}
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
		String strSplitFlow[] = strFlow.split("\t", -1);
		String priority = strSplitFlow[1];
		if (strFlow.startsWith("S")) {
			String groupId = strSplitFlow[2];
			if ("G".equals(priority)) {
				for (int i = 3; i < strSplitFlow.length; i++) {
					// Fields shorter than 3 characters, such as blank trailing entries, are
					// skipped.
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
					// In this reply a member is online unless the status is "Y" or "Z".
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
						// The online state is stored as "1" or "0".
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
		int currentIndex = packet.num;
		Message msg = Message.obtain();
		String serverFlow = packet.subField;
		if (packet.priority == 0) {
			if (serverFlow.startsWith("S")) {
				accountMap.clear();
				parseMember(packet);//解析好友信息
				List<GroupMember> groupInfos = new ArrayList<GroupMember>();
				// accountMap was cleared and parseMember adds one member per packet, so here it
				// holds exactly that member, which get(0) reads.
				for (Object key : accountMap.keySet().toArray()) {
					groupInfos.add(accountMap.get(key));
				}
				// A member whose id is waiting in addedIds is saved locally, and the id is removed
				// from the list.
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
			this.replyQueue.offer(packet);
		}
		// This also runs after a single-packet "F" reply. It only acts once a buffered
		// multi-packet set is complete.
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
			// If the update is for the logged-in account, both currentUser and
			// AppContext.CurrentUser are changed so the two stay in step.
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
			String privateId=buildSessionKey((byte) 8,packet.oid, packet.tid);
			messageStore.upsertNearHead(this.currentUser.getId(),privateId,member.getName(),
					member.getDept());
			ConversationFragment.sendEmptyMessage(3002);
		}
	}
	private void parseMember(Packet packet){
		String strFlow = packet.subField;
		if (strFlow.startsWith("S")) {
			GroupMember member = new GroupMember();
			String chatCode[] = strFlow.split("\t", -1);
			member.setId(chatCode[1]);
			member.setName(chatCode[2]);
			member.setDept(chatCode[3]);
			member.position=chatCode[4];
			try {
				String status;
				if (chatCode[5] == null) {
					status = "Z";
				} else {
					status = chatCode[5].trim();
				}
				// Only status "A" counts as online. A missing sixth field leaves the status "Z".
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
		Message msg = Message.obtain();
		if (packet.flow == 4) {
			if (strFlow.startsWith("S")) {
				String chatCode[] = strFlow.split("\t");
				for (int i = 1; i < chatCode.length; i++) {
					String chatCodeDate[] = chatCode[i].split("\\|", -1);
					// "N" entries add or update a group; "D" entries remove it.
					if ("N".equals(chatCodeDate[0])) {
						String order = "";
						try {
							// The fifth field is optional and defaults to an empty order.
							order = chatCodeDate[4];
						} catch (IndexOutOfBoundsException e1) {
						}
						GroupInfo groupInfo = new GroupInfo(
								chatCodeDate[1], chatCodeDate[2], order,
								chatCodeDate[6]);
						groupInfo.setIcon(chatCodeDate[3]);
						groupInfo.owner = chatCodeDate[5];
						groupInfo.extra=chatCodeDate[7];
						String version=groupDao2.getGroupStatus(groupInfo.getId(), currentUser.getId());
						// A stored status of "0" makes the group info get saved and marked "0".
						// Otherwise the group is not re-saved: a group with stored members is
						// marked "G", and a differing version is pushed as the contact status.
						if(!"0".equals(version)){
							if(groupDao2.getGroupMembers(groupInfo.getId(), currentUser.getId()).size()>0){
								if(NetService.connectionManager!=null){
									NetService.connectionManager.updateGroupStatus(groupInfo.getId(), "G");
								}
							}if(!groupInfo.version.equals(version)){
								if(NetService.connectionManager!=null){
									NetService.connectionManager.updateContactStatus(groupInfo.getId(), version);
								}
							}
						}else{
							groupDao2.saveGroupInfo(groupInfo,currentUser.getId());
							if(NetService.connectionManager!=null){
								NetService.connectionManager.updateContactStatus(groupInfo.getId(), "0");
							}
						}
						// Groups waiting in pendingGroupIds get a recent-conversation entry only
						// if none exists yet. The last message is used as its text, or a greeting
						// when there is none. The id is then dropped from the list.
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
				msg.what = 428;
				msg.obj = conversations;
				BaseActivity.enqueueMessage(msg);
			} else if (strFlow.startsWith("F")) {
				msg.what = 429;
				// Failure is reported with the message code only, without an object.
				BaseActivity.sendMessage(msg.what);
			}
		}
	}
}
