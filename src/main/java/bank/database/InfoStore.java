/*
 * Keeps one text content value per pair of self id and info id in the SQLite file info.db, table
 * rtx_info. saveInfo inserts or updates a pair, and getInfo reads it back. Both go through open(),
 * which builds a new helper and writable database each time, and both close the helper when done.
 * Both also hold the EMPTY lock, so a read never overlaps a save made under the same lock.
 */
package bank.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnonia.workgroup.BaseActivity;

public final class InfoStore implements EmptyBytes {
    
    private Context context = null;
    private SQLiteDatabase db = null;
    private InfoStore.InfoDbHelper helper = null;
    /**
     * Created once by getInstance; later calls return the same object and ignore the Context they
     * pass.
     */
    private static InfoStore instance = null;
    private static String TABLE_NAME = "rtx_info";

    // 单例模式获取实例
    public static InfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new InfoStore(context);
        }
        return instance;
    }

    private InfoStore(Context context) {
        this.context = context;
    }

    /**
     * Must run before db or helper is used, since each call replaces both with new objects; with
     * no Context it uses BaseActivity.appContext.
     */
    private void open() {
        Context context = this.context == null ? BaseActivity.appContext : this.context;

        this.helper = new InfoStore.InfoDbHelper(context);
        this.db = this.helper.getWritableDatabase();
    }

    public final long saveInfo(String selfId, String infoId, String content) {
        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            Cursor localCursor = null;
            try {
                localSQLiteDatabase.beginTransaction();
                String[] arrayOfString = { selfId, infoId };
                // The select decides between insert and update, and both happen inside one
                // transaction, so the check and the write commit together.
                localCursor = localSQLiteDatabase.rawQuery("select * from " + InfoStore.TABLE_NAME + " where selfId = ? and infoId=?",
                                                           arrayOfString);
                // No row for (selfId, infoId) leads to an insert; otherwise only content changes,
                // since the key columns are set to the values they already hold.
                if (!localCursor.moveToFirst()) {
                    // 添加新纪录
                    localSQLiteDatabase.execSQL(" insert into " + InfoStore.TABLE_NAME + "(selfId,infoId,content) "
                                                + " values (?, ?,?)", new Object[] { selfId, infoId, content });

                } else {
                    // UPDATE
                    localSQLiteDatabase.execSQL(" update " + InfoStore.TABLE_NAME + " set selfId = ?, infoId = ?,content=?  where selfId=? and infoId=?",
                                                new Object[] { selfId, infoId, content, selfId, infoId });
                }
                localSQLiteDatabase.setTransactionSuccessful();
                return 0L;

            } catch (SQLException localSQLException) {
                // Only SQLException is caught and reported as -1; other runtime exceptions still
                // pass through finally and reach the caller.
                localSQLException.printStackTrace();
                return -1L;
            } finally {
                // endTransaction is called only while a transaction is active on this thread.
                if (localSQLiteDatabase.inTransaction()) {
                    localSQLiteDatabase.endTransaction();
                }
                if (localCursor != null) {
                    localCursor.close();
                }
                this.helper.close();
            }

        }
    }
    
    /**
     * Returns the stored content for the pair, or an empty string when no row exists or a
     * SQLException occurs; for example, an infoId never saved returns an empty string.
     */
    public final String getInfo(String selfId, String infoId) {
        String jsonString = "";

        synchronized (EMPTY) {
            open();
            SQLiteDatabase localSQLiteDatabase = this.db;
            Cursor localCursor = null;

            try {
                // The read is wrapped in a transaction like the save and is marked successful
                // after the lookup.
                localSQLiteDatabase.beginTransaction();

                localCursor = localSQLiteDatabase.rawQuery("select * from " + InfoStore.TABLE_NAME + " where selfId = ? and infoId=?", new String[] {
                    selfId, infoId });

                if (localCursor.moveToFirst()) {
                    // The column is found by name, so the column order of select * does not
                    // matter.
                    jsonString = localCursor.getString(localCursor.getColumnIndex("content"));
                }
                localSQLiteDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                localSQLiteDatabase.endTransaction();
                if (localCursor != null) {
                    localCursor.close();
                }
                helper.close();
            }
        }
        return jsonString;
    }


    // 辅助创建类(如果数据库存在，则不会进入此方法)
    final class InfoDbHelper extends SQLiteOpenHelper {

        public InfoDbHelper(Context context) {
            // Version 3; an existing file with a lower version is passed to onUpgrade.
            super(context, "info.db", null, 3); // 数据库版本号为3
        }

        public final void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            String strSQL = "create table if not exists " + InfoStore.TABLE_NAME + "(selfId  varchar,infoId varchar,content varchar) ";
            paramSQLiteDatabase.execSQL(strSQL);
        }

        public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
            // Upgrading drops all saved content and recreates the empty table through onCreate.
            paramSQLiteDatabase.execSQL("drop table  if exists " + InfoStore.TABLE_NAME + " ");
            onCreate(paramSQLiteDatabase);
        }
    }
}
