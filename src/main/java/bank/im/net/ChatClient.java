package bank.im.net;

import android.os.Environment;
import android.os.Message;

import bank.app.AppContext;
import bank.custom.listener.ChatListener;
import bank.im.db.CacheStore;
import bank.userdb.ChatManager;
import bank.im.model.AppEvent;
import bank.im.model.CommentItem;
import bank.im.model.GroupInfo;
import bank.im.model.GroupMember;
import bank.im.model.GroupMessage;
import bank.im.model.LikeItem;
import bank.im.model.MemberEvent;
import bank.im.model.Notice;
import bank.im.model.NoticeItem;
import bank.im.model.SessionInfo;
import bank.im.model.ShareItem;
import bank.im.model.ShareResult;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.FileUtils;
import bank.tools.PacketCodec;
import cn.velnonia.workgroup.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 聊天客户端：通过NIO通道与服务器通信，解析服务器数据包并分发给监听器和消息分发器
 */
public final class ChatClient extends Thread {
	/** 为true时停止重连 **/
	public static boolean stopped;
	protected boolean	running;
	/** 重连进行中 **/
	private boolean		closing = false;
	/** 网络通道选择器 **/
	protected Selector	selector  = null;
	/** 网络连接通道 **/
	protected SocketChannel		channel	  = null;
	/** 当前用户 **/
	public GroupMember		currentUser;
	/** 消息数据库访问对象 **/
	public ChatDatabase		messageStore;
	/** 联系人缓存，按ID **/
	public Map<String, GroupMember> accountMap = new HashMap<>();
	private CacheStore cacheStore;
	protected ByteArrayOutputStream buffer;
	protected HashMap<String, GroupMember> accountCache;

	/** 消息分发器 **/
	public MessageDispatcher dispatcher;
	//群组分包缓存队列
	private PacketQueue eventQueue;
	//分享查询分包缓存队列
	private PacketQueue commentQueue;
	/**
	 * Guards closing and is what waiting reconnect callers block on.
	 */
	private Object lock = new Object();
	private ArrayList<ShareItem> eventQueue2 = new ArrayList<ShareItem>();
	private List<CommentItem> ackQueue = new ArrayList<CommentItem>();
	private List<LikeItem> listItems = new ArrayList<LikeItem>();
	//通知List
	private List<NoticeItem> notices = new ArrayList<NoticeItem>();
	//头像下载队列
	public SoundThread notifier;
	//消息监听器
	protected Vector<ChatListener> listeners;
	//群组map
	protected HashMap<String, GroupInfo> groupMap2;

	private ChatManager groupDao2;

	/**
	 * Every listener is told; the result is always false.
	 */
	private boolean notifyRecall(RecallNotice notice){
		ChatListener l ;
		for (int i = 0; i < listeners.size(); i++) {
			l = (ChatListener) listeners.get(i);
			l.onRecall(notice);
		}
		return false;
	}
	/**
	 * Priority 0 means the reply came in one packet and is handled at once. Otherwise parts are
	 * buffered in eventQueue. Once the queue is complete, only parts with the same num as this
	 * packet are handled; others are drained and dropped.
	 */
	private void handleUserPacket(Packet packet) {
		int num = packet.num;
		if (packet.priority == 0) {
			handleRoomPacket(packet);
		}else {
			eventQueue.add(packet);
		}
		if (eventQueue.isComplete()) {
			while (!eventQueue.packets.isEmpty()) {
				Packet p = eventQueue.packets.poll();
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
	static void reconnect(ChatClient client) {
		// Only one thread at a time runs the reconnect loop; it claims the run by setting closing
		// under lock. Other callers skip to the wait loop below.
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
						// lengthens the delay before the next attempt.
						client.connect();
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					client.connect();
				} catch (Exception e) {
					e.printStackTrace();
					// Each failure triples the delay: 3000, then 9000, then 27000 ms. The next
					// tripling gives 81000, which is over 27000, so the cycle starts again at
					// 3000.
					delay *= 3L;
					if (delay > 27000L) {
						delay = 3000L;
					}
					continue;
				}
				break;
			}
			// This clears the in-progress flag and wakes one thread waiting on lock. That thread
			// then sees closing false and returns.
			synchronized (client.lock) {
				client.closing = false;
				client.lock.notify();
			}
		}
		// A caller that found a reconnect already running blocks here until it finishes or stopped
		// is set. The thread that ran the reconnect passes straight through, because closing is
		// already false. An interrupted wait is ignored and the flag is checked again.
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

	/**
	 * split with -1 keeps trailing empty fields, so the positions stay fixed. Field 1 picks the
	 * record kind: S share, L like, C comment. An image field, when not empty, is "id|name|type".
	 * Results are appended to the shared lists, which callers clear first.
	 */
	private void parseEntryLine(String s, String s1) {
		ShareItem event;
		LikeItem adapter;
		CommentItem record;
		// 按记录类型(S/L/C)解析
		String[] subFields = s.split("\t", -1);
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

	/**
	 * Notice lines carry the kind in field 0; only S lines are kept.
	 */
	private void parseNoticeLine(String s, String s1) {
		NoticeItem notice;
		String[] subFields = s.split("\t", -1);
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
	
	/**
	 * This split has no limit, so trailing empty member fields are dropped. Members start at field
	 * 4. A missing signature or remark becomes "" and a non-numeric type becomes 0.
	 */
	private void parseGroupDetail(Packet packet, GroupInfo room) {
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
			
			// Status Y or Z means offline; any other value counts as online.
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
			
			// Head images are fetched for every member except the current user. The stored copy of
			// the member is passed along for comparison.
			if (! group.getId().equals(currentUser.getId()) ) {
				
				GroupMember member = groupDao2.findMember(room.getId(), currentUser.getId(), group.getId());
				cacheHeadImage(currentUser, group, member );
			}
		}
	}

	/**
	 * The group version and sync time are written to the store before any member is dispatched.
	 * Member fields are account|id|flag|name|headId|presence|signature|note|extInfo. Only
	 * signature may be missing.
	 */
	private void parseGroupMembers(Packet packet, GroupInfo group) {
		PrintStream out = System.out;
		new StringBuilder("groupMember-------------").append(packet.subField);
		String[] subFields = packet.subField.split("\t");
		PrintStream out1 = System.out;
		new StringBuilder("initGrouperMp====").append(subFields);
		group.syncTime = String.valueOf(packet.time);
		group.memberVersion = subFields[3];
		groupDao2.updateGroup( group, currentUser.getId());

		for (int i = 4; i < subFields.length; i++) {
			String info = subFields[i];
			String[] subFields2 = info.split("\\|", -1);
			GroupMember member = new GroupMember();
			member.setAccount( subFields2[0]);
			member.setId( subFields2[1] );
			member.memberFlag  =  subFields2[2];
			member.setName( subFields2[3] );
			member.setHeadId( subFields2[4] );
			member.setOnline( !"Z".equals(subFields2[5]));
			try{
				member.signature= subFields2[6];
			}catch(Exception e){
				member.signature = "";
			}
			member.setNote( subFields2[7] );
			member.extInfo = subFields2[8];
			GroupMessage message = new GroupMessage();
			message.group = group;
			message.userId = currentUser.getId();
			message.member = member;
			// Members with status N are sent as event 328; all others as 322.
			if ("N".equals(member.getStatus()))
				message.eventType = 328;
			else
			    message.eventType = 322;
			dispatcher.dispatchGroupMessage(message);
			PrintStream out2 = System.out;
			new StringBuilder("====此成员为：").append(subFields2[3]);
			ConversationFragment.postEmptyMessage(403);
		}

	}
		
	//网络数据读取
	private void readFully(SocketChannel channel, int length, ByteBuffer buff)
			 {
		try {
			int readed = 0;
			long startTime = System.currentTimeMillis();
			while (readed < length) {
				ByteBuffer buffer = ByteBuffer.allocate(length - readed);
				int nowRead = 0;
				while ((nowRead = channel.read(buffer)) > 0) {
					readed += nowRead;
					buffer.flip();
					buff.put(buffer);
				}
				// The 50-second limit counts from the start of the whole read, not from the last
				// progress. Once it is passed, the client is shut down and the service is marked
				// disconnected.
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
		} catch (Exception e) {
			this.shutdown();
			e.printStackTrace();
		}
	}
	
	private void dispatchPacket(Packet packet) {
		String msgType = packet.subField;
		// trim also strips leading and trailing tabs, so empty fields at either end vanish before
		// the split shifts any indexes.
		msgType = msgType.trim();
		PrintStream out = System.out;
		String[] subFields = msgType.split("\t", -1);
		// The GPM group record holds the action in field 2 (N adds, D deletes) and the group data
		// from field 3 on. The group goes into groupMap2 whatever the action.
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
			if ("N".equals(subFields[2])) {
				groupDao2.insertGroup(groupInfo,
						currentUser.getId());
				PrintStream out3 = System.out;
				new StringBuilder("==测试1==是否拉取增量成员：").append(subFields[0]);

				// New groups ask for their member list from version "0", but only when a
				// connection manager exists.
				if (NetService.connectionManager != null) {
					NetService.connectionManager.pullGroupMembers(subFields[3], "0");
				}
				GroupMessage message = new GroupMessage();
				message.group = groupInfo;
				message.userId = currentUser.getId();
				message.eventType = 306;
                dispatcher.dispatchGroupMessage(message);
            } else if ("D".equals(subFields[2])) {
				GroupMessage message = new GroupMessage();
				message.group = groupInfo;
				message.userId = currentUser.getId();
				message.eventType = 321;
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
				// Only presence "A" counts as online; any other value is kept in presence as it
				// is.
				member.setOnline( "A".equals(presence));
				member.presence = presence;
			}catch(Exception e){
				member.presence = "Z";
			}
			
			member.setNote( subFields[8]);
			member.department = subFields[9];
			accountMap.put(member.getId(), member);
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
			// Only group records whose field 6 is "C" are handled; other AGP records are ignored.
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
				groupInfo.creator = subFields[4];
				groupInfo.syncTime = subFields[5];
				groupInfo.groupType = "C";
				groupInfo.notice = "";
				groupInfo.setHeadId(subFields[7]);
				groupInfo.memberVersion="0";
				groupInfo.membersLoaded = true;
				GroupMessage groupMessage = new GroupMessage();
				groupMessage.group =groupInfo;
				groupMessage.userId = AppContext.CurrentUser.getId();
				groupMessage.eventType = 319;
				dispatcher.dispatchGroupMessage(groupMessage);
				
				// The same message object is sent twice, first as 319 and then as 306.
				groupMessage.eventType = 306;
				dispatcher.dispatchGroupMessage(groupMessage);
				// The conversation row id is the group id with a "G" prefix, matching the session
				// set up above.
				SessionInfo session = new GroupInfo();
				session.setGid( "G" + subFields[2]);
				session.setId("G" + subFields[2]);
				session.setName(subFields[3]);
				session.type = 27;
				session.lastTime = subFields[5];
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
			appMessage.docType = subFields[1];
			appMessage.docId = subFields[2];
			appMessage.title = subFields[3];
			appMessage.sender = subFields[4];
			// The serial number is always the last field, whatever the field count. A non-numeric
			// value throws.
			appMessage.serialNo = Integer.parseInt(subFields[subFields.length-1]);
			appMessage.time = packet.time;
			// Where the content sits depends on the field count. With more than 7 fields, summary
			// is field 5 and content field 7, except EXAM, whose content is field 5. With exactly
			// 7, content is field 5. With fewer, no content is set.
			if(subFields.length > 7){
				if(appMessage.docType.equals("EXAM")){//考试类型的内容字段位置不同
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
			eventDispatcher.appEvents.add(appEvent);
			eventDispatcher.processAppEvents();
		}
	}

	/**
	 * Fields of a session row: 0 gid, 1 id, 2 headId, 3 name, 5 start id, 6 last time, 7 type, 8
	 * at count, 9 at max, 10 read seq. Non-numeric values in 5 or 8 to 10 throw.
	 */
	private void handleRoomPacket(Packet packet) {
		String msgType = packet.subField;
		msgType = msgType.trim();
		PrintStream out = System.out;
		String[] subFields = msgType.split("\t", -1);
		SessionInfo room = new GroupInfo();

        room.setGid(subFields[0]);
		room.setId(subFields[1]);
		room.setName(subFields[3]);
		// A gid starting with G gives type 10. D or Z keeps the default type. Anything else gives
		// 9.
		if (subFields[0].startsWith("G")){
            room.type = 10;
        }else if (!subFields[0].startsWith("D") && !subFields[0].startsWith("Z")) {
            room.type = 9;
        }
		room.lastTime = subFields[6];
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

	/**
	 * type "diss" selects codes 446 and 447; any other type selects 448 and 449. A reply not
	 * starting with S carries its error text in field 1.
	 */
	private void handleDissQuery(Packet packet,String type) {
		int packageNum = packet.num;
    	String msg = packet.subField;
    	PrintStream out = System.out;
    	if(msg!=null&&msg.startsWith("S")){
        	if(packet.priority==0){
    			listItems.clear();
    			ackQueue.clear();
        		parseEntryLine(msg,String.valueOf(packet.time));
        		ShareResult result = new ShareResult();
    			// The result and the UI message hold the same list objects. The next query clears
    			// them, which also empties what earlier receivers hold.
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
        			while (!commentQueue.packets.isEmpty()) {
    					Packet p = commentQueue.packets.poll();
    					if (p != null) {
    						int nums = p.num;
    						if (nums == packageNum) {
    							String s2 = String.valueOf(p.time);
    							parseEntryLine(p.subField, s2);
    						}
    					}
    				}
    				// The queue is reset only after every part has been consumed, so the next
    				// split reply starts empty.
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
        			}else{
        				m.what = 448;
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

	/**
	 * Success is reported as 444 with the share list. Errors are reported as 445 with the text. An
	 * empty error text posts nothing.
	 */
	private void handleShareQuery(Packet packet,boolean flag) {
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
    				while (!commentQueue.packets.isEmpty()) {
    					Packet p = commentQueue.packets.poll();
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
    			// A split "Share not Exist" reply is collected like a successful one and reported
    			// as 444.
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
    	    				while (!commentQueue.packets.isEmpty()) {
    	    					Packet p = commentQueue.packets.poll();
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
	
	/**
	 * No download happens when external storage is not mounted. It is also skipped when a stored
	 * member with a matching head id exists and its id plus ".jpeg" is already under
	 * workgroup/head.
	 */
	private void cacheHeadImage(GroupMember currentUser2, GroupMember member, GroupMember member2) {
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
			// The task is queued on notifier from a new thread, so the caller does not block on
			// runTasks.
			new Thread(new Runnable() {

				@Override
				public void run() {
					SoundThread queue = notifier;
					queue.tasks.add(downloader);
					queue.runTasks();
				}
			}
			).start();
		}

	}

	/**
	 * Listeners are asked in order, and the first one that returns true consumes the message. The
	 * return value says whether any did.
	 */
	private boolean offerToListeners(ChatMessage message) {
		boolean flag = false;
		ChatListener l;
		for (int i = 0; i < listeners.size(); i++) {
			l = (ChatListener) listeners.get(i);
			if (l.onMessage(message)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Code 306 is posted once per reply: at once for a single packet, or after the last part of a
	 * split reply.
	 */
	private void handleGroupResponse(Packet packet){
		int packageNum = packet.num;
		if (packet.priority == 0) {
			dispatchPacket(packet);
			Message m = Message.obtain();
			m.what = 306;
			ConversationFragment.postMessage(m);
		} else {
			eventQueue.add(packet);
			if (eventQueue.isComplete()) {
				while (!eventQueue.packets.isEmpty()) {
					Packet p = eventQueue.packets.poll();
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

	private static GroupMember currentAccount2;
	/**
	 * Returns true only when send reports success. Encoding and send errors are printed and give
	 * false.
	 */
	private boolean processPacket(PacketWrapper packet)  {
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
