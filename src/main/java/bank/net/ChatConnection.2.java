package bank.net;
import android.os.Bundle;
import android.os.Message;

import bank.app.AppContext;
import bank.im.bean.GroupInfo;
import bank.im.bean.GroupMember;
import bank.im.bean.GroupMessage;
import bank.im.bean.SessionInfo;
import bank.userdb.ChatManager;
import bank.im.dao.GroupDao;
import bank.userdb.SqliteUserStore;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.SharedData;
import cn.velnonia.videolive.LiveRoomManager;
import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.webrtc.CallRecordDao;
import cn.velnonia.webrtc.ParticipantInfo;
import cn.velnonia.workgroup.BaseActivity;
import java.io.Serializable;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 即时通信连接线程，负责解析服务器下发的通讯命令
 */
public final class ChatConnection extends Thread {
    private SqliteUserStore chatDao;
    private GroupDao groupDao;
    private ChatManager groupDao2;
    public GroupMember currentUser;
    protected Selector selector = null;

    public MessageDispatcher dispatcher;

    protected HashMap<String, GroupInfo> groupMap2;
    public ChatDatabase messageStore;
    protected boolean running;
    private Map<String, GroupInfo> conversations = new HashMap<>();
    private PacketQueue eventQueue;
    private PacketQueue commentQueue;
    private PacketQueue ackTracker;
    private PacketQueue discussQueue;
    private PacketQueue pendingQueue;
    private PacketQueue closeTracker;
    private CallRecordDao callManager;
    private LiveRoomManager liveRoomManager;

    /**
     * 处理服务端返回的会议房间成员列表
     */
    private static void handleConfRoom(Packet p) {
        String json = p.subField;
        // The -1 limit keeps trailing empty fields, so field indices stay fixed when the last
        // values are empty.
        String[] s = json.split("\t", -1);
        Message msg = Message.obtain();
        // Flow 4 is a feedback reply; a leading "S" or "F" marks success or failure.
        if (p.flow == 4) {
            if (json.startsWith("S")) {
                List<ParticipantInfo> infos = new ArrayList<ParticipantInfo>();
                // Fields from index 3 are read as id/value pairs and the last three fields are
                // skipped. With 9 fields the loop reads (3,4) and (5,6) and never reads 7 or 8.
                for (int i = 3; i < s.length - 3; i += 2) {
                    ParticipantInfo info = new ParticipantInfo(s[i], s[i + 1]);
                    infos.add(info);
                }
                Bundle bundle = new Bundle();
                bundle.putString("roomId", s[1]);
                bundle.putString("managerId", s[2]);
                msg.setData(bundle);
                msg.obj = infos;
                msg.what = 1309;
                BaseActivity.enqueueMessage(msg);
            } else if (json.startsWith("F")) {
                msg.what = 1310;
                Bundle bundle = new Bundle();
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

        if (p.flow == 4) {
            if (json.startsWith("S")) {

                //创建房间反馈
                message.obj = responseData[1];
                if (responseData[1].equals("STOP")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", responseData[2]);
                    message.setData(bundle);
                }
                message.what = 1302;

                Bundle bundle = new Bundle();
                bundle.putInt("time", p.time);
                message.setData(bundle);
                BaseActivity.enqueueMessage(message);
            } else if (json.startsWith("F")) {//FAIL
                message.obj = responseData[1];
                message.what = 1303;
                BaseActivity.enqueueMessage(message);
            }

        } else if (p.flow == 12) {
            // An END notice closes this user's record for the room in responseData[0]. A state of
            // "0" becomes "1", and the time and flag are set from the packet.
            if (responseData[1].equals("END")) {//结束会议
                CallRecord record = callManager.findRecord(currentUser.getId(),
                        responseData[0]);
                if (record != null) {
                    if (record.state.equals("0")) {
                        record.state = "1";
                    } else if (record.state.equals("1")) {
                    }
                    record.time = String.valueOf(p.time);
                    record.flag = "0";
                    callManager.updateRecord(record);
                } else {
                    // With no stored record, a new one is written only when the notice has exactly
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
                // The room id is sent to the screen whether or not a record was found or created.
                message.obj = responseData[0];
                message.what = 1316;
                BaseActivity.enqueueMessage(message);

                //有通话就刷新
                ConversationFragment.postEmptyMessage(403);

            } else if (responseData[1].equals("TRANS")) {//会议主控转移
                Bundle bundle = new Bundle();
                bundle.putString("roomId", responseData[0]);
                bundle.putString("newManagerId", responseData[2]);
                message.setData(bundle);
                message.what = 1312;
                BaseActivity.enqueueMessage(message);
            } else {
                // Any other operation is read as a room id followed by id/value pairs. With 5
                // fields the loop reads (1,2) and (3,4).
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
            // Only ALLOW carries a third field, the previous id.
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
                // The third field picks the reply code: "0" and "1" map to different messages, and
                // "1" also passes the fourth field along.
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
            // The record is looked up by the packet's tid, but the screen is told only when that
            // tid is the current user.
            CallRecord record = callManager.findRecord(p.tid, responseData[0]);
            if (record != null) {
                record.flag = "0";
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
            // The third field is a '|' separated id list; the pipe is escaped because split takes
            // a regex.
            String[] s = responseData[2].split("\\|");
            bundle.putStringArray("ids", s);
            message.setData(bundle);
            message.what = 1314;

            // Operation "1" closes the call record only when the first listed id is the current
            // user.
            if (responseData[1].equals("1") && s[0].equals(currentUser.getId())) {
                CallRecord record = callManager.findRecord(s[0],
                        responseData[0]);
                if (record != null) {
                    record.flag = "0";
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
        // The number is taken before queueing, so it is compared against each queued packet's num
        // below.
        int number = p.num;
        // Priority 0 packets are handled at once and return early, so they never enter eventQueue.
        if (p.priority == 0) {

            String json = p.subField;
            String[] responseData = json.split("\t", -1);

            if (json.startsWith("S")) {

                // responseData[1] holds the record count; Integer.valueOf throws
                // NumberFormatException if it is not a number.
                int size = Integer.valueOf(responseData[1]);
                int i = 1;
                ArrayList<CallRecord> list = new ArrayList<CallRecord>();
                while (i <= size) {
                    String[] singleData = responseData[2].split("\\|");
                    // Only entries starting with "CONF" become call records; other entries only
                    // advance the counter.
                    if (responseData[2].startsWith("CONF")) {
                        String displayId = singleData[1].substring(singleData[1]
                                .lastIndexOf("_") + 1);
                        String managerId = "";
                        // A manager id is read only when the entry has exactly ten '|' parts;
                        // otherwise it stays "".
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
                // The room list is refreshed before any room is opened.
                liveRoomManager.refreshRooms();
                while (i <= size) {
                    String[] singleData = responseData[3].split("\\|");
                    liveRoomManager.openRoom(singleData[2]);
                    i++;
                }

                // The list screen is told to reload only after all records are inserted.
                ConversationFragment.postEmptyMessage(1317);
            } else if (json.startsWith("F")) {

            }
            return;
        }

        // Non-zero priority packets are queued, then the queue head is drained. Head packets with
        // another num are discarded until one matches.
        eventQueue.offer(p);
        if (eventQueue.hasPackets()) {
            while (!eventQueue.items.isEmpty()) {
                Packet poll = eventQueue.items.poll();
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
                        liveRoomManager.refreshRooms();
                        while (i <= size) {
                            String[] singleData = responseData[3].split("\\|");
                            liveRoomManager.openRoom(singleData[2]);
                            i++;
                        }
                    } else if (json.startsWith("F")) {

                    }

                    // Only the first matching packet is handled; packets still queued behind it
                    // stay for a later call.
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
        String json = p.subField;
        String[] responseData = json.split("\t", -1);
        Message message = Message.obtain();

        if (p.flow == 4) {//反馈
            if (json.startsWith("S")) {//S
                if (responseData[1].equals("C")) {//创建视频
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", responseData[2]);
                    bundle.putString("videoUrl", responseData[3]);
                    bundle.putString("discussionId", responseData[4]);
                    message.setData(bundle);
                    message.what = 1319;
                    BaseActivity.enqueueMessage(message);
                } else if (responseData[1].equals("V")) {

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
                    // Exactly three fields means the group has no video; otherwise every field
                    // from index 3 goes into the list.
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
                message.obj = responseData[1];
                message.what = 1320;
                BaseActivity.enqueueMessage(message);
            }
        } else if (p.flow == 12) {//通知
            // Flow 12 is a notice. "C" opens the room named in field 2 before telling the chat
            // screen; "F" closes it.
            if (responseData[0].equals("C")) {
                liveRoomManager.openRoom(responseData[2]);

                //通知聊天界面刷新
                Message sub = Message.obtain();
                sub.obj = responseData[2];
                sub.what = 1321;
                BaseActivity.enqueueMessage(sub);
            } else if (responseData[0].equals("F")) {
                liveRoomManager.closeRoom(responseData[2]);

                Message sub = Message.obtain();
                sub.obj = responseData[1];
                Bundle bundle = new Bundle();
                bundle.putString("videoUrl", responseData[2]);
                // The packet's num is passed along as randomNum.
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
            // The prefix compares the first two tab fields, so "S\tS" and "S\tE" are separate
            // reply kinds. "S\tL" replies are ignored.
            if (json.startsWith("S\tS")) {
                message.what = 2004;
                message.arg1 = Integer.parseInt(responseData[5]);
                BaseActivity.enqueueMessage(message);
            } else if (!json.startsWith("S\tL")) {
                if (json.startsWith("S\tE")) {// 群信息
                    // In this reply the group fields start at index 5; the flow 8 notice below
                    // starts at index 4.
                    String id = responseData[5];
                    String name = responseData[6];
                    String field3 = responseData[8];
                    String field4 = responseData[9];
                    GroupInfo groupInfo = new GroupInfo(id, name, field3, String.valueOf(packet.time), field4);
                    // A group's session key is "G" plus its id, the same as buildSessionKey gives
                    // for type 12.
                    groupInfo.sessionKey = "G" + id;
                    groupInfo.notice = responseData[10];
                    // The in-memory map is updated before the group is written to the store for
                    // the current user.
                    groupMap2.put(groupInfo.getId(), groupInfo);
                    groupDao2.saveGroup(groupInfo, currentUser.getId());
                    // connectionManager is read from NetService and may be null, so the status
                    // update is skipped then.
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.updateGroupStatus(groupInfo.getId(), "0");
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
                groupInfo.sessionKey = "G" + id;
                groupInfo.notice = responseData[10];
                groupMap2.put(groupInfo.getId(), groupInfo);
                groupDao2.saveGroup(groupInfo, currentUser.getId());
                if (NetService.connectionManager != null) {
                    NetService.connectionManager.updateGroupStatus(groupInfo.getId(), "0");
                }
            } else {//好友信息变化
                message.obj = new GroupMember();

                // Field 3 is id|name|dept and needs at least three parts; the -1 limit keeps empty
                // trailing parts.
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
        if (p.flow == 4) {
            if (str.startsWith("S")) {
                // Success replies carry the session name in field 1 and the message sequence in
                // field 3.
                if (values[2].equals("UNDO")) {
                    int messageSeq = Integer.parseInt(values[3]);
                    String body = "你撤回了一条消息";
                    messageStore.updateMsgBodyBySeq(body, messageSeq, values[1], currentUser.getId());
                    int lastNearSeq = messageStore.getLastNearSeq(currentUser.getId(), values[1]);
                    // The recent-session preview is rewritten only when the undone message is
                    // still the last one in that session.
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
                    message.obj = values[2];
                    BaseActivity.enqueueMessage(message);//通知界面，撤回失败
                }
            } else if (str.startsWith("F")) {
                message.what = 2009;
                BaseActivity.enqueueMessage(message);//通知界面，撤回失败
            }
        } else if (p.flow == 12) {
            String sesName = values[1];
            int messageSeq = Integer.parseInt(values[2]);
            if (values[0].equals("UNDO")) {
                String body = "";
                // The notice text depends on whether the packet's oid is the current user.
                if (p.oid.equals(currentUser.getId())) {
                    body = "你撤回了一条消息";
                } else {
                    body = "该消息已被撤回";
                }
                messageStore.updateMsgBodyBySeq(body, messageSeq, sesName, currentUser.getId());

                int lastNearSeq = messageStore.getLastNearSeq(currentUser.getId(), sesName);
                // The list refresh (403) is sent only when the preview text was changed.
                if (lastNearSeq == messageSeq) {
                    messageStore.updateNearGpMsg(currentUser.getId(), sesName, body, messageSeq);

                    Message msg1 = Message.obtain();
                    msg1.what = 403;
                    msg1.arg1 = 0;
                    BaseActivity.enqueueMessage(msg1);
                }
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
        // This split has no -1 limit, so trailing empty fields are dropped and the array can be
        // shorter than the layout.
        String[] responseData = json.split("\t");
        if (packet.flow == 4) {//反馈
            if (responseData[1].equals("INVITE")) {//邀请
                Message message = Message.obtain();
                if (json.startsWith("S")) {
                    // The shared current contact is updated in place, and its session key is set
                    // to "G" plus the group id.
                    SharedData.currentContact.notice = responseData[2];
                    SharedData.currentContact.setId(responseData[3]);
                    SharedData.currentContact.setName(responseData[4]);
                    SharedData.currentContact.sessionKey = "G" + responseData[3];
                    SharedData.currentContact.setDesc(responseData[5]);
                    SharedData.currentContact.icon = responseData[6];
                    SharedData.currentContact.type = responseData[7];
                    message.obj = responseData[3];//服务器返回来的sessionKey是groupid
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.notifyGroup(responseData[3]);
                    }

                } else {
                    message.what = 566;
                    BaseActivity.enqueueMessage(message);
                }
            } else if (responseData[1].equals("SEARCHMEMBER")) {// 群成员搜索
                if (json.startsWith("S")) {
                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("groupId", responseData[2]);
                    List<GroupMember> infos = new ArrayList<>();
                    // Each field from index 3 is one '|' separated member record of eight parts. A
                    // fifth part of "Z" marks the member offline.
                    for (int i = 3; i <= responseData.length - 1; i++) {
                        String[] s = responseData[i].split("\\|");
                        GroupMember info = new GroupMember();
                        info.setId(s[0]);
                        info.account = s[1];
                        info.setName(s[2]);
                        info.setDept(s[3]);
                        info.setOnline(!"Z".equals(s[4]));
                        if (s[5] == null) {
                            info.email = "";
                        } else {
                            info.email = s[5];
                        }
                        if (s[6] == null) {
                            info.setTitle("");
                        } else {
                            info.setTitle(s[6]);
                        }
                        info.extra = s[7];

                        infos.add(info);
                    }
                    data.putSerializable("infos", (Serializable) infos);
                    message.setData(data);
                    message.what = 567;

                    BaseActivity.enqueueMessage(message);
                } else if (json.startsWith("F")) {
                    Message message = Message.obtain();
                    message.what = 568;
                    BaseActivity.enqueueMessage(message);//通知界面，搜索失败
                }
            }
        }
    }

    //申请加入群返回的信息
    private void handleGroupAgp(Packet p) {
        String response = p.subField;
        String[] v = response.split("\t", -1);
        // Only successful AGP replies whose seventh field is "C" are handled; everything else is
        // ignored.
        if (response.startsWith("S\tAGP") && v[6].equals("C")) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setId("G" + v[2]);
            // A failure saving the near contact is only printed, so the group is still dispatched
            // and the session still saved.
            try {
                messageStore.saveNearContact(sessionInfo, AppContext.CurrentUser.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(v[2]);
            groupInfo.setName(v[3]);
            groupInfo.icon = v[4];
            groupInfo.owner = v[5];
            groupInfo.type = "C";
            groupInfo.notice = "";
            groupInfo.setDesc(v[7]);
            groupInfo.unreadCount = "0";
            groupInfo.visible = true;
            GroupMessage obj0 = new GroupMessage();
            obj0.group = groupInfo;
            obj0.sender = AppContext.CurrentUser.getId();
            obj0.type = 319;

            // The same GroupMessage is dispatched twice; its type changes from 319 to 306 only
            // after the first dispatch returns.
            dispatcher.dispatch(obj0);

            obj0.type = 306;

            dispatcher.dispatch(obj0);

            SessionInfo info = new GroupInfo();
            //群聊的sessionKey为"G" + 群ID，可以通过G来区分单聊、群聊
            info.setSessionKey("G" + v[2]);
            info.setId("G" + v[2]);
            info.setName(v[3]);
            info.sessionType = 27;
            info.headUrl = v[5];
            info.setDesc(v[7]);
            info.unread = 0;
            info.muted = 0;
            info.mode = 0;

            // The session is saved with unread, muted and mode all 0 before the conversation list
            // is told to reload (2000).
            messageStore.saveRecentSession(info, currentUser.getId(), "", 0);

            Message msg = Message.obtain();
            msg.what = 2000;
            ConversationFragment.postMessage(msg);

        }
    }

    //根据会话类型生成sessionKey
    public static String buildSessionKey(byte sessionType, String sessionId, String contactId) {
        String sessionKey = null;
        if (sessionType == 8) {//获取P2P的sessionKey
            // For type 8 both ids must be non-empty, since substring(0, 1) throws on an empty
            // string. A "P" id always goes last, so ("A1", "P9") and ("P9", "A1") both give
            // "F2P_A1_P9".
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
            // Ids starting with D, Z or P are used as they are; any other group id gets "G", so
            // "123" gives "G123" and "D5" stays "D5".
            if (!contactId.substring(0, 1).equals("D") &&
                    !contactId.substring(0, 1).equals("Z") &&
                    !contactId.substring(0, 1).equals("P")) {
                sessionKey = "G" + contactId;
            } else {
                sessionKey = contactId;
            }

        } else {//不支持其他sessionType
            sessionKey = null;
        }
        return sessionKey;
    }
}
