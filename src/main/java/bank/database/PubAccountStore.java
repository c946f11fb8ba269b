/*
 * Stores public accounts for each own user in the SQLite file pubAcc.db, table pubAcc, keyed by
 * the Note's key together with the Stop's key. savePubAccount opens a fresh helper and checks for
 * that pair inside a transaction. It then updates or inserts the row and closes the helper. Unlike
 * the other stores, it locks on its own LOCK object instead of EMPTY.
 */
package bank.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.Note;
import bank.model.Stop;
import cn.velnonia.workgroup.BaseActivity;

public final class PubAccountStore implements EmptyBytes {
    /** 公共对象 */
    public static final byte[] LOCK = new byte[0];
    /** 单例 */
    private static PubAccountStore instance = null;

    /** 数据库管理类 */
    private PubAccountDbHelper helper = null;
    /** 上下文 */
    private Context context = null;
    /** 数据库操作对象 */
    private SQLiteDatabase db = null;

    /** 构造函数 */
    private PubAccountStore(Context context) {
        this.context = context;
    }

    /** 创建实例 */
    public static PubAccountStore create(Context context) {
        // Each call replaces the singleton with a new store for the given Context.
        instance = new PubAccountStore(context);
        return instance;
    }

    public final long savePubAccount(Note pubAccount, Stop self) {
        synchronized (LOCK) {

            // A null Context falls back to BaseActivity.appContext.
            Context context = this.context == null ? BaseActivity.appContext : this.context;
            helper = new PubAccountDbHelper(context);
            db = helper.getWritableDatabase();
            SQLiteDatabase localSQLiteDatabase = db;
            Cursor localCursor = null;
            // The transaction begins outside the try block, so finally only runs once the
            // transaction is open.
            localSQLiteDatabase.beginTransaction();
            try {
                // The lookup key is pubAccount.getKey() with self.getKey(); the same pair is used
                // in the update's where clause and in the insert's values.
                localCursor = localSQLiteDatabase.rawQuery("select * from pubAcc where pubId = ? and selfuin=?", new String[]{pubAccount.getKey(), self.getKey()});

                if (localCursor.moveToFirst()) {
                    // Column mapping: pubName from getValue(), pubHeadID from getText() turned
                    // into a string, pubIntro from owner, isPubOwner from body; the insert writes
                    // the same values.
                    localSQLiteDatabase.execSQL("update pubAcc set pubName = ?, pubHeadID = ?, pubIntro = ?,isPubOwner=?  where pubId = ? and selfuin=?", new Object[]{pubAccount.getValue(), String.valueOf(pubAccount.getText()), pubAccount.owner, pubAccount.body, pubAccount.getKey(), self.getKey()});
                } else {
                    localSQLiteDatabase.execSQL("insert into pubAcc(selfuin,pubId, pubName, pubHeadID, pubIntro,isPubOwner) values (?,?, ?, ?, ?,?)", new Object[]{self.getKey(), pubAccount.getKey(), pubAccount.getValue(), String.valueOf(pubAccount.getText()), pubAccount.owner, pubAccount.body});
                }

                localSQLiteDatabase.setTransactionSuccessful();
                return 0L;

            } catch (SQLException localSQLException) {
                new StringBuilder("Error inserting ").append(pubAccount.getKey());
                // Only SQLException maps to -1; the changes then roll back because the transaction
                // was never marked successful.
                return -1L;
            } finally {
                localSQLiteDatabase.endTransaction();
                if (localCursor != null) {
                    localCursor.close();
                }
                helper.close();
            }

        }
    }

    // 辅助创建类(如果数据库存在，则不会进入此方法)
    final class PubAccountDbHelper extends SQLiteOpenHelper {

        public PubAccountDbHelper(Context context) {
            
            // Version 3; older files go through onUpgrade.
            super(context, "pubAcc.db", null, 3); // 数据库版本号为3
            
        }

        public final void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            String strSQL = " create table if not exists pubAcc ( selfuin varchar,pubId varchar, "
                            + "pubName varchar, pubHeadID varchar, pubIntro varchar,isPubOwner  varchar) ";
            paramSQLiteDatabase.execSQL(strSQL);
        }

        public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
            // Upgrading deletes all stored accounts and rebuilds the same six-column table.
            paramSQLiteDatabase.execSQL(" drop table pubAcc ");
            paramSQLiteDatabase.execSQL(" create table if not exists pubAcc"
                                        + " (  selfuin varchar,pubId varchar, pubName varchar, pubHeadID varchar, pubIntro varchar,isPubOwner  varchar ) ");
        }
    }
}
