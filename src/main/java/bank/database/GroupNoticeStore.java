/*
 * Stores group notices in the SQLite file gnotice.db, one row per combination of notice id, own
 * user id and group id. saveNotice builds a fresh helper on each call, looks up that key inside a
 * transaction, then inserts the full notice or overwrites its fields. It closes the helper again
 * before returning, so no connection stays open between calls. Calls are serialized on the EMPTY
 * object, and the Context falls back to BaseActivity.appContext when the stored one is null.
 */
package bank.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.GroupNotice;
import cn.velnonia.workgroup.BaseActivity;

/** 群公告数据库类. */
public final class GroupNoticeStore implements EmptyBytes {
    private static GroupNoticeStore instance = null;
    private GroupNoticeDbHelper helper = null;
    private Context context;
    private SQLiteDatabase db = null;

    private GroupNoticeStore(Context context) {
        this.context = context;
        new StringBuilder().append(this.context).append("++++context");
    }

    /**
     * Builds a new store on every call, even when one already exists, and keeps the latest one in
     * instance.
     */
    public static GroupNoticeStore create(Context paramContext) {
        instance = new GroupNoticeStore(paramContext);
        return instance;
    }

    public final long saveNotice(GroupNotice notice, String selfUin) {
        synchronized (EMPTY) {
            Context context = this.context == null ? BaseActivity.appContext : this.context;
            // A new helper is made on every save and closed in finally, so the handle kept in db
            // is only usable while this call runs.
            this.helper = new GroupNoticeDbHelper(context);
            this.db = this.helper.getWritableDatabase();
            SQLiteDatabase tempDB = this.db;
            Cursor localCursor = null;
            try {
                tempDB.beginTransaction();
                // The argument order matches the placeholders: notice id, own user id, group id.
                String[] arrayOfString = new String[] { notice.noticeId, selfUin, notice.groupId };
                localCursor = tempDB.rawQuery(" select * from rtx_gnotice where noticeId = ? and selfuin = ? and groupid = ? ", arrayOfString);
                // When no row matches, the notice is new; the insert also writes msgRead, while
                // unreadNum is left unset.
                if (!localCursor.moveToFirst()) {
                    tempDB.execSQL(" insert into rtx_gnotice(selfuin, noticeId, sendPersonId, sendPersonHead, sendPersonName, title, contentType, textContent, othersContent, noticeTime, groupid, msgRead) "
                                  + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ", new Object[] { selfUin, notice.noticeId, notice.sendPersonId,
                            notice.sendPersonHead, notice.sendPersonName, notice.title, notice.contentType, notice.textContent, notice.othersContent,
                            notice.noticeTime, notice.groupId, notice.msgRead });
                } else {
                    // For an existing row every column except msgRead and unreadNum is rewritten,
                    // so a stored read flag survives a later save of the same notice.
                    tempDB.execSQL(" update rtx_gnotice set selfuin = ?, noticeId = ?,  sendPersonId = ?,  sendPersonHead = ? , sendPersonName = ?, "
                                  + "title = ?, contentType = ?, textContent = ?, othersContent = ?, noticeTime = ?, groupid = ? "
                                  + " where selfuin = ? and noticeId = ? and groupid = ?",
                                  new Object[] { selfUin, notice.noticeId, notice.sendPersonId, notice.sendPersonHead, notice.sendPersonName, notice.title,
                                                 notice.contentType, notice.textContent, notice.othersContent, notice.noticeTime, notice.groupId,
                                                 selfUin, notice.noticeId, notice.groupId });
                }
                tempDB.setTransactionSuccessful();
                // 0 signals success for both insert and update; it is not a row id.
                return 0L;
            } catch (Exception localException) {
                // Any exception thrown by the query or the write yields -1, and the changes roll
                // back because setTransactionSuccessful was not reached.
                return -1L;
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran; closing the helper
                // afterwards also closes the database it opened.
                tempDB.endTransaction();
                if (localCursor != null) {
                    localCursor.close();
                }
                this.helper.close();
            }
        }
    }

    final class GroupNoticeDbHelper extends SQLiteOpenHelper {

        public GroupNoticeDbHelper(Context context) {
            
            // Version 3: an existing file with a lower version goes through onUpgrade; for
            // example, a version 2 file has its table dropped and recreated.
            super(context, "gnotice.db", null, 3); // 数据库版本号为3
            
        }

        public final void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            paramSQLiteDatabase.execSQL(" create table if not exists rtx_gnotice"
                                        + " (  selfuin varchar, noticeId varchar, sendPersonId varchar, "
                                        + " sendPersonHead varchar, sendPersonName varchar, title varchar, contentType varchar, textContent"
                                        + " varchar, othersContent varchar, noticeTime varchar, groupid varchar, unreadNum varchar, msgRead varchar) ");
        }

        public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
            // Upgrading discards all stored notices; the table is rebuilt with the same columns as
            // onCreate.
            paramSQLiteDatabase.execSQL(" drop table rtx_gnotice ");
            paramSQLiteDatabase.execSQL(" create table if not exists rtx_gnotice"
                                        + " (  selfuin varchar, noticeId varchar, sendPersonId varchar, "
                                        + " sendPersonHead varchar, sendPersonName varchar, title varchar, contentType varchar, textContent"
                                        + " varchar, othersContent varchar, noticeTime varchar, groupid varchar, unreadNum varchar, msgRead varchar ) ");
        }
    }
}
