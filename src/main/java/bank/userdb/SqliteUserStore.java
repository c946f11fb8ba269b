/*
 * Keeps a local SQLite copy of contact records in the rtx_user table, where each row is keyed by
 * the pair of the owning account (selfuin) and the contact (uin), and keeps the current account's
 * id in rtx_user_self. Each database operation takes LOCK, opens the database through the shared
 * UserDbHelper, does its work inside one transaction, and closes the helper in its finally block,
 * so no connection stays open between calls. Writers return 0 on success and -1 on a caught
 * failure, and that failure also rolls the transaction back. Readers map cursor rows to
 * GroupMember objects and return null, "0" or an empty list when nothing matches. Short alias
 * methods near the end forward to the query methods.
 */
package bank.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;
import bank.tools.ImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance serves the process through getInstance. The static helper and the database field
 * are shared by all its operations, and those operations touch them only while holding LOCK.
 */
public final class SqliteUserStore implements CallRecordSource {

    /**
     * Set on every openDatabase call to the UserDbHelper singleton. Each operation closes it when
     * done, and the next getWritableDatabase call opens the file again.
     */
    private static UserDbHelper helper = null;

    /**
     * Kept from the first getInstance call; when it is null, openDatabase replaces it with the
     * context held by AppContext.
     */
    private Context context = null;

    /**
     * Handle from the most recent openDatabase call; it is only usable until that operation's
     * helper.close().
     */
    private SQLiteDatabase database = null;

    private static SqliteUserStore instance;

    private SqliteUserStore(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single store; later calls return the same object and their context
     * argument is ignored.
     */
    public static SqliteUserStore getInstance(Context context) {
        if (instance == null)
            instance = new SqliteUserStore(context);
        return instance;
    }

    /**
     * Must run before any use of database, because the previous operation closed the helper.
     * Exceptions here are printed and not rethrown, so the caller goes on with whatever database
     * already holds.
     */
    private void openDatabase() {
        if (this.context == null) {
            this.context = AppContext.getInstance().context;
        }
        try {
            helper = UserDbHelper.getInstance(context);
            // getWritableDatabase opens or creates user.db, calling onCreate on first use and
            // onUpgrade when the stored version is below VERSION.
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 插入用户
     */
    @Override
    public final long saveUser(GroupMember user, String self) {
        // Insert-or-update. The select decides which statement runs, and the table has no unique
        // constraint on (selfuin, uin), so this lookup inside the same locked transaction is what
        // keeps one row per pair.
        synchronized (LOCK) {
            // 初始化数据库连接
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            try {
                // 打开数据库事务
                db.beginTransaction();
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin = ? ",
                                new String[]{self, user.getUin()});
                // No row for this pair yet, so insert. The 25 values must stay in the same order
                // as the column list. nation and ophone are always written as null, sort_key is
                // computed from the name by ImageOptions.toSortKey, and the boolean online flag is
                // bound as 1 or 0.
                if (!c.moveToFirst()) {
                    db.execSQL(
                            " insert into rtx_user(selfuin, uin, name, mood, headid, "
                                    + " sex, birthdate, nation, deptId,deptName, ophone, mphone,"
                                    + " mail, online,sortFlag,  sort_key, lmt_per_num_gp, lmt_per_sms,"
                                    + " lmt_per_lbs, lmt_per_sz_transfile,post,role,extension,fax,time) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)",
                            new Object[]{self,
                                    user.getUin(), user.getName(),
                                    user.getMood(), user.getHeadId(),
                                    user.getSex(), user.getBirthDate() /* birthDate */,
                                    null /* nation */, user.deptId,
                                    user.getDeptName(), null, user.mobilePhone,
                                    user.mail, user.isOnline(),
                                    user.sortFlag, ImageOptions.toSortKey(user.getName()), user.lmtPerNumGp,
                                    user.lmtPerSms, user.lmtPerLbs,
                                    user.lmtPerSzTransfile, user.post, user.role,
                                    user.extension, user.fax,
                                    user.time});

                } else {
                    // Existing row: every column is rewritten with the same values as the insert
                    // branch, followed by self and uin for the where clause, so an argument added
                    // to one branch has to be added to the other.
                    db.execSQL(
                            " update rtx_user set selfuin = ?, uin = ?, name = ?, mood = ?, "
                                    + " headid = ?, sex = ?, birthdate = ?, nation = ?, deptId = ?, deptName=?,"
                                    + "ophone = ?, "
                                    + " mphone = ?, mail = ?, online = ?,sortFlag=?, sort_key = ?, "
                                    + " lmt_per_num_gp = ?, lmt_per_sms = ?, lmt_per_lbs = ?, lmt_per_sz_transfile = ?,post=?,role=?,extension=?,fax=?,time = ? "
                                    + "where selfuin = ? and uin = ? ",
                            new Object[]{self,
                                    user.getUin(), user.getName(),
                                    user.getMood(), user.getHeadId(),
                                    user.getSex(), user.getBirthDate() /* birthDate */,
                                    null /* nation */, user.deptId,
                                    user.getDeptName(), null, user.mobilePhone,
                                    user.mail, user.isOnline(),
                                    user.sortFlag, ImageOptions.toSortKey(user.getName()), user.lmtPerNumGp,
                                    user.lmtPerSms, user.lmtPerLbs,
                                    user.lmtPerSzTransfile, user.post, user.role,
                                    user.extension, user.fax,
                                    user.time, self,
                                    user.getUin()});
                }
                // Reached only when the select and the write both succeeded; without this call
                // endTransaction rolls the write back.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // Returning here still runs the finally block, which ends the transaction without
                // marking it successful, so the write is rolled back. Exceptions other than
                // SQLException are not caught and propagate after the same cleanup.
                return -1;
            } finally {
                if (c != null) {
                    c.close();
                }
                // 关闭数据库事务
                db.endTransaction();
                // Closes the database that openDatabase opened; the cursor is closed and the
                // transaction ended before this, since both depend on the open handle.
                helper.close();
            }
        }
        // 0 means success whether a row was inserted or updated.
        return 0;

    }

    /**
     * 更新用户
     */
    @Override
    public final long updateUser(GroupMember user, String self) {
        // Unlike saveUser, this only changes an existing row and never inserts. When no row
        // matches it still returns 0, and the time column is left as it was.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            db.beginTransaction();
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin = ? ",
                                new String[]{self, user.getUin()});
                if (c.moveToFirst()) {
                    // Binds getMoodText rather than getMood for mood, and writes null for
                    // birthdate, nation, ophone and online, so on every matching update those
                    // stored values become NULL.
                    db.execSQL(
                            " update rtx_user set selfuin = ?, uin = ?, name = ?, mood = ?, "
                                    + " headid = ?, sex = ?, birthdate = ?, nation = ?, deptId = ?,deptName=?,"
                                    + " ophone = ?, "
                                    + " mphone = ?, mail = ?, online = ?,sortFlag=?, sort_key=?, "
                                    + " lmt_per_num_gp = ?, lmt_per_sms = ?, lmt_per_lbs = ?, lmt_per_sz_transfile = ?,post=?,role=?,extension=?,fax=?  "
                                    + " where selfuin = ? and uin = ? ",
                            new Object[]{self,
                                    user.getUin(), user.getName(),
                                    user.getMoodText() /* mood */,
                                    user.getHeadId() /* headId */,
                                    user.getSex() /* sex */,
                                    (null /* birthDate */), null /* nation */,
                                    user.deptId,
                                    user.getDeptName(), null /* office_phone */,
                                    user.mobilePhone,
                                    user.mail, null,
                                    user.sortFlag, ImageOptions.toSortKey(user.getName()), user.lmtPerNumGp,
                                    user.lmtPerSms, user.lmtPerLbs,
                                    user.lmtPerSzTransfile, user.post, user.role,
                                    user.extension, user.fax,
                                    self, user.getUin()});
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // As in saveUser, returning from the catch leaves the transaction unmarked, so
                // finally rolls it back.
                return -1;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
                helper.close();
            }
        }
        return 0;

    }

    /**
     * 更新部分
     */
    @Override
    public final long updateUserPartial(GroupMember user, String self) {
        // Touches only name, mood, headid and mphone of an existing row, and rewrites selfuin and
        // uin with the values they already have. Other columns keep their stored values, and a
        // missing row stays missing with result 0.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            db.beginTransaction();
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin = ? ",
                                new String[]{self, user.getUin()});
                if (c.moveToFirst()) {
                    db.execSQL(
                            " update rtx_user set selfuin = ?, uin = ?, name = ?, mood = ?, "
                                    + " headid = ?, "
                                    + "mphone = ?  "
                                    + "where selfuin = ? and uin = ? ",
                            new Object[]{self,
                                    user.getUin(), user.getName(),
                                    user.getMood() /* mood */,
                                    user.getHeadId() /* headId */,

                                    user.getMobilePhone() /* mobilePhone */,

                                    self, user.getUin()});
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                return -1;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
                helper.close();
            }
            return 0;
        }
    }

    /**
     * 返回自己的用户ID
     */
    @Override
    public final String getSelfId() {
        // Returns the id column of the last row the cursor yields, or null when rtx_user_self is
        // empty. The only insert path here runs after a delete of all rows, so the table normally
        // holds at most one row.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            String id = null;
            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.rawQuery("select * from rtx_user_self", null);
                while (c.moveToNext()) {
                    id = c.getString(0);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (c != null) {
                    c.close();
                }
                helper.close();
            }
            return id;
        }
    }

    /**
     * 插入自己的用户ID
     */
    private long insertSelfId(String id) {
        // Catches any exception, not only SQLException, prints it and reports -1; the finally
        // block then rolls the insert back.
        synchronized (LOCK) {
            int result = 0;
            openDatabase();
            SQLiteDatabase db = database;
            try {
                db.beginTransaction();
                db.execSQL("insert into rtx_user_self(id)  values (?) ",
                        new Object[]{id});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            } finally {
                db.endTransaction();
                helper.close();
            }
            return result;
        }
    }

    /**
     * 清除数据插入新数据
     */
    @Override
    public final long clearSelfId(String id) {
        // Replaces the stored self id in two separate transactions: the delete runs in this locked
        // block, then insertSelfId takes LOCK again for the insert.
        int result = 0;
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;

            try {
                db.beginTransaction();
                db.execSQL("delete from rtx_user_self");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            } finally {
                db.endTransaction();
                helper.close();
            }
        }

        // Runs after this method's lock is released, whether or not the delete succeeded. The
        // value returned is that of the delete only.
        insertSelfId(id);
        return result;
    }

    /**
     * 删除用户
     */
    @Override
    public final long deleteUser(String self, String uin) {
        // Deleting a pair that has no row is not an error and returns 0.
        long result = 0;
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            db.beginTransaction();
            try {
                db.execSQL("delete from rtx_user where selfuin = ? and uin = ? ",
                        new String[]{self, uin});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                result = -1;
            } finally {
                db.endTransaction();
                helper.close();
            }
        }
        return result;
    }

    /**
     * 根据部门删除人信息
     */
    @Override
    public final long deleteUsersByDept(String self, String dept) {
        long result = 0;
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            db.beginTransaction();
            try {
                // Removes every contact of this account whose deptId equals dept; rows of other
                // accounts in the same department stay.
                db.execSQL("delete from rtx_user where selfuin = ? and deptId=? ",
                        new String[]{self, dept});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                result = -1;
            } finally {
                db.endTransaction();
                helper.close();
            }
        }
        return result;
    }

    /**
     * 根据用户ID查询某个用户
     */
    @Override
    public final GroupMember getUser(String uin) {
        // Looks up the row whose selfuin and uin both equal the argument, which is the record an
        // account keeps about itself. getUserDetail handles any other contact.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            db.beginTransaction();
            GroupMember user = null;
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin = ? ",
                                new String[]{uin, uin});
                if (c.moveToFirst()) {
                    String uin1 = c.getString(c.getColumnIndex("uin"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String mood = c.getString(c.getColumnIndex("mood"));
                    String sex = c.getString(c.getColumnIndex("sex"));
                    String headId = c.getString(c.getColumnIndex("headid"));
                    // A head id starting with IMAGE is blanked, so the parseInt below fails on it
                    // and the head index becomes 0. For example, "17" gives index 17 and "IMAGE3"
                    // gives 0.
                    if (headId != null && headId.startsWith("IMAGE")) {
                        headId = "";
                    }
                    // online sits in a varchar column as text "1" or "0"; getInt converts it, and
                    // any value other than 1 reads as offline.
                    boolean online = c.getInt(c.getColumnIndex("online")) == 1;
                    String deptId = c.getString(c.getColumnIndex("deptId"));
                    String mphone = c.getString(c.getColumnIndex("mphone"));
                    int lmt_per_num_gp = c.getInt(c
                            .getColumnIndex("lmt_per_num_gp"));
                    int lmt_per_sms = c.getInt(c.getColumnIndex("lmt_per_sms"));
                    int lmt_per_lbs = c.getInt(c.getColumnIndex("lmt_per_lbs"));
                    int lmt_per_sz_transfile = c.getInt(c
                            .getColumnIndex("lmt_per_sz_transfile"));
                    String deptName = c.getString(c.getColumnIndex("deptName"));
                    String post = c.getString(c.getColumnIndex("post"));
                    String role = c.getString(c.getColumnIndex("role"));
                    String extension = c.getString(c.getColumnIndex("extension"));
                    String fax = c.getString(c.getColumnIndex("fax"));
                    // Unlike getUserDetail, mail is not read here, mood goes through setMood, and
                    // the head value is set as a number through setHeadIndex instead of setHeadId.
                    user = new GroupMember();
                    user.setUin(uin1);
                    user.setName(name);
                    user.setMood(mood);
                    user.setSex(sex);
                    user.deptId = deptId;
                    user.mobilePhone = mphone;

                    user.setOnline(online);

                    user.lmtPerNumGp = lmt_per_num_gp;
                    user.lmtPerSms = lmt_per_sms;
                    user.lmtPerLbs = lmt_per_lbs;
                    user.lmtPerSzTransfile = lmt_per_sz_transfile;
                    user.setDeptName(deptName);
                    user.post = post;
                    user.role = role;
                    user.extension = extension;
                    user.fax = fax;

                    // a missing or non-numeric head id falls back to 0
                    try {
                        user.setHeadIndex(Integer.parseInt(headId));
                    } catch (Exception e) {
                        user.setHeadIndex(0);
                    }
                }
                // The transaction is committed even though nothing was written in it.
                db.setTransactionSuccessful();
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null)
                    db.endTransaction();
                helper.close();
            }
            return user;
        }
    }

    /**
     * 获取最新时间
     */
    @Override
    public final String getLastTime(String uin) {
        // Returns the greatest time stored for this account. It returns "0" when the account has
        // no rows or when that value is empty, "0" or null.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            String time = "0";
            Cursor c = null;
            db.beginTransaction();
            try {
                // time is a varchar column, so order by compares text. Numbers of equal length
                // sort as numbers would, but "9" sorts above "10". limit 0,1 keeps only the top
                // row, so the loop runs at most once.
                c = db
                        .rawQuery(
                                " select time from rtx_user where selfuin = ? order by time desc limit 0,1",
                                new String[]{uin});
                while (c.moveToNext()) {
                    // The two equals tests come first, but equals with a null argument returns
                    // false. A null value therefore passes them, is caught by the null test and
                    // falls back to "0".
                    time = (!"".equals(c.getString(c.getColumnIndex("time"))) && !"0".equals(c.getString(c.getColumnIndex("time")))) && c.getString(c.getColumnIndex("time")) != null ? c.getString(c.getColumnIndex("time")) : "0";
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (c != null) {
                    c.close();
                }
                helper.close();
            }
            return time;
        }
    }

    /**
     * 获取除自己外的所有用户
     */
    @Override
    public final List<GroupMember> getUsersExceptSelf(String uin) {
        // Lists every contact of account uin except its own record, in the order SQLite returns
        // them. The list is empty when there are none.
        synchronized (LOCK) {
            List<GroupMember> users = new ArrayList<GroupMember>();
            openDatabase();
            SQLiteDatabase db = database;
            GroupMember user;
            Cursor c = null;
            db.beginTransaction();
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin != ? ",
                                new String[]{uin, uin});
                while (c.moveToNext()) {
                    String uin1 = c.getString(c.getColumnIndex("uin"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String mood = c.getString(c.getColumnIndex("mood"));
                    String sex = c.getString(c.getColumnIndex("sex"));
                    String headId = c.getString(c.getColumnIndex("headid"));
                    if (headId != null && headId.startsWith("IMAGE")) {
                        headId = "";
                    }
                    boolean online = c.getInt(c.getColumnIndex("online")) == 1;
                    String deptId = c.getString(c.getColumnIndex("deptId"));
                    String mphone = c.getString(c.getColumnIndex("mphone"));
                    String deptName = c.getString(c.getColumnIndex("deptName"));
                    String post = c.getString(c.getColumnIndex("post"));
                    String role = c.getString(c.getColumnIndex("role"));
                    String extension = c.getString(c.getColumnIndex("extension"));
                    String fax = c.getString(c.getColumnIndex("fax"));
                    // List entries carry less than getUserDetail: no mail or limit fields, mood
                    // set through setMoodText, and the head id kept as a string through setHeadId
                    // (blank if it started with IMAGE).
                    user = new GroupMember();
                    user.setUin(uin1);
                    user.setName(name);
                    user.setMoodText(mood);
                    user.setSex(sex);
                    user.deptId = deptId;
                    user.mobilePhone = mphone;
                    user.setOnline(online);
                    user.setDeptName(deptName);
                    user.post = post;
                    user.role = role;
                    user.extension = extension;
                    user.fax = fax;
                    user.setHeadId(headId);
                    users.add(user);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (c != null) {
                    c.close();
                }
                helper.close();
            }
            return users;
        }
    }

    /**
     * 获取指定用户信息
     */
    @Override
    public final GroupMember getUserDetail(String self, String uin) {
        // Reads the one row for the (self, uin) pair, including the fields the list readers skip,
        // such as mail and the four lmt_per_ limits. Returns null if no row exists.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            db.beginTransaction();
            GroupMember user = null;
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and uin = ? ",
                                new String[]{self, uin});
                if (c.moveToFirst()) {
                    String uin1 = c.getString(c.getColumnIndex("uin"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String mood = c.getString(c.getColumnIndex("mood"));
                    String sex = c.getString(c.getColumnIndex("sex"));
                    String headId = c.getString(c.getColumnIndex("headid"));
                    if (headId != null && headId.startsWith("IMAGE")) {
                        headId = "";
                    }
                    boolean online = c.getInt(c.getColumnIndex("online")) == 1;
                    String deptId = c.getString(c.getColumnIndex("deptId"));
                    String mphone = c.getString(c.getColumnIndex("mphone"));
                    String mail = c.getString(c.getColumnIndex("mail"));
                    int lmt_per_num_gp = c.getInt(c
                            .getColumnIndex("lmt_per_num_gp"));
                    int lmt_per_sms = c.getInt(c.getColumnIndex("lmt_per_sms"));
                    int lmt_per_lbs = c.getInt(c.getColumnIndex("lmt_per_lbs"));
                    int lmt_per_sz_transfile = c.getInt(c
                            .getColumnIndex("lmt_per_sz_transfile"));
                    String deptName = c.getString(c.getColumnIndex("deptName"));
                    String post = c.getString(c.getColumnIndex("post"));
                    String role = c.getString(c.getColumnIndex("role"));
                    String extension = c.getString(c.getColumnIndex("extension"));
                    String fax = c.getString(c.getColumnIndex("fax"));
                    user = new GroupMember();
                    user.setUin(uin1);
                    user.setName(name);
                    user.setMood(mood);
                    user.setSex(sex);
                    user.deptId = deptId;
                    user.mobilePhone = mphone;
                    user.mail = mail;
                    user.setOnline(online);
                    user.lmtPerNumGp = lmt_per_num_gp;
                    user.lmtPerSms = lmt_per_sms;
                    user.lmtPerLbs = lmt_per_lbs;
                    user.lmtPerSzTransfile = lmt_per_sz_transfile;
                    user.setDeptName(deptName);
                    user.post = post;
                    user.role = role;
                    user.extension = extension;
                    user.fax = fax;
                    user.setHeadId(headId);
                }
                db.setTransactionSuccessful();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
                helper.close();
            }
            return user;
        }
    }

    /**
     * 按名称模糊查询用户
     */
    @Override
    public final List<GroupMember> getUsersByFirstChar(String text, String uin) {
        // The pattern "%text%" matches text anywhere in the name, not only at its start. SQLite's
        // LIKE ignores case only for ASCII letters, and % or _ inside text act as wildcards. A
        // null text becomes the string "null" in the pattern.
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            db.beginTransaction();
            Cursor c = null;
            List<GroupMember> users = new ArrayList<GroupMember>();
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin = ? and name like ? ",
                                new String[]{uin, "%" + text + "%"});
                // moveToFirst guards the do-while, so an empty result gives an empty list instead
                // of reading a row that does not exist.
                if (c.moveToFirst()) {
                    do {
                        String uin1 = c.getString(c.getColumnIndex("uin"));
                        String name = c.getString(c.getColumnIndex("name"));
                        String mood = c.getString(c.getColumnIndex("mood"));
                        String sex = c.getString(c.getColumnIndex("sex"));
                        String headId = c.getString(c.getColumnIndex("headid"));
                        if (headId != null && headId.startsWith("IMAGE")) {
                            headId = "";
                        }
                        boolean online = c.getInt(c.getColumnIndex("online")) == 1;
                        String deptId = c.getString(c.getColumnIndex("deptId"));
                        String mphone = c.getString(c.getColumnIndex("mphone"));

                        String deptName = c.getString(c.getColumnIndex("deptName"));
                        String post = c.getString(c.getColumnIndex("post"));
                        String role = c.getString(c.getColumnIndex("role"));
                        String extension = c.getString(c.getColumnIndex("extension"));
                        String fax = c.getString(c.getColumnIndex("fax"));

                        GroupMember user = new GroupMember();
                        user.setUin(uin1);
                        user.setName(name);
                        user.setMoodText(mood);
                        user.setSex(sex);
                        user.deptId = deptId;
                        user.mobilePhone = mphone;
                        user.setOnline(online);
                        user.setDeptName(deptName);
                        user.post = post;
                        user.role = role;
                        user.extension = extension;
                        user.fax = fax;
                        user.setHeadId(headId);
                        users.add(user);
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (c != null)
                    c.close();
                helper.close();
            }
            return users;
        }
    }

    /**
     * 获取部门下的所有用户
     */
    @Override
    public final ArrayList<SessionInfo> getUsersByDept(String self, String dept) {
        // Raw lists are used here. The elements added are GroupMember objects, returned through
        // the ArrayList<SessionInfo> type. tmp gathers the rows so they can be sorted before they
        // are copied into users.
        ArrayList users = new ArrayList();
        ArrayList tmp = new ArrayList();
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            Cursor c = null;
            db.beginTransaction();
            try {
                c = db
                        .rawQuery(
                                "select * from rtx_user where selfuin=? and deptId=?",
                                new String[]{self, dept});
                while (c.moveToNext()) {
                    String uin = c.getString(c.getColumnIndex("uin"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String mood = c.getString(c.getColumnIndex("mood"));
                    String sex = c.getString(c.getColumnIndex("sex"));
                    String headId = c.getString(c.getColumnIndex("headid"));
                    if (headId != null && headId.startsWith("IMAGE")) {
                        headId = "";
                    }
                    boolean online = c.getInt(c.getColumnIndex("online")) == 1;
                    String department = c.getString(c.getColumnIndex("deptId"));
                    String mphone = c.getString(c.getColumnIndex("mphone"));
                    // The column names cross over: the sortFlag column goes to user.sortFlag,
                    // while the sort_key column goes to user.sortKey. When saving, the sort_key
                    // column is built from the name by ImageOptions.toSortKey.
                    String sort_key = c.getString(c.getColumnIndex("sortFlag"));
                    String sort_key_py = c.getString(c.getColumnIndex("sort_key"));

                    String deptName = c.getString(c.getColumnIndex("deptName"));
                    String post = c.getString(c.getColumnIndex("post"));
                    String role = c.getString(c.getColumnIndex("role"));
                    String extension = c.getString(c.getColumnIndex("extension"));
                    String fax = c.getString(c.getColumnIndex("fax"));

                    GroupMember user = new GroupMember();
                    user.setUin(uin);
                    user.setName(name);
                    user.setMoodText(mood);
                    user.setSex(sex);
                    user.deptId = department;
                    user.setDeptName(deptName);
                    user.mobilePhone = mphone;
                    user.setOnline(online);
                    user.sortFlag = sort_key;
                    user.sortKey = sort_key_py;
                    user.post = post;
                    user.role = role;
                    user.extension = extension;
                    user.fax = fax;

                    // a missing or non-numeric head id falls back to 0
                    try {
                        user.setHeadIndex(Integer.parseInt(headId));
                    } catch (Exception e) {
                        user.setHeadIndex(0);
                    }
                    tmp.add(user);
                }
                try {
                    // Sorts in GroupMember's natural order. If the comparison throws, the
                    // exception is printed and the rows are still returned, though they may not be
                    // fully sorted.
                    Collections.sort(tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                users.addAll(tmp);
                db.setTransactionSuccessful();
            } finally {
                if (c != null)
                    c.close();
                db.endTransaction();
                helper.close();
            }
            return users;
        }
    }

    /**
     * 更新联系人在线状态
     */
    public final long updateMember(String uin, String state, GroupMember loginUser) {
        // Only the online column changes. The row is found with loginUser.getId() as selfuin, so
        // loginUser must not be null. A pair with no row is not an error and returns 0.
        long result = 0;
        synchronized (LOCK) {
            openDatabase();
            SQLiteDatabase db = database;
            db.beginTransaction();
            try {
                // state is "1" for online and "0" for offline, the values the readers' getInt
                // == 1 expects.
                db.execSQL("update rtx_user set online = ? where selfuin = ? and uin = ? ",
                        new String[]{state, loginUser.getId(), uin});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                result = -1;
            } finally {
                db.endTransaction();
                helper.close();
            }
        }
        return result;
    }

    // 以下方法是上面方法在界面和连接层中使用的名称
    public final GroupMember findFriend(String self, String uin) {
        return getUserDetail(self, uin);
    }

    /**
     * findFriend and getContact both return getUserDetail's result, which is null when the pair
     * has no row.
     */
    public final GroupMember getContact(String self, String uin) {
        return getUserDetail(self, uin);
    }

    /**
     * getContacts and getFriends run the same query: every contact of the account except its own
     * record.
     */
    public final List<GroupMember> getContacts(String uin) {
        return getUsersExceptSelf(uin);
    }

    public final List<GroupMember> getFriends(String uin) {
        return getUsersExceptSelf(uin);
    }

    /**
     * Yields "0" rather than null when no usable time is stored.
     */
    public final String getMaxUpdateTime(String uin) {
        return getLastTime(uin);
    }

    /**
     * Matches text anywhere in the name, not only as a first character.
     */
    public final List<GroupMember> searchUsersByName(String text, String uin) {
        return getUsersByFirstChar(text, uin);
    }

    /**
     * The contacts whose role is the given one.
     */
    public final List<GroupMember> getFriendsByRole(String uin, String role) {
        // Filters in memory after loading every contact except the account's own record. The match
        // is exact and case-sensitive, and contacts with a null role never match. A null role
        // argument throws NullPointerException.
        List<GroupMember> users = new ArrayList<GroupMember>();
        for (GroupMember user : getUsersExceptSelf(uin)) {
            if (role.equals(user.role)) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Opens user.db at schema version 5. One helper is shared through getInstance, which is
     * synchronized so that concurrent first calls still create a single helper.
     */
    public final static class UserDbHelper extends SQLiteOpenHelper {

        private static UserDbHelper instance;

        private static final String NAME = "user.db";

        /**
         * Raising this number makes onUpgrade drop and recreate both tables, which loses every
         * stored contact and the self id.
         */
        private static final int VERSION = 5;

        private UserDbHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        public synchronized static UserDbHelper getInstance(Context context) {
            if (instance == null)
                instance = new UserDbHelper(context);
            return instance;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // There is no unique key on (selfuin, uin); saveUser's select-then-write keeps one row
            // per pair. Columns declared varchar get TEXT affinity, so numbers and booleans bound
            // into them, such as online and the lmt_per_ limits, are stored as text and converted
            // back by getInt. mail has no declared type and keeps values as bound.
            db.execSQL(" create table if not exists rtx_user ( "
                    + " _id integer primary key, selfuin varchar, uin varchar, name varchar, "
                    + " mood varchar, headid varchar, sex varchar, birthdate varchar, "
                    + " nation varchar, deptId varchar,deptName varchar, ophone varchar, "

                    + "mphone varchar, mail, "
                    + " online varchar, sortFlag varchar,sort_key varchar, "

                    + " lmt_per_num_gp varchar, lmt_per_sms varchar, lmt_per_lbs varchar, "
                    + " lmt_per_sz_transfile varchar, "

                    + " post varchar,role varchar,extension varchar,fax varchar,time varchar) ");
            // Holds the current account's id; clearSelfId is the only path that writes it.
            db.execSQL("create table if not exists rtx_user_self (id varchar)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                    int newVersion) {
            // Any upgrade discards all data instead of migrating it. onCreate then builds empty
            // tables.
            db.execSQL(" drop table if exists rtx_user ");
            db.execSQL(" drop table if exists rtx_user_self ");
            this.onCreate(db);
        }

    }
}
