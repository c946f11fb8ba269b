package bank.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.Ledge;
import cn.velnonia.workgroup.BaseActivity;

@SuppressLint("UseSparseArrays")
public final class NowledgeDatabase implements EmptyBytes {

  /**
   * The insert statement and onCreate hardcode rtx_nowledge. Changing TABLE alone would make them
   * point at a different table.
   */
  public static String TABLE = "rtx_nowledge";

  public NowledgeOpenHelper helper = null;

  public SQLiteDatabase database = null;

  private Context context = null;
  private static NowledgeDatabase instance;

  private NowledgeDatabase(Context context) {
    this.context = context;
  }

  public static NowledgeDatabase getInstance(Context context) {
    // Only the first caller's context is kept.
    if (instance == null) {
      instance = new NowledgeDatabase(context);
    }
    return instance;
  }

  public final long saveLedge(Ledge ledge, String selfuin) {
    synchronized (EMPTY) {
      openDatabase();
      SQLiteDatabase db = this.database;

      long result = 0;
      Cursor cursor = null;
      try {
        db.beginTransaction();
        // Rows are identified by selfuin, ledgeId and type together.
        cursor = db.rawQuery("select * from " + TABLE + " where selfuin = ? and ledgeId = ?  and type=?", new String[]{selfuin, ledge.ledgeId, ledge.type});
        if (!cursor.moveToFirst()) {
          // The column name mustFalg must match the spelling used in onCreate.
          db.execSQL(" insert into rtx_nowledge(selfuin,type, ledgeId, mustFalg, alreadyFlag,ledgeContent,commentNum,title,time)  values (?, ?, ?, ?,?,?,?,?,?)", new Object[]{selfuin, ledge.type, ledge.ledgeId, ledge.mustFlag, ledge.alreadyFlag, ledge.ledgeContent, ledge.commentNum, ledge.title, ledge.time});
        } else {
          db.execSQL(" update " + TABLE + " set selfuin = ?,type=?,ledgeId = ?,  mustFalg = ?, alreadyFlag = ?,  ledgeContent = ?,commentNum=?,title=?,time=?   where selfuin = ? and ledgeId = ? and type=?", new Object[]{selfuin, ledge.type, ledge.ledgeId, ledge.mustFlag, ledge.alreadyFlag, ledge.ledgeContent, ledge.commentNum, ledge.title, ledge.time, selfuin, ledge.ledgeId, ledge.type});
        }
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        return -1;
      } finally {
        if (cursor != null) {
          cursor.close();
        }
        db.endTransaction();
        helper.close();
      }
      // The result stays 0 on success. -1 is returned only on SQLException, after the rollback.
      return result;
    }


  }

  public final void openDatabase() {
    // If no context was passed, BaseActivity.appContext is used.
    Context mContext = context == null ? BaseActivity.appContext : context;
    helper = new NowledgeOpenHelper(mContext);
    database = helper.getWritableDatabase();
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
      // Any upgrade discards all stored rows and recreates an empty table.
      db.execSQL(" drop table rtx_nowledge ");
      onCreate(db);
    }
  }
}
