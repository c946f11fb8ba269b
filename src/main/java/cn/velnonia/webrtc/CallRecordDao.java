/*
 * Keeps call records in a local SQLite table, webrtc_db1, where a row is identified by the pair
 * selfId and roomId. Every public method takes LOCK, obtained through EmptyBytes, and calls open()
 * for a new helper and writable database. It then works inside one transaction, and in finally
 * ends that transaction and closes the helper, so no connection outlives a call. The write methods
 * return 0 on success and -1 when a caught exception rolled the transaction back.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.database.EmptyBytes;

import java.util.ArrayList;

public final class CallRecordDao implements EmptyBytes {

    private static CallRecordDao instance = null;
    private Context context = null;
    private DbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    private CallRecordDao() {
    }

    /**
     * Each call builds a new object and overwrites instance, so callers share only the database
     * file and LOCK, never these fields.
     */
    public static CallRecordDao getInstance() {
        instance = new CallRecordDao();
        return instance;
    }

    /**
     * The context is looked up once per object, but a new DbHelper is made every time;
     * getWritableDatabase creates the file and runs onCreate on first use.
     */
    private void open() {
        if (context == null) {
            context = AppContext.getInstance().context;
        }

        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Inserts only when no row has the same selfId and roomId; a duplicate leaves the stored row
     * untouched and still returns 0, so changes to an existing row go through updateRecord.
     */
    public long insertRecord(CallRecord record) {
        int flag = 0;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ? ", new String[] { record.selfId, record.roomId });
                // The check and the insert share one transaction under LOCK, so two concurrent
                // calls with the same pair cannot both find no row and insert twice.
                if (!cursor.moveToFirst()) {
                    db.execSQL(" insert into webrtc_db1(selfId, groupId, groupName,roomUri,roomId,discussionId,targetHead,targetName,state,time,num,hasRead,number,isSelfCreated)  values (?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?) ", new Object[] {
                            record.selfId, record.groupId, record.groupName, record.roomUri, record.roomId, record.discussionId, record.targetHead, record.targetName, record.state, record.time, record.num, record.hasRead, record.number,
                            record.isSelfCreated });
                }
                // Skipped when anything above throws, so endTransaction rolls back and the table
                // is left unchanged.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                flag = -1;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
        }

        return flag;
    }

    /**
     * Returns the row for the pair, or null when none matches or the query throws; the exception
     * is only printed. If several rows match, the last one the cursor yields wins.
     */
    public CallRecord findRecord(String selfId, String roomId) {
        CallRecord callRecord = null;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ?", new String[] { selfId, roomId });
                while (cursor.moveToNext()) {
                    cursor.getString(cursor.getColumnIndex("selfId"));
                    String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    String roomUri = cursor.getString(cursor.getColumnIndex("roomUri"));
                    String roomIdStr = cursor.getString(cursor.getColumnIndex("roomId"));
                    String discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                    String targetHead = cursor.getString(cursor.getColumnIndex("targetHead"));
                    String targetName = cursor.getString(cursor.getColumnIndex("targetName"));
                    String state = cursor.getString(cursor.getColumnIndex("state"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String num = cursor.getString(cursor.getColumnIndex("num"));
                    String hasRead = cursor.getString(cursor.getColumnIndex("hasRead"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String isSelfCreated = cursor.getString(cursor.getColumnIndex("isSelfCreated"));
                    // The caller's selfId is used, which equals the stored one because the query
                    // filters on it.
                    callRecord = new CallRecord(selfId, groupId, groupName, roomUri, roomIdStr, discussionId, targetHead, targetName, state, time,
                            num, hasRead, number, isSelfCreated);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
            return callRecord;
        }

    }

    /**
     * Changes only num, hasRead and state of the matching row; the other record fields are
     * ignored. No match writes nothing and returns 0, and an exception gives -1 without being
     * printed.
     */
    public long updateRecord(CallRecord record) {
        int flag = 0;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ? ", new String[] { record.selfId, record.roomId });
                if (cursor.moveToFirst()) {
                    db.execSQL(" update webrtc_db1 set num = ?,hasRead = ?,state = ? where selfId = ? and roomId = ? ", new Object[] { record.num, record.hasRead, record.state, record.selfId, record.roomId });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                flag = -1;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
            return flag;
        }

    }

    /**
     * Sets hasRead to "1" on every row of selfId in one statement; an unknown selfId writes
     * nothing and still returns 0.
     */
    public long markRead(String selfId) {
        int flag = 0;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ?", new String[] { selfId });
                if (cursor.moveToFirst()) {
                    db.execSQL(" update webrtc_db1 set hasRead = ? where selfId = ?", new Object[] { "1", selfId });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                flag = -1;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
            return flag;
        }

    }

    /**
     * Returns all rows of selfId as a new list, empty when there are none, ordered by time
     * descending. Because time is varchar the order is textual: "9" comes before "10", so times
     * sort by date only when stored in one fixed-width format.
     */
    public ArrayList<CallRecord> listRecords(String selfId) {
        ArrayList<CallRecord> contacts = new ArrayList<CallRecord>();
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? order by time desc", new String[] { selfId });
                CallRecord callRecord = null;
                while (cursor.moveToNext()) {
                    String selfIdStr = cursor.getString(cursor.getColumnIndex("selfId"));
                    String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    String roomUri = cursor.getString(cursor.getColumnIndex("roomUri"));
                    String roomId = cursor.getString(cursor.getColumnIndex("roomId"));
                    String discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                    String targetHead = cursor.getString(cursor.getColumnIndex("targetHead"));
                    String targetName = cursor.getString(cursor.getColumnIndex("targetName"));
                    String state = cursor.getString(cursor.getColumnIndex("state"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String num = cursor.getString(cursor.getColumnIndex("num"));
                    String hasRead = cursor.getString(cursor.getColumnIndex("hasRead"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String isSelfCreated = cursor.getString(cursor.getColumnIndex("isSelfCreated"));
                    callRecord = new CallRecord(selfIdStr, groupId, groupName, roomUri, roomId, discussionId, targetHead, targetName, state, time,
                            num, hasRead, number, isSelfCreated);
                    contacts.add(callRecord);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
            return contacts;
        }
    }

    /**
     * Deletes every row of selfId and returns 0 even if none matched. Only SQLException becomes
     * -1; other runtime exceptions propagate after the finally block runs.
     */
    public long deleteRecords(String selfId) {
        long flag = 0l;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            db.beginTransaction();
            try {
                db.execSQL(" delete from webrtc_db1 where selfId = ?", new String[] { selfId });
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                flag = -1l;
            } finally {
                db.endTransaction();
                dbHelper.close();
            }
            return flag;
        }
    }

    /**
     * Returns false when at least one row of selfId has state "0" and a groupId other than
     * "VIDEOCALL", and true otherwise. A NULL groupId makes the != test unknown in SQL, so such
     * rows never count. If the query throws, the result stays true.
     */
    public boolean hasNoPendingCalls(String selfId) {
        boolean flag = true;
        synchronized (LOCK) {
            open();
            SQLiteDatabase db = database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and state = ? and groupId != ?", new String[] { selfId, "0", "VIDEOCALL" });
                while (cursor.moveToNext()) flag = false;

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.close();
            }
            return flag;
        }
    }

    static final class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // Opens the database file webrtc1.db at schema version 20.
            super(context, "webrtc" + "1.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All columns are varchar with no primary key or unique index, so state, num, hasRead
            // and time compare as text.
            String sql = "create table if not exists webrtc_db1 ( " +
                    "selfId varchar, " +
                    "groupId varchar, " +
                    "groupName varchar, " +
                    "roomUri varchar," +
                    "roomId varchar," +
                    "discussionId varchar," +
                    "targetHead varchar," +
                    "targetName varchar," +
                    "state varchar," +
                    "time varchar," +
                    "num varchar," +
                    "hasRead varchar," +
                    "number varchar," +
                    "isSelfCreated varchar) ";
            db.execSQL(sql);
        }

        /**
         * Empty, so a version bump only records the new number and keeps the existing table
         * unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
