/*
 * Stores join-request notices for groups in the SQLite table joingp_notice, with rows grouped by
 * the user key selfuin. Each data method locks the EMPTY constant from EmptyBytes and calls open()
 * to get a new helper and writable database. It then runs its statement in a transaction and
 * closes the helper in finally, so no connection stays open between calls. EMPTY is an interface
 * constant, so MessageStore locks the same monitor, and calls into either store run one at a time.
 * Writes report 0 or -1, and reads return null or an empty list when nothing matches.
 */
package bank.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.data.model.JoinNotice;
import bank.database.EmptyBytes;
import java.util.ArrayList;
import java.util.List;

public final class MessageDao implements EmptyBytes {
    /**
     * Set by getInstance to the instance it has just built.
     */
    private static MessageDao instance = null;
    private JoinGroupDbHelper helper = null;
    private Context context;
    /**
     * Replaced by every open() call, and no longer usable once helper.close() runs in the calling
     * method's finally block, because closing the helper closes the database it opened.
     */
    public SQLiteDatabase db = null;

    private MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new MessageDao with the given context instead of reusing instance, so
     * callers never share the helper or db fields, but they do share the EMPTY lock.
     */
    public static MessageDao getInstance(Context context) {
        instance = new MessageDao(context);
        return instance;
    }

    /**
     * Inserts one row for selfuin without checking for an existing one, so saving the same group
     * twice leaves two rows. Returns 0 when the insert commits. Returns -1 on any exception, in
     * which case endTransaction rolls the insert back because setTransactionSuccessful was never
     * reached.
     */
    public final long saveJoinNotice(JoinNotice ggn, String selfuin) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            try {
                localSQLiteDatabase.beginTransaction();
                // The model field note maps to the column groupNotic; the column name must
                // stay as created so existing tables still match.
                localSQLiteDatabase.execSQL(" insert into joingp_notice(selfuin, "
                                            + "adminId, joinType, adminName, groupId, groupHead, groupName, "
                                            + "groupNotic, groupType,inviteCode,reason,sourceType) "
                                            + " values (?, ?, ?, ?, ?, ?, ?, ?,?, ?,?,?) ", new Object[] { selfuin, ggn.applicantId, ggn.joinType,
                                                                                                     ggn.userName, ggn.groupId, ggn.headUrl, ggn.name, ggn.note,
                                                                                                     ggn.detail, ggn.account, ggn.content, ggn.sourceType });
                localSQLiteDatabase.setTransactionSuccessful();
                // The return value is fixed before finally runs, so endTransaction and
                // helper.close still happen and 0 is still returned.
                return 0L;
            } catch (Exception localException) {
                return -1L;
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran, and the helper is
                // closed last because closing it closes db.
                localSQLiteDatabase.endTransaction();
                this.helper.close();
            }
        }
    }

    /**
     * Sets joinType only on rows of this user and group whose current joinType equals oldJoinType.
     * For example, a stored "0" with joinType "1" and oldJoinType "0" becomes "1", while
     * oldJoinType "2" leaves it at "0". execSQL reports no row count, so both cases return 0, and
     * -1 comes only from an exception.
     */
    public final long updateJoinType(String groupid, String selfuin, String joinType, String oldJoinType) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            localSQLiteDatabase.beginTransaction();
            try {
                localSQLiteDatabase.execSQL(" update joingp_notice set joinType = ? where selfuin = ? and groupId = ? and joinType = ?", new Object[] {
                    joinType, selfuin, groupid, oldJoinType });
                localSQLiteDatabase.setTransactionSuccessful();
            } catch (Exception localException) {
                return -1L;
            } finally {
                localSQLiteDatabase.endTransaction();
                this.helper.close();
            }
            return 0L;
        }
    }

    /**
     * Builds a JoinNotice for each matching row, but each one replaces the previous, so with
     * duplicate rows the last row read is returned, and null when none match. A SQLException is
     * swallowed, and whatever was read before it, or null, is returned.
     */
    public final JoinNotice getJoinNotice(String groupid, String selfuin) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            JoinNotice ggn = null;
            Cursor localCursor = null;
            try {
                localSQLiteDatabase.beginTransaction();
                localCursor = localSQLiteDatabase.rawQuery("select * from joingp_notice where selfuin = ? and groupId = ?", new String[] { selfuin,
                    groupid });
                while (localCursor.moveToNext()) {
                    ggn = new JoinNotice();
                    // The columns map to differently named fields, in the same order
                    // saveJoinNotice writes them: adminId to applicantId, adminName to userName,
                    // groupHead to headUrl, groupName to name and groupType to detail.
                    ggn.applicantId = localCursor.getString(localCursor.getColumnIndex("adminId"));
                    ggn.joinType = localCursor.getString(localCursor.getColumnIndex("joinType"));
                    ggn.userName = localCursor.getString(localCursor.getColumnIndex("adminName"));
                    ggn.groupId = localCursor.getString(localCursor.getColumnIndex("groupId"));
                    ggn.headUrl = localCursor.getString(localCursor.getColumnIndex("groupHead"));
                    ggn.name = localCursor.getString(localCursor.getColumnIndex("groupName"));
                    ggn.note = localCursor.getString(localCursor.getColumnIndex("groupNotic"));
                    ggn.detail = localCursor.getString(localCursor.getColumnIndex("groupType"));
                    // This read fills account (inviteCode), content (reason) and sourceType.
                    ggn.account = localCursor.getString(localCursor.getColumnIndex("inviteCode"));
                    ggn.content = localCursor.getString(localCursor.getColumnIndex("reason"));
                    ggn.sourceType = localCursor.getString(localCursor.getColumnIndex("sourceType"));
                }
                // Nothing is written here, so marking the transaction successful only lets
                // endTransaction finish it as a commit.
                localSQLiteDatabase.setTransactionSuccessful();
            } catch (SQLException localSQLException) {
            } finally {
                localSQLiteDatabase.endTransaction();
                // localCursor is still null if rawQuery threw, hence the check before closing.
                if (localCursor != null) {
                    localCursor.close();
                }
                this.helper.close();
            }
            return ggn;
        }
    }

    /**
     * Returns every notice stored for selfuin in cursor order, unsorted and with duplicates kept.
     * The list is empty rather than null when there are none, and on a SQLException it holds the
     * rows added before the error.
     */
    public final List<JoinNotice> getJoinNotices(String selfuin) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            List<JoinNotice> list = new ArrayList<JoinNotice>();
            JoinNotice ggn = null;
            Cursor localCursor = null;
            try {
                localSQLiteDatabase.beginTransaction();
                localCursor = localSQLiteDatabase.rawQuery("select * from joingp_notice where selfuin = ?", new String[] { selfuin });
                while (localCursor.moveToNext()) {
                    ggn = new JoinNotice();
                    ggn.applicantId = localCursor.getString(localCursor.getColumnIndex("adminId"));
                    ggn.joinType = localCursor.getString(localCursor.getColumnIndex("joinType"));
                    ggn.userName = localCursor.getString(localCursor.getColumnIndex("adminName"));
                    ggn.groupId = localCursor.getString(localCursor.getColumnIndex("groupId"));
                    ggn.headUrl = localCursor.getString(localCursor.getColumnIndex("groupHead"));
                    ggn.name = localCursor.getString(localCursor.getColumnIndex("groupName"));
                    ggn.note = localCursor.getString(localCursor.getColumnIndex("groupNotic"));
                    ggn.detail = localCursor.getString(localCursor.getColumnIndex("groupType"));
                    // This read fills account (inviteCode), content (reason) and sourceType.
                    ggn.account = localCursor.getString(localCursor.getColumnIndex("inviteCode"));
                    ggn.content = localCursor.getString(localCursor.getColumnIndex("reason"));
                    ggn.sourceType = localCursor.getString(localCursor.getColumnIndex("sourceType"));
                    // Unlike getJoinNotice, each row gets its own object, so no row is lost to a
                    // later one.
                    list.add(ggn);
                }
                localSQLiteDatabase.setTransactionSuccessful();
            } catch (SQLException localSQLException) {
            } finally {
                localSQLiteDatabase.endTransaction();
                if (localCursor != null) {
                    localCursor.close();
                }
                this.helper.close();
            }
            return list;
        }
    }

    /**
     * Removes every notice stored for this user. Returns 0 on success and -1 on any exception.
     */
    public final long deleteNotices(String selfuin) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            try {
                localSQLiteDatabase.beginTransaction();
                // The only filter is selfuin, so this user's notices for all groups are removed in
                // one statement while other users' rows stay.
                localSQLiteDatabase.execSQL(" delete from joingp_notice where selfuin = ?", new Object[] { selfuin });
                localSQLiteDatabase.setTransactionSuccessful();
                return 0L;
            } catch (Exception localException) {
                return -1L;
            } finally {
                localSQLiteDatabase.endTransaction();
                this.helper.close();
            }
        }
    }

    // 以下方法是上面方法在界面和连接层中使用的名称
    public final long saveNotice(JoinNotice ggn, String selfuin) {
        // Gives the same 0 or -1 result as saveJoinNotice, including its duplicate-row behavior.
        return saveJoinNotice(ggn, selfuin);
    }

    /**
     * findJoinNotice, findNotice and getNotice all return exactly what getJoinNotice returns for
     * the same arguments.
     */
    public final JoinNotice findJoinNotice(String groupid, String selfuin) {
        return getJoinNotice(groupid, selfuin);
    }

    public final JoinNotice findNotice(String groupid, String selfuin) {
        return getJoinNotice(groupid, selfuin);
    }

    public final JoinNotice getNotice(String groupid, String selfuin) {
        return getJoinNotice(groupid, selfuin);
    }

    public final List<JoinNotice> getNotices(String selfuin) {
        return getJoinNotices(selfuin);
    }

    /**
     * updateNoticeType and updateStatus forward unchanged, so the oldJoinType match still decides
     * which rows change.
     */
    public final long updateNoticeType(String groupid, String selfuin, String joinType, String oldJoinType) {
        return updateJoinType(groupid, selfuin, joinType, oldJoinType);
    }

    public final long updateStatus(String groupid, String selfuin, String joinType, String oldJoinType) {
        return updateJoinType(groupid, selfuin, joinType, oldJoinType);
    }

    /**
     * A new helper is built on every call because each data method closes the helper when it
     * finishes, so the previous one cannot be reused.
     */
    public final void open() {
        if (this.context == null) {
            // The fallback context is cached, so later calls reuse it without consulting AppContext
            // again.
            this.context = AppContext.getInstance().context;
        }
        this.helper = new JoinGroupDbHelper(this.context);
        // getWritableDatabase runs onCreate when the file has no schema yet, or onUpgrade when the
        // stored version is below 4.
        this.db = this.helper.getWritableDatabase();
    }

    // 辅助创建类(如果数据库存在，则不会进入此方法)
    final class JoinGroupDbHelper extends SQLiteOpenHelper {

        public JoinGroupDbHelper(Context context) {
            // Raising this number makes onUpgrade drop joingp_notice, which deletes every stored
            // notice for every user.
            super(context, "joingroup.db", null, 4); // 数据库版本号为4
        }

        /**
         * All columns are varchar and there is no key or unique constraint, so duplicate rows are
         * accepted.
         */
        public final void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            String strSQL = " create table if not exists joingp_notice"
                            + " (  selfuin varchar, adminId varchar, joinType varchar, adminName varchar, groupId varchar, "
                            + " groupHead varchar, groupName varchar,  groupNotic varchar, groupType varchar, inviteCode varchar,reason varchar,sourceType varchar) ";
            paramSQLiteDatabase.execSQL(strSQL);
        }

        public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
            // Both version numbers are ignored and the table is rebuilt empty, so no rows carry
            // over.
            paramSQLiteDatabase.execSQL(" drop table joingp_notice ");
            paramSQLiteDatabase.execSQL(" create table if not exists joingp_notice"
                                        + " ( selfuin varchar, adminId varchar, joinType varchar, adminName varchar,  groupId varchar, "
                                        + "groupHead varchar, groupName varchar,  groupNotic varchar, groupType varchar, inviteCode varchar,reason varchar,sourceType varchar) ");
        }
    }
}
