package bank.net;

import bank.app.AppContext;
import bank.chat.userdb.LedgerDb;
import bank.data.model.AppEvent;
import bank.data.model.GroupListResult;
import bank.data.model.GroupMessage;
import bank.data.model.MemberEvent;
import bank.data.model.ShareResult;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event dispatcher thread: the connection hands it member and group events, and it writes them to
 * the user and group stores here, off the receive thread.
 */
public final class MessageDispatcher extends Thread {

    protected boolean running = true;

    private Queue<MemberEvent> memberQueue = new ConcurrentLinkedQueue<MemberEvent>();

    private Queue<GroupMessage> groupQueue = new ConcurrentLinkedQueue<GroupMessage>();

    /**
     * Pushed documents; the connection adds to it directly and then calls processAppEvents().
     */
    Queue<AppEvent> appEvents = new ConcurrentLinkedQueue<AppEvent>();

    private SqliteUserStore userStore = SqliteUserStore.getInstance(AppContext.getInstance().context);

    private ChatManager groupStore = ChatManager.getInstance();

    private LedgerDb ledgerStore = LedgerDb.getInstance(AppContext.getInstance().context);

    final synchronized void wakeUp() {
        notify();
    }

    public final void dispatchMemberEvent(MemberEvent event) {
        memberQueue.add(event);
        wakeUp();
    }

    public final void dispatchGroupMessage(GroupMessage message) {
        groupQueue.add(message);
        wakeUp();
    }

    public final void enqueue(GroupMessage message) {
        dispatchGroupMessage(message);
    }

    public final void dispatch(GroupMessage message) {
        dispatchGroupMessage(message);
    }

    /**
     * Notice lists (463) are not kept: no store takes NoticeItem rows; the list travels with the
     * message.
     */
    public final void dispatch(GroupListResult result) {
    }

    /**
     * Share, like and comment query results (444-449) are not kept: the share stores take
     * MemberItem, Settings and DeptItem rows, which these items do not fill (a like carries no
     * share id); the lists travel with the messages.
     */
    public final void dispatchShareResult(ShareResult result, boolean like) {
    }

    final void processAppEvents() {
        wakeUp();
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Holds the monitor for the whole pass and releases it only in wait(). Type 2 deletes the
     * member from the user's contacts; 300 (the login or a new friend) and 5 (a department
     * member) save it. Group events: 306 saves the group; 319, 321 and 324 delete it; 322
     * deletes the member; 325 saves the member of a stored group; 327 saves the group when it is
     * not stored, else the member; 328 saves the member; 332 updates the group time, 406 the
     * member and 408 the group. A pushed document whose push flag is "0" is saved to the ledger.
     */
    @Override
    public synchronized final void run() {
        while (running) {
            try {
                while (memberQueue.size() > 0) {
                    MemberEvent event = memberQueue.poll();
                    if (event != null) {
                        switch (event.eventType) {
                            case 2 :
                                userStore.deleteUser(event.userId, event.member.getId());
                                break;
                            case 300 :
                            case 5 :
                                userStore.saveUser(event.member, event.userId);
                                break;
                        }
                    }
                }
                while (groupQueue.size() > 0) {
                    GroupMessage message = groupQueue.poll();
                    if (message != null) {
                        String groupId = message.group.getId();
                        switch (message.type) {
                            case 306 :
                                groupStore.saveGroup(message.group, message.userId);
                                break;
                            case 319 :
                            case 321 :
                            case 324 :
                                groupStore.deleteGroup(message.userId, groupId);
                                break;
                            case 322 :
                                groupStore.deleteGroupMember(groupId, message.userId, message.member.getId());
                                break;
                            case 325 :
                                groupStore.saveGroupMemberByIds(groupId, message.userId, message.member);
                                break;
                            case 327 :
                                if (groupStore.getGroup(message.userId, groupId) == null) {
                                    groupStore.saveGroup(message.group, message.userId);
                                } else {
                                    groupStore.saveGroupMemberByIds(groupId, message.userId, message.member);
                                }
                                break;
                            case 328 :
                                groupStore.saveGroupMember(message.group, message.userId, message.member);
                                break;
                            case 332 :
                                groupStore.updateGroupTime(message.group, message.userId);
                                break;
                            case 406 :
                                groupStore.updateGroupMember(groupId, message.userId, message.member);
                                break;
                            case 408 :
                                groupStore.updateGroup(message.group, message.userId);
                                break;
                        }
                    }
                }
                while (appEvents.size() > 0) {
                    AppEvent event = appEvents.poll();
                    if (event != null && "0".equals(event.push)) {
                        ledgerStore.saveLedge(event.notice, event.userId);
                    }
                }
                wait();
            } catch (Exception e) {
                continue;
            }
        }
    }
}
