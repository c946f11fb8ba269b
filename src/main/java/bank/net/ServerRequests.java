/*
 * Builds every request that the logged-in client sends to the server and passes it to the shared
 * ChatConnection. Each method makes a Packet (mostly flag 0, the current user's id as source and
 * "00001" as target) with a tab-separated subField. It wraps the packet in a PacketWrapper and
 * calls sendPacket. sendPacket encodes the packet with PacketCodec.writePacket and hands the bytes
 * to manager.sendBytes. A true result only means the bytes were accepted; replies come back
 * through the listeners registered on manager.
 */
package bank.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.listener.ChatListener;
import bank.service.NetService;
import bank.tools.PacketCodec;
import bank.tools.Preferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 向服务器端请求数据
 */
public final class ServerRequests {

	/**
	 * 网络连接管理器
	 */
	public ChatConnection manager;

	public SendWorker dispatcher;
	public MessageDispatcher2 reporter;
	public Preferences prefs;
	private boolean sending = false;
	/**
	 * Used only by login to read the Android device id.
	 */
	private Context context;

	/**
	 * 请求构造
	 * 
	 * @param manager
	 *            网络连接管理器
	 * @param context
	 *            上下文
	 */
	public ServerRequests(ChatConnection manager, SendWorker dispatcher,
			MessageDispatcher2 writer,
			Context context) {
		this.manager = manager;
		this.dispatcher = dispatcher;
		this.reporter = writer;
		this.context = context;
		prefs = Preferences.getInstance(context);
	}

	public final void registerListener(ChatListener l) {
		manager.addListener(l);
	}

	/**
	 * Logs in again on a new connection; ConnectCheckTask runs it after each connect.
	 */
	public final boolean connect() {
		// A new connection is only usable after this login packet, so reconnect code calls this.
		return login();
	}

	public final boolean isConnected() {
		return NetService.isConnected();
	}

	@SuppressLint("HardwareIds")
	public final boolean login() {
		String deviceId = AppContext.deviceId;
		// The device id is looked up once and cached in AppContext; this check needs
		// AppContext.deviceId to be non-null.
		if (AppContext.deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(this.context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			AppContext.deviceId = deviceId;
		}
		String extra = AppContext.extra;
		// A null extra becomes "", so the last field is not sent as the text "null".
		if (extra == null) {
			extra = "";
		}
		GroupMember members = this.manager.currentUser;
		// Login is sent from "00000" instead of the user id, because it runs before the session is
		// set up.
		Packet dp = new Packet((byte) 0, (byte) 21,
				"00000", "00001");
		// The fields are account, code, "E", device id, org id, version and extra; setSubField
		// adds a final tab because code 21 is not 100.
		dp.setSubField(members.account + '\t' + members.getCode() + "\tE\t"
				+ deviceId + "\t" + AppContext.getAccount().orgId + "\t"
				+ AppContext.version + "\t" + extra);
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 留言发布
	 */
	public final boolean sendMessage(GroupInfo group) {
		Packet dp = new Packet((byte) 0,
				(byte) 0x32, manager.currentUser.getId(), "00001");
		// String concatenation turns a null notice into the text "null".
		String subField = group.getId() + "\t" + group.getName() + "\t"
				+ group.notice + "\t" + group.getOwnerId();
		dp.setSubField(subField.toString());
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 发送数据包
	 * 
	 * @return true 是发送成功 false 是发送失败
	 */
	public final boolean sendPacket(PacketWrapper packet) {
		// Any exception during encoding or sending, and not just an IOException, makes the method
		// return false instead of throwing.
		boolean isSuccess = false;
		try {

			ByteBuffer byteBuffer = PacketCodec.writePacket(packet.packet);
			isSuccess = this.manager.sendBytes(byteBuffer
					.array());

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return isSuccess;
	}

	/**
	 * 发送文本命令数据包
	 * 
	 * @param cmd
	 *            命令
	 * @return true 是发送成功 false 是发送失败
	 */
	public final boolean sendTextCommand(String cmd) {

		GroupMember targetMember = manager.currentUser;

		// The code-only constructor stores "cmd\t", and the next line replaces it with "cmd\t"
		// plus setSubField's tab, so "X" is sent as "X\t\t".
		Packet dp = new Packet((byte) 29, targetMember
				.getId(), "00001", cmd);
		dp.setSubField(cmd + '\t');
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 改变成员级别 或从指定群中删除成员
	 */
	public final boolean sendRoleMember(String groupId,
			GroupMember groupMember,
			String what) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x33, manager.currentUser.getId(), "00001");
		// "GPM" appends the member's name and "ROLE" the member's role; any other value of what is
		// sent as it is.
		if ("GPM".equals(what)) {
			what = new StringBuilder(what).append('\t').append(groupId)
					.append('\t').append(groupMember.getId()).append('\t')
					.append(groupMember.getName()).toString();
		} else if ("ROLE".equals(what)) {
			what = new StringBuilder(what).append('\t').append(groupId)
					.append('\t').append(groupMember.getId()).append('\t')
					.append(groupMember.role).toString();
		}
		dp.setSubField(what.toString());
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 发送 CMD_SYS_NEW_FD_REQ 请求
	 * 
	 * @param tid
	 *            目标用户ID
	 * @return true 是发送成功 false 是发送失败
	 */
	public final boolean requestNewFd(String tid, String user) {

		Packet dp = new Packet((byte) 0,
				(byte) 25, manager.currentUser.getId(), tid);
		// This body uses '|' separators, and tid carries the target user instead of "00001".
		String subField = manager.currentUser.getName() + "|"
				+ manager.currentUser.getDeptId() + "|" + user;

		dp.setSubField(subField);
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 发送转发通知---三个参数
	 * 
	 * @param oid
	 *            群组
	 * @param tid
	 *            消息编号
	 * @param subFeild
	 *            群组中有同事指定同事就在同事后面拼上，否则为null
	 */
	public final boolean sendTriple(String oid, String tid, String subFeild) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x9e, manager.currentUser.getId(), "00001");
		// When the third value is null, it is left out and the body has only two fields.
		if (subFeild == null) {
			dp.setSubField(oid + '\t' + tid);
		} else {
			dp.setSubField(oid + '\t' + tid + '\t' + subFeild);
		}
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 四个 参数
	 * 
	 * @param oid
	 *            群组代码
	 * @param tid
	 *            消息接收者
	 * @param subFeild1
	 *            消息id
	 * @param subFeild2
	 *            是否显示读取标志
	 */
	public final boolean sendQuad(String oid, String tid, String subFeild1,
			String subFeild2) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x9a, manager.currentUser.getId(), "00001");
		// Null fields are skipped and each field present ends with a tab; oid "g", tid null, "m"
		// and "1" give "g\tm\t1\t" and then one more tab from setSubField.
		String withSub = oid + '\t';
		if (tid != null) {
			withSub += tid + '\t';
		}
		if (subFeild1 != null) {
			withSub += subFeild1 + '\t';
		}
		if (subFeild2 != null) {
			withSub += subFeild2 + '\t';
		}
		dp.setSubField(withSub);
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 三个参数
	 * 
	 * @param oid
	 *            群组
	 * @param tid
	 *            发送的拼成的格式
	 * @param uriList
	 *            地址列表
	 */
	public final boolean sendList(String oid, String tid,
			ArrayList<String> uriList) {
		Packet dp = new Packet((byte) 0,
				(byte) 0x9c, manager.currentUser.getId(), "00001");
		String subFeild = oid + '\t' + tid + '\t';
		for (int i = 0; i < uriList.size(); i++) {
			subFeild += uriList.get(i) + '|';
		}

		// Dropping the last character removes the trailing '|'; ["a","b"] gives "oid\ttid\ta|b".
		// With an empty list the tab after tid is dropped instead.
		dp.setSubField(subFeild.substring(0, subFeild.length() - 1));
		PacketWrapper sdp = new PacketWrapper(dp);
		return sendPacket(sdp);
	}

	/**
	 * 群组建立
	 * 
	 * @param groupId
	 * @param members
	 */
	public final boolean sendMemberList(String groupId,
			List<GroupMember> members) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1e, manager.currentUser.getId(), "00001");
		final StringBuffer sb = new StringBuffer();
		sb.append(groupId + '\t');
		final int size = members.size();
		for (int i = 0; i < size; i++) {
			final GroupMember member = members.get(i);
			sb.append(member.getId() + '|');
		}
		// This removes the last '|', so ids "1" and "2" give "g\t1|2\tIN\t" before setSubField's
		// tab; with no members, the tab after groupId is removed.
		sb.deleteCharAt(sb.length() - 1).append("\tIN\t");
		dp.setSubField(sb.toString());
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	public final void unregisterListener(ChatListener l) {

		// Only this method checks manager for null; the others call it directly.
		if (manager != null) {
			this.manager.removeListener(l);
		}
	}

	/**
	 * 同步信息请求
	 */
	public final boolean requestSync() {

		// No body is set, so subField stays null.
		Packet dp = new Packet((byte) 0,
				(byte) 36, manager.currentUser.getId(), "00001");

		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 获取其他签收总人数
	 */
	public final boolean sendOther(String oid) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x20, manager.currentUser.getId(), "00001");
		String subFeild = oid + '\t' + "OTHER";
		dp.setSubField(subFeild);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 获取组详情（已签收人数和未签收人数）
	 */
	public final boolean sendGroup(String oid, String tid) {

		// Code 0x1c is also used by createGroup; the middle field "G" sets this request apart.
		Packet dp = new Packet((byte) 0,
				(byte) 0x1c, manager.currentUser.getId(), "00001");
		String with = oid + '\t' + "G" + '\t' + tid;
		dp.setSubField(with);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 发送签收
	 */
	public final boolean sendAck(String tid) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x21, manager.currentUser.getId(), "00001");
		String subFeild = 'A' + "\t" + tid;
		dp.setSubField(subFeild);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 发送新部门
	 */
	public final boolean sendNew(String name, String distinct) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1e, manager.currentUser.getId(), "00001");
		// sendMembers sends the same code 0x1e with the same fields but without this trailing tab.
		String subField = name + '\t' + distinct + '\t' + "N" + '\t';
		dp.setSubField(subField);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 部门列表请求
	 * 
	 * @param deptid
	 */
	public final boolean requestDeptList(String deptid) {

		Packet dp = new Packet((byte) 0,
				(byte) 37, manager.currentUser.getId(), "00001");
		dp.setSubField(deptid);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 创建部门 重命名部门 移动成员
	 */
	public final boolean sendMembers(String name, String distinct) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1e, manager.currentUser.getId(), "00001");
		String subField = name + '\t' + distinct + '\t' + "N";
		dp.setSubField(subField);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 获取ping值
	 */
	public final boolean sendPing(String oid) {

		// The source id comes from AppContext.CurrentUser, not from manager, and the code-only
		// constructor sends oid followed by a tab as the body.
		Packet dp = new Packet((byte) 70, AppContext.CurrentUser
				.getId(), "00001", oid);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 用户信息编辑
	 */
	public final boolean sendEdit(String tid, String distinct) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1f, manager.currentUser.getId(), "00001");
		String subFeild = tid + '\t' + distinct;
		dp.setSubField(subFeild);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 重命名共同群组
	 * 
	 * @param groupId
	 * @param newName
	 */
	public final boolean sendRename(String groupId, String newName) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x2a, manager.currentUser.getId(), "00001");
		String with = groupId + '\t' + newName;
		dp.setSubField(with);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 第三方客户端打开图片通知服务器发送通知
	 * 
	 * @param oid
	 * @param tid
	 */
	public final boolean sendReverse(String oid, String tid) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x27, manager.currentUser.getId(), "00001");
		// The order is reversed: tid goes first and oid second.
		String with = tid + '\t' + oid;
		dp.setSubField(with);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 获取群资料和成员 (code 47 "GPPM\tgid"); the reply fills SharedData.currentContact and
	 * SharedData.contacts and posts 2010.
	 */
	public final boolean notifyGroup(String groupId) {

		Packet dp = new Packet((byte) 0,
				(byte) 47, manager.currentUser.getId(), "00001");
		dp.setSubField("GPPM\t" + groupId);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 获取群成员 (code 42 "gid\tversion", as sendRename); the reply lists the members from its fifth field on
	 * (ChatConnection.handleGroupsList, 328).
	 */
	public final boolean loadGroupMembers(String groupId, String version) {
		return sendRename(groupId, version);
	}

	/**
	 * 从群中移除成员, oneself to leave (code 31 "gid\tuid", as sendEdit); the reply posts 322 ("S") or 323, and
	 * the members are told on flow 12.
	 */
	public final boolean removeMember(String groupId, String memberId) {
		return sendEdit(groupId, memberId);
	}

	/**
	 * 建群 (code 28 "name\ttype"); the reply posts 317 with the new group, or 318.
	 */
	public final boolean createGroup(String name, String type) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1c, manager.currentUser.getId(), "00001");
		dp.setSubField(name + '\t' + type);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 向群中添加成员, ids joined by '|' (code 0x1e "gid\tid|id\tIN", as sendMemberList); the reply
	 * "S\tgid" posts 2001, "F" 326.
	 */
	public final boolean addGroupMembers(String groupId, String memberIds) {

		Packet dp = new Packet((byte) 0,
				(byte) 0x1e, manager.currentUser.getId(), "00001");
		// The body already ends with a tab, and setSubField adds a second one.
		dp.setSubField(groupId + '\t' + memberIds + "\tIN\t");
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 申请加入群 (code 55 "gid\tuid"); the reply posts 411 ("S") or 412.
	 */
	public final boolean applyJoinGroup(String groupId, String userId) {

		Packet dp = new Packet((byte) 0,
				(byte) 55, manager.currentUser.getId(), "00001");
		dp.setSubField(groupId + '\t' + userId);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}

	/**
	 * 点赞
	 * 
	 * @param oid
	 * @param tid
	 */
	public final boolean sendAckPair(String oid, String tid) {

		// This uses the same code 0x21 as sendAck, but without the leading "A" field.
		Packet dp = new Packet((byte) 0,
				(byte) 0x21, manager.currentUser.getId(), "00001");
		String with = oid + '\t' + tid;
		dp.setSubField(with);
		PacketWrapper sdp = new PacketWrapper(dp);

		return sendPacket(sdp);
	}
}
