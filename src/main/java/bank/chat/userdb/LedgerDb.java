/*
 * Stores notices in the rtx_nowledge table of nowledge.db, with one row per owner (selfuin),
 * ledgeId and type. saveLedge holds the EMPTY monitor and calls open for a fresh helper and
 * writable database. It looks the key up inside a transaction, inserts or updates the row, and
 * closes the helper again, so the database is open only for the length of one save.
 * Notice.contentId is stored as ledgeId and mustFlag as mustFalg.
 */
package bank.chat.userdb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.data.model.Notice;
import bank.database.EmptyBytes;
import cn.velnonia.workgroup.BaseActivity;

@SuppressLint("UseSparseArrays")
public final class LedgerDb implements EmptyBytes {

  /**
   * The insert statement and onCreate hardcode rtx_nowledge. Changing TABLE_NAME alone would make them
   * point at a different table.
   */
  public static String TABLE_NAME = "rtx_nowledge";

  /**
   * Same object as EMPTY, so code that synchronizes on lock waits on the same monitor that
   * saveLedge holds.
   */
  public static final byte[] lock = EMPTY;

  public NowledgeOpenHelper openHelper = null;

  public SQLiteDatabase db = null;

  private Context context = null;
  private static LedgerDb instance;

  private LedgerDb(Context context) {
    this.context = context;
  }

  /**
   * Only the first call builds the instance, and contexts passed later are ignored; if that first
   * context is null, open falls back to BaseActivity.appContext.
   */
  public static LedgerDb getInstance(Context context) {
    if (instance == null) {
      instance = new LedgerDb(context);
    }
    return instance;
  }

  /**
   * Returns 0 when the row was inserted or updated and -1 when SQLite threw an SQLException; in
   * that case the transaction ends without being marked successful, so nothing is written.
   */
  public final long saveLedge(Notice ledge, String selfuin) {
    synchronized (EMPTY) {
      open();
      SQLiteDatabase db = this.db;

      long result = 0;
      Cursor cursor = null;
      try {
        db.beginTransaction();
        // Matching is on all three of selfuin, ledgeId and type, so the same ledgeId saved with
        // another type gets its own row.
        cursor = db.rawQuery("select * from " + TABLE_NAME + " where selfuin = ? and ledgeId = ?  and type=?", new String[]{selfuin, ledge.contentId, ledge.type});
        if (!cursor.moveToFirst()) {
          db.execSQL(" insert into rtx_nowledge(selfuin,type, ledgeId, mustFalg, alreadyFlag,ledgeContent,commentNum,title,time)  values (?, ?, ?, ?,?,?,?,?,?)", new Object[]{selfuin, ledge.type, ledge.contentId, ledge.mustFlag, ledge.alreadyFlag, ledge.content, ledge.commentNum, ledge.title, ledge.time});
        } else {
          // The update sets the three key columns to the values it matched on, so only the other
          // six columns actually change.
          db.execSQL(" update " + TABLE_NAME + " set selfuin = ?,type=?,ledgeId = ?,  mustFalg = ?, alreadyFlag = ?,  ledgeContent = ?,commentNum=?,title=?,time=?   where selfuin = ? and ledgeId = ? and type=?", new Object[]{selfuin, ledge.type, ledge.contentId, ledge.mustFlag, ledge.alreadyFlag, ledge.content, ledge.commentNum, ledge.title, ledge.time, selfuin, ledge.contentId, ledge.type});
        }
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        return -1;
      } finally {
        if (cursor != null) {
          cursor.close();
        }
        db.endTransaction();
        // Closing the helper here means every save opens the database again through open.
        openHelper.close();
      }
      return result;
    }


  }

  public final void open() {
    Context mContext = context == null ? BaseActivity.appContext : context;
    openHelper = new NowledgeOpenHelper(mContext);
    db = openHelper.getWritableDatabase();
  }

  public final class NowledgeOpenHelper extends SQLiteOpenHelper {
    public NowledgeOpenHelper(Context context) {
      super(context, "nowledge.db", null, 3);
    }


    @Override
    public final void onCreate(SQLiteDatabase db) {
      db.execSQL(" create table if not exists rtx_nowledge (  selfuin varchar,type varchar, ledgeId varchar, mustFalg varchar, alreadyFlag varchar,ledgeContent varchar,commentNum integer,title varchar,time varchar ) ");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table with all saved notices before onCreate makes it again
      // empty.
      db.execSQL(" drop table rtx_nowledge ");
      onCreate(db);
    }
  }
}
