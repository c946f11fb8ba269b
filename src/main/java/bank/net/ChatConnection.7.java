package bank.net;

import android.os.Message;
import android.os.SystemClock;

import bank.im.model.Department;
import bank.im.model.Department2;
import bank.im.model.GroupInfo;
import bank.im.model.GroupMember;
import bank.im.model.GroupMessage;
import bank.im.model.MemberEvent;
import bank.custom.listener.ChatListener;
import bank.service.NetService;
import bank.tools.FileUtils;
import bank.userdb.MessageStore;
import bank.userdb.SqliteUserStore;

import cn.velnonia.workgroup.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class ChatConnection extends Thread {

    protected ArrayList<Department> departments;

    protected Selector selector = null;

    private PacketCollector rootDepartCollector;

    private PacketCollector departSubCollector;

    private PacketCollector deptCollector;

    protected HashMap<String, GroupInfo> groupMap2;

    private PacketCollector groupCollector;

    private PacketCollector imageCollector;

    protected MessageDispatcher2 callback;

    protected Vector<ChatListener> listeners;
    public GroupMember currentUser;

    protected ArrayList<GroupMember> accountList;
    protected HashMap<String, GroupMember> accountCache;
    /**
     * channel
     */
    protected SocketChannel channel = null;
    // 为 2 时表示已连接
    protected byte state = 1;

    public static String currentGroupId;
    public static boolean firstLoad;
    public Map<String, GroupMember> accountMap = new HashMap<String, GroupMember>();
    private Map<String, GroupInfo> conversations = new HashMap<String, GroupInfo>();

    private SqliteUserStore chatDao;
    // 消息分发器
    public MessageDispatcher dispatcher;
    public SoundThread notifier;
    // 消息保存器
    private MessageStore messageStore;
    // 正在运行状态
    protected boolean running;
    public static boolean stopped;

    // buffer
    protected ByteArrayOutputStream buffer;

    boolean heartbeatEnabled;

    private void parseDepartments(Packet inPacket) {
        String[] subField = inPacket.subField.split("\t");
        // Only replies whose first field starts with "S" carry records. Field 0 is the status and
        // is never parsed as a department.
        if (subField.length > 0 && subField[0].startsWith("S")) {
            for (int i = 1; i < subField.length; i++) {
                String str1 = subField[i];
                Department department = new Department();
                // The -1 limit keeps empty trailing fields, so column positions are fixed. A short
                // record leaves later fields unset, but the department is still added.
                String[] subField2 = str1.split("\\|", -1);
                try {
                    department.key = subField2[0];// 设置部门ID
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
        // A listener is kept at most once, so repeated registration causes no double callbacks.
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
        // Sending needs a connected channel and state 2. It returns true only when one write call
        // takes every byte, so a partial non-blocking write reports false.
        if (channel != null && channel.isConnected() && state == 2) {
            ByteBuffer dataBuffer = ByteBuffer.wrap(data);
            int n = dataBuffer.remaining();
            // write
            if (channel.write(dataBuffer) == n)
                return true;
        } else {
            // A send attempted before the connection is marked as connected shuts the connection
            // down. A null or closed channel while state is 2 just returns false.
            if (state != 2) {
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
        notify();
    }

    public void markConnected() {
        state = 2;
    }

    @Override
    public synchronized void run() {
        while (running) {
            if (state == 2) {
                receiveMessages();
            } else {
                try {
                    // This is woken only by notify() from wakeUp(). An interrupt closes the
                    // connection instead.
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
        // Priority 0 marks a reply that fits in one packet. Any other priority is one fragment of
        // a multi-packet reply and is buffered until the collector reports it complete.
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
        // A priority 0 packet that is not an "S" reply also falls through to here. It publishes
        // only if the collector already holds a complete set.
        if (deptCollector.isComplete()) {
            departments.clear();
            while (!deptCollector.queue.isEmpty()) {
                Packet departPacket = deptCollector.queue.poll();
                // Only packets with the same num as the one that completed the set are parsed.
                // Others are polled and dropped, and the queue is always left empty before reset.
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
                        department.time = inPacket.time;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageStore.saveDepartment(department,currentUser.getId());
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
        // Without a -1 limit, trailing empty tab fields are dropped. The pipe split below keeps
        // them so field positions stay aligned.
        String[] subField = inPacket.subField.split("\t");
        if (subField[0].equals("S")) {
            if (subField[1].equals("LST_DEPT")) {// 部门
                String parentId = subField[2];
                // Department records start at index 3, after "S", "LST_DEPT" and the parent id.
                // Each record is id|name|info, and stored ids carry a "Z" prefix.
                for (int i = 3; i < subField.length; i++) {
                    String str1 = subField[i];
                    String[] subField2 = str1.split("\\|", -1);
                    Department2 department = new Department2();
                    department.parentId = "Z" + parentId;// 设置部门父ID
                    department.setId("Z" + subField2[0]);// 设置部门ID
                    department.setName(subField2[1]);// 设置部门名称
                    department.time = inPacket.time;
                    department.info = subField2[2];
                    messageStore.saveDepartment(department,currentUser.getId());
                }
            } else if (subField[1].equals("LST_MEM")) {// 部门人员
                // Member records start at index 5, after "S", "LST_MEM", the department id, the
                // department name and one more header field. Each record is
                // id|name|position|status|flag|phone|email|mobile|remark|avatar.
                for (int i = 5; i < subField.length; i++) {
                    String str1 = subField[i];
                    String[] subField2 = str1.split("\\|", -1);
                    GroupMember member = new GroupMember();
                    member.departmentId = "Z" + subField[2];// 设置部门ID
                    member.setDeptName(subField[3]);// 设置部门名称
                    member.setId(subField2[0]);// 设置用户ID
                    member.setName(subField2[1]);// 设置用户名称
                    member.setPosition(subField2[2]);// 设置职位
                    // A non-numeric status throws NumberFormatException, which is not caught here.
                    member.setStatus(Integer.parseInt(subField2[3]));// 设置用户状态
                    // The flags "Y" and "Z" disable the member. Any other value, including empty,
                    // enables them.
                    if ("Y".equals(subField2[4]) || "Z".equals(subField2[4])) {
                        member.setEnabled(false);
                    } else {
                        member.setEnabled(true);
                    }
                    member.phone = subField2[5];// 设置电话
                    member.email = subField2[6];// 设置邮箱
                    member.mobile = subField2[7];// 设置手机
                    member.remark = subField2[8];// 设置备注
                    member.avatar = subField2[9];
                    // The current user is still dispatched as a member event, but gets no
                    // head-image caching.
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
                    evt.operatorId = currentUser.getId();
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
        int num = inPacket.num;
        String dir = "workgroup" + File.separator + currentUser.getId();

        // Priority 0 packets are never buffered, so a single-packet image never reaches the file
        // writer through this path.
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
                    // The order after sorting decides both the byte order written to the file and
                    // which packet names it. A sort failure is logged and the arrival order is
                    // kept.
                    Collections.sort(imageBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Packet lastImage = imageBuffer.get(0);
                // The file name comes from the first sorted packet. For example, time 1234 and num
                // 5 give "1234_5.jpg".
                String fileName = lastImage.time + "_" + lastImage.num + ".jpg";
                // 写文件任务
                FileWriteTask task = new FileWriteTask(imageBuffer, dir,fileName);
                new Thread(task).start();
                // 显示图片给本地客户
                byte flow = (byte) (lastImage.flow | 0x20 | 0x00);
                Packet destPacket = new Packet(flow, (byte) 100, lastImage.oid, lastImage.tid);
                destPacket.time = lastImage.time;
                String sender = lastImage.oid;
                // The sender falls back to the raw oid when the account is not cached.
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
        int num = inPacket.num;
        if (inPacket.priority == 0x00) {
            String[] subField = inPacket.subField.split("\t", -1);
            // Field 1 of the reply is the group id. Replies for groups not in groupMap2 are
            // ignored.
            GroupInfo room = groupMap2.get(subField[1]);
            if (null != room) {// 群存在
                // Members are cleared first, so the list holds only what this reply contains.
                room.getMembers().clear();
                parseGroupDetail(inPacket, room);
                Message message = Message.obtain();
                // firstLoad is a one-shot flag. The first member reply publishes the whole room
                // under 331, and later replies publish only the member list under 328.
                if (firstLoad) {
                    firstLoad = false;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.connection.groupMap2.put(room.getId(), room);
                    }
                    message.what = 331;
                    message.obj = room;
                } else {
                    message.what = 328;
                    message.obj = room.getMembers();
                }
                GroupMessage groupMessage = new GroupMessage();
                groupMessage.group = room;
                groupMessage.senderId = currentUser.getId();
                groupMessage.type = 328;
                dispatcher.dispatchGroupMessage(groupMessage);
                BaseActivity.enqueueMessage(message);
                return;
            }
        } else {
            groupCollector.offer(inPacket);
        }

        if (groupCollector.isComplete()) {
            // The group id is taken from the packet that completed the set, not from the earlier
            // fragments.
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
                        NetService.connectionManager.connection.groupMap2.put(room.getId(), room);
                    }
                    message.what = 331;
                    message.obj = room;
                } else {
                    message.what = 328;
                    message.obj = room.getMembers();
                }
                GroupMessage groupMessage = new GroupMessage();
                groupMessage.group = room;
                groupMessage.senderId = currentUser.getId();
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
            if (packets != null) {
                RandomAccessFile raf = null;
                try {
                    FileUtils.createExternalDir("workgroup");
                    FileUtils.createExternalDir(dirName);
                    // The target file is created only when it does not already exist.
                    if (!FileUtils.externalFileExists(fileName,dirName)) {
                        to = FileUtils.createExternalFile(fileName, dirName);
                    }
                    raf = new RandomAccessFile(to, "rw");
                    // Packet payloads are appended in list order with no separators.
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

    public final class HeartbeatTask implements Runnable {

        @Override
        public void run() {
            while (!stopped) {
                try {
                    if (heartbeatEnabled) {
                        // 距上次活动超过90秒则断开连接
                        long idleTime = SystemClock.elapsedRealtime() - lastActivityTime;
                        // The check runs every 20 seconds, so a link idle past the 90000 ms limit
                        // is closed between 90 and about 110 seconds after the last activity. For
                        // example, last activity at 100000 ms and a check at 195000 ms gives 95000
                        // ms idle, which closes.
                        if (idleTime > 90000L) {
                            closeConnection();
                        }
                    }
                    Thread.sleep(20000);
                } catch (Exception e) {
                    // Once stopped is set, an interrupted sleep just ends the loop. While still
                    // running, any exception closes the connection.
                    if (!stopped) {
                        closeConnection();
                    }
                }
            }
        }
    }

    /**
     * Holds a SystemClock.elapsedRealtime() reading in milliseconds. That clock does not jump when
     * the wall clock is changed, so the idle check keeps working.
     */
    private long lastActivityTime;
}
