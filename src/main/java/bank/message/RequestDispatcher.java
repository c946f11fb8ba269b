/*
 * Runs one worker thread that writes queued records into local database stores. Producers add
 * items to concurrent queues and call wakeUp(). run() holds the object's monitor, drains every
 * queue in a fixed order, sends each item by a code field to a store call, then waits for the next
 * notify. Member directories travel in a second queue paired with the store chosen when they were
 * added. setRunning(false) takes effect only when the loop next tests the flag.
 */
package bank.message;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import bank.userdb.MessageStore;
import bank.database.DeptDatabase;
import bank.database.GroupDao;
import bank.userdb.ChatManager;
import bank.database.GroupNoticeStore;
import bank.chat.userdb.LedgerDb;
import bank.database.PubAccountStore;
import bank.database.ShareCountDatabase;
import bank.chat.userdb.ShareNoticeDb;
import bank.chat.userdb.ShareDiscussDb;
import bank.chat.userdb.ShareLikeDb;
import bank.database.TaskDissStore;
import bank.database.TaskExecutorStore;
import bank.database.TaskStore;
import bank.database.TzStore;
import bank.model.Bookmark;
import bank.model.Catalog;
import bank.model.DeptItem;
import bank.model.Directory;
import bank.model.Group;
import bank.model.Item;
import bank.model.Line;
import bank.model.MemberItem;
import bank.model.Notice;
import bank.model.NoticeItem;
import bank.model.OrgNode;
import bank.model.Query;
import bank.model.RouteSelection;
import bank.model.Settings;
import bank.model.Stop;
import bank.model.StopSelection;
import bank.model.Timetable;
import bank.model.TripSelection;
import cn.velnonia.workgroup.BaseActivity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Multithread worker
 * <br>
 * All Database operation executed on the thread
 */
public final class RequestDispatcher extends Thread {

    int pendingCount = 0;

    /**
     * Use as a flag to stop thread run
     */
    protected boolean running = true;

    private Queue<StopSelection> friendQueue;
    private Queue<Timetable> groupQueue;
    private Queue<TripSelection> groupTaskQueue;
    private Queue<Bookmark> tempQueue;
    private Queue<Directory> memberQueue;
    /**
     * Runs parallel to memberQueue: the n-th store belongs to the n-th directory, and run() polls
     * one of each together.
     */
    private Queue<ShareNoticeDb> memberStoreQueue;
    private Queue<Object> objectQueue;
    private Queue<Notice> avatarQueue;
    /**
     * Package-visible; run() saves only entries whose sort is "0".
     */
    Queue<Query> refreshQueue;

    private LedgerDb signStore;
    private GroupDao relationStore;
    private TzStore tzStore;
    private DeptDatabase groupStore;
    private ChatManager groupManager;
    /**
     * Holds the store polled for the directory being saved; only run() assigns it.
     */
    private ShareNoticeDb shareDatabase;
    private PubAccountStore messageStore;
    private GroupNoticeStore groupNoticeStore;
    private ShareLikeDb userStore;
    private ShareDiscussDb deptStore;
    private ShareCountDatabase memberStore;
    /**
     * Drained in run(): each catalog's categories go to orgStore and its items go to sessionStore,
     * keyed by the catalog title.
     */
    private Queue<Catalog> orgQueue;
    private TaskStore orgStore;
    private TaskDissStore noticeStore;
    /**
     * Drained in run() into noticeStore, each member saved with its group's title.
     */
    private Queue<Group> noticeQueue;
    private TaskExecutorStore sessionStore;
    private Queue<RouteSelection> fileQueue;
    private MessageStore fileStore;

    /**
     * Creates every queue and fetches every store here, all stores from BaseActivity.appContext as
     * it is at construction time.
     */
    public RequestDispatcher() {
        friendQueue = new ConcurrentLinkedQueue<StopSelection>();
        groupQueue = new ConcurrentLinkedQueue<Timetable>();
        groupTaskQueue = new ConcurrentLinkedQueue<TripSelection>();
        tempQueue = new ConcurrentLinkedQueue<Bookmark>();
        memberQueue = new ConcurrentLinkedQueue<Directory>();
        memberStoreQueue = new ConcurrentLinkedQueue<ShareNoticeDb>();
        objectQueue = new ConcurrentLinkedQueue<Object>();
        avatarQueue = new ConcurrentLinkedQueue<Notice>();
        refreshQueue = new ConcurrentLinkedQueue<Query>();
        signStore = LedgerDb.getInstance(BaseActivity.appContext);
        relationStore = GroupDao.getInstance(BaseActivity.appContext);
        tzStore = TzStore.getInstance(BaseActivity.appContext);
        groupStore = DeptDatabase.getInstance(BaseActivity.appContext);
        groupManager = ChatManager.getInstance();
        messageStore = PubAccountStore.create(BaseActivity.appContext);
        groupNoticeStore = GroupNoticeStore.create(BaseActivity.appContext);
        userStore = ShareLikeDb.getInstance(BaseActivity.appContext);
        deptStore = ShareDiscussDb.getInstance(BaseActivity.appContext);
        memberStore = ShareCountDatabase.getInstance(BaseActivity.appContext);
        orgQueue = new ConcurrentLinkedQueue<Catalog>();
        orgStore = TaskStore.create(BaseActivity.appContext);
        noticeStore = TaskDissStore.create(BaseActivity.appContext);
        noticeQueue = new ConcurrentLinkedQueue<Group>();
        sessionStore = TaskExecutorStore.create(BaseActivity.appContext);
        fileQueue = new ConcurrentLinkedQueue<RouteSelection>();
        fileStore = MessageStore.getInstance(BaseActivity.appContext);
    }

    /**
     * 唤醒当前线程
     */
    final synchronized void wakeUp() {
        // notify needs the monitor, so this blocks while run() is draining and delivers once run()
        // reaches wait(). An item queued before this call is therefore seen on a later pass, and
        // no wake-up is lost.
        notify();
    }

    /**
     * 添加好友联系人Task
     */
    public final void addFriendTask(StopSelection selection) {
        // The item is queued before wakeUp, so run() sees it even if a pass is already under way.
        friendQueue.add(selection);
        wakeUp();
    }

    /**
     * 添加我的组群组织联系人Task
     */
    public final void addGroupTask(TripSelection selection) {
        groupTaskQueue.add(selection);
        wakeUp();
    }

    /**
     * 添加保存通知头像Task
     */
    public final void addAvatarTask(Notice notice) {
        avatarQueue.add(notice);
        wakeUp();
    }

    /**
     * 添加成员联系人信息task
     */
    public final void addMemberTask(Directory directory, boolean beStop) {
        // Each directory is queued together with the ShareDatabase chosen by its own flag, so
        // directories already waiting in the queue keep their store.
        ShareNoticeDb store;
        if (beStop) {
            store = ShareNoticeDb.getInstance(BaseActivity.appContext, true);
        } else {
            store = ShareNoticeDb.getInstance(BaseActivity.appContext, false);
        }
        // Both adds happen under the monitor, which run() holds while draining. No other
        // addMemberTask can slip a pair in between, and run() never sees a directory without its
        // store.
        synchronized (this) {
            memberQueue.add(directory);
            memberStoreQueue.add(store);
        }
        wakeUp();
    }


    /**
     * Cause the thread stop working, condition
     * is set by another thread
     */
    public final void setRunning(boolean running) {
        // setRunning sends no notify; a waiting thread keeps waiting until the next wakeUp, then
        // tests the flag and leaves.
        this.running = running;
    }

    @Override
    public synchronized final void run() {
        // 循环处理
        while (running) {
            // Any exception from a store or a malformed item skips the rest of the pass, including
            // wait(). The loop then starts again from the friend queue, and the item that threw
            // has already been polled.
            try {
                while (friendQueue.size() > 0) {
                    StopSelection selection = friendQueue.poll();
                    if (selection != null) {
                        // index selects the action: 1 deletes the relation, 2 saves by label and
                        // stop key, 3 upserts into rtx_tztg, and 5 and 300 save the stop with its
                        // label. Any other code is dropped.
                        switch (selection.index) {
                            case 1 :
                                // 删除好友联系人信息
                                relationStore.deleteRelation(selection.stop, selection.label);
                                break;
                            case 2 :
                                relationStore.saveRelation(selection.label, selection.stop.getKey());
                                break;
                            case 3 : {
                                // 在 rtx_tztg 表中插入或更新该联系人
                                TzStore store = tzStore;
                                Stop stop = selection.stop;
                                String selfUin = selection.label;
                                // TzStore.LOCK serialises this block with other holders of that
                                // lock. The store is opened here and its helper is closed at the
                                // end of the block, so each upsert opens it again.
                                synchronized (TzStore.LOCK) {
                                    store.open();
                                    SQLiteDatabase db = store.db;
                                    Cursor cursor = null;
                                    // online is stored as the text "1" or "0" from
                                    // stop.isOnline().
                                    String online = stop.isOnline() ? "1" : "0";
                                    try {
                                        db.beginTransaction();
                                        // A row is identified by selfuin, uin and type. When one
                                        // matches, the update rewrites all twelve columns, the key
                                        // ones with the same values; otherwise a new row is
                                        // inserted.
                                        cursor = db.rawQuery("select * from rtx_tztg where selfuin = ? and uin = ? and type=? ",
                                                new String[]{selfUin, stop.getKey(), stop.type});
                                        if (!cursor.moveToFirst()) {
                                            db.execSQL(" insert into rtx_tztg(selfuin, uin, name, mood, headid, status, online,sex, isShield,tzCode,tfTime,type)  values (?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)",
                                                    new Object[]{selfUin, stop.getKey(), stop.getName(), stop.getMood(), stop.getHeadId(), stop.status, online,
                                                            stop.getSex(), stop.shield, stop.tzCode, stop.tfTime, stop.type});
                                        } else {
                                            db.execSQL(" update rtx_tztg set selfuin = ?, uin = ?, name = ?, mood = ?,  headid = ?, status=?,online=?,sex = ?,isShield=?,tzCode=?,tfTime=?,type=?  where selfuin = ? and uin = ? and type=? ",
                                                    new Object[]{selfUin, stop.getKey(), stop.getName(), stop.getMood(), stop.getHeadId(), stop.status, online,
                                                            stop.getSex(), stop.shield, stop.tzCode, stop.tfTime, stop.type, selfUin, stop.getKey(), stop.type});
                                        }
                                        // Reached only when the write did not throw; a
                                        // SQLException skips it, so endTransaction rolls back.
                                        // Other exceptions pass through the finally block to the
                                        // outer catch.
                                        db.setTransactionSuccessful();
                                    } catch (SQLException e) {
                                        // 写入失败时放弃本次事务
                                    } finally {
                                        if (cursor != null)
                                            cursor.close();
                                        db.endTransaction();
                                        store.dbHelper.close();
                                    }
                                }
                                break;
                            }
                            case 300 :
                            case 5 :
                                relationStore.saveRelation(selection.stop, selection.label);
                                break;
                        }
                    }
                }

                // 检测保存文件的queue
                while (fileQueue.size() > 0) {
                    RouteSelection routeSelection = fileQueue.poll();
                    if (routeSelection != null) {
                        switch (routeSelection.index) {
                            case 0 :
                                // Only index 0 is handled; other file entries are polled and
                                // dropped.
                                fileStore.insertOrUpdateDepart(routeSelection.route, routeSelection.label);
                                break;
                        }
                    }
                }

                // 检测保存组/群信息queque
                while (groupQueue.size() > 0) {
                    Timetable timetable = groupQueue.poll();
                    if (timetable != null) {
                        // count picks the operation. 0 walks every line, saving a user for lines
                        // with a firstStop and a department otherwise. 1 saves the members of the
                        // first line only, and an empty list throws. 2 updates server times from
                        // date and note.
                        switch (timetable.count) {
                            case 0 :
                                for (int i = 0; i < timetable.lines.size(); i++) {
                                    Line line = timetable.lines.get(i);
                                    if (line.firstStop != null)
                                        groupStore.insertOrUpdateUser(line.firstStop, timetable.date, timetable.nextStop);
                                    else
                                        groupStore.insertOrUpdateDept(line, timetable.date, timetable.nextStop);
                                }
                                break;
                            case 1 :
                                groupStore.insertDeptMembers(timetable.lines.get(0), timetable.date, timetable.nextStop);
                                break;
                            case 2 :
                                groupStore.updateServerTimes(timetable.date, timetable.note, timetable.nextStop);
                                break;
                        }
                    }
                }

                // 检测保存头像的queue
                while (avatarQueue.size() > 0) {
                    Notice notice = avatarQueue.poll();

                    if (notice != null) {
                        // Each item in the notice is saved with the notice's shared message.
                        for (int i = 0; i < notice.items.size(); i++)
                            groupNoticeStore.saveNotice(notice.items.get(i), notice.message);
                    }
                }

                // 检测保存成员数据库信息
                while (memberQueue.size() > 0) {
                    Directory directory = memberQueue.poll();
                    // The store is polled even when the directory is then skipped, which keeps the
                    // two queues aligned.
                    shareDatabase = memberStoreQueue.poll();

                    if (directory == null)
                        continue;

                    // Only type 0 directories are saved. Members go to the paired store,
                    // departments to deptStore and settings to userStore, all keyed by ownerId,
                    // and each list is skipped when null.
                    if (directory.type != 0)
                        continue;

                    if (directory.members != null) {
                        for (MemberItem theMember : directory.members) {
                            // 保存成员信息
                            shareDatabase.saveShare(theMember, directory.ownerId);
                        }
                    }
                    if (directory.depts != null) {
                        for (DeptItem theDept : directory.depts) {
                            // 保存部门信息
                            deptStore.saveDiscuss(theDept, directory.ownerId);
                        }
                    }
                    if (directory.settings != null) {
                        for (Settings theUser : directory.settings) {
                            userStore.saveLike(theUser, directory.ownerId);
                        }
                    }
                }


                // 检测保存刷新queue
                while (refreshQueue.size() > 0) {
                    Query query = refreshQueue.poll();
                    // "0".equals(...) also tolerates a null sort; the query's filter and text are
                    // stored.
                    if (query != null && "0".equals(query.sort))
                        signStore.saveLedge(query.filter, query.text);
                }

                // 检测保存公司组织queue
                while (orgQueue.size() > 0) {
                    Catalog catalog = orgQueue.poll();
                    if (catalog != null) {
                        if (catalog.categories != null) {
                            for (OrgNode node : catalog.categories) {
                                // Each node's children are saved before the node itself, all under
                                // the catalog title; node.children must not be null.
                                for (int i = 0; i < node.children.size(); i++) {
                                    new StringBuilder().append(node.children.get(i).name).append("+++++mmmmm");
                                    orgStore.saveTask(node.children.get(i), catalog.title);
                                }
                                orgStore.saveTask(node, catalog.title);
                            }
                        }

                        if (catalog.items != null) {
                            for (Item item : catalog.items)
                                sessionStore.saveExecutor(item, catalog.title);
                        }
                    }
                }

                while (noticeQueue.size() > 0) {
                    Group group = noticeQueue.poll();
                    if (group != null) {
                        if (group.members != null) {
                            for (NoticeItem noticeItem : group.members) {
                                noticeStore.saveDiss(noticeItem, group.title);
                            }
                        }
                    }
                }

                while (tempQueue.size() > 0) {
                    Bookmark bookmark = tempQueue.poll();
                    if (bookmark != null) {
                        // Only position 306 is handled; other bookmarks are dropped.
                        switch (bookmark.position) {
                            case 306 :
                                messageStore.savePubAccount(bookmark.note, bookmark.stop);
                                break;
                        }
                    }
                }

                // 我的组群组织联系人信息Task
                while (groupTaskQueue.size() > 0) {
                    TripSelection selection = groupTaskQueue.poll();
                    if (selection != null) {
                        // 306 saves the group; 319, 321 and 324 delete it; 322 deletes one member;
                        // 325 and 328 save members; 327 chooses between the two; 332, 406 and 408
                        // run updates. Any other code is dropped.
                        switch (selection.index) {
                            case 306 :
                                groupManager.saveGroup(selection.trip, selection.label);
                                break;
                            case 319 :
                            case 321 :
                                // 删除群
                                groupManager.deleteGroup(selection.label, selection.trip.getKey());
                                break;
                            case 322 :
                                // 删除群成员信息
                                groupManager.deleteGroupMember(selection.trip.getKey(), selection.label, selection.stop.getKey());
                                break;
                            case 324 :
                                // 删除群
                                groupManager.deleteGroup(selection.label, selection.trip.getKey());
                                break;
                            case 325 :
                                groupManager.saveGroupMemberByIds(selection.trip.getKey(), selection.label, selection.stop);
                                break;
                            case 327 :
                                // 群不存在时保存群，否则保存群成员
                                if (groupManager.getGroup(selection.label, selection.trip.getKey()) == null) {
                                    groupManager.saveGroup(selection.trip, selection.label);
                                } else {
                                    groupManager.saveGroupMemberByIds(selection.trip.getKey(), selection.label, selection.stop);
                                }
                                break;
                            case 328 :
                                groupManager.saveGroupMember(selection.trip, selection.label, selection.stop);
                                break;
                            case 332 :
                                new StringBuilder("updateGroupTime-----------------------")
                                        .append(groupManager.updateGroupTime(selection.trip, selection.label));
                                break;
                            case 406 :
                                new StringBuilder("updateGroupMem-----------------------")
                                        .append(groupManager.updateGroupMember(selection.trip.getKey(), selection.label, selection.stop));
                                break;
                            case 408 :
                                new StringBuilder("updateGroup-----------------------")
                                        .append(groupManager.updateGroup(selection.trip, selection.label));
                                break;
                        }
                    }
                }
                // wait() releases the monitor so producers can notify. It has no timeout, and an
                // InterruptedException is caught below and the loop goes on.
                wait();
            } catch (Exception e) {
                continue;
            }
        }
    }

}
