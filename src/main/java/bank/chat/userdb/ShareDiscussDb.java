/*
 * Saves discussion entries (DeptItem) in the share_discuss table of sharediscuss.db, with one row
 * per owner selfuin, sid and id. saveDiscuss takes the static lock, opens a fresh helper and
 * writable database through open, and checks for an existing row inside a transaction. It then
 * inserts or updates that row and closes the helper. The DeptItem fields map one to one onto the
 * columns, for example discussId into disscussid and discussTime into disstime.
 */
package bank.chat.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.DeptItem;

import cn.velnonia.workgroup.BaseActivity;

import java.io.PrintStream;

public final class ShareDiscussDb {
	private Context context = null;

	private static ShareDiscussDb instance = null;

	public ShareDiscussDbHelper openHelper = null;

	public SQLiteDatabase db = null;

	/**
	 * Static, so saves through every ShareDiscussDb object, including those getInstance keeps
	 * creating, run one at a time.
	 */
	public static final byte[] lock = new byte[0];

	private ShareDiscussDb(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new object and replaces the stored one, so the context given last wins.
	 */
	public static ShareDiscussDb getInstance(Context context) {

		ShareDiscussDb.instance = new ShareDiscussDb(context);
		return instance;
	}

	public final long saveDiscuss(DeptItem discussItem, String selfuin) {
		// 返回-1表示数据库错误
		// 返回0表示保存成功
		synchronized (lock) {
			this.open();
			SQLiteDatabase database = this.db;

			// Becomes 0 only after setTransactionSuccessful has run, so any SQLException on the
			// way leaves it at -1.
			int result = -1;
			try {
				database.beginTransaction();

				Cursor cursor = database
						.rawQuery(
								"select * from share_discuss where selfuin = ? and sid = ? and id = ?",
								new String[] { selfuin, discussItem.sid,
										discussItem.id });
				boolean found;
				try {
					// The cursor serves only the existence test, so it is closed before the insert
					// or update runs.
					found = cursor.moveToFirst();
				} finally {
					cursor.close();
				}
				if (!found) {
					database.execSQL(
							" insert into share_discuss("
									+ " disscussid, selfuin, sid, id, disscussname, "
									+ "disscusscontent, personid, personheadid, "
									+ "personname, dissheadid, disstime"
									+ " ) "
									+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] { discussItem.discussId, selfuin, discussItem.sid,
									discussItem.id, discussItem.discussName,
									discussItem.discussContent, discussItem.personId, discussItem.personHeadId,
									discussItem.personName, discussItem.discussHeadId, discussItem.discussTime });
				} else {
					// The key columns are rewritten with the values they matched, so of the eleven
					// columns only the other eight actually change.
					database.execSQL(
							" update share_discuss "
									+ "set disscussid = ?, selfuin = ?, sid = ?, id = ?, disscussname = ?, "
									+ "disscusscontent = ?, personid = ?, personheadid = ?, personname = ?, dissheadid = ?, disstime = ? "
									+ " where selfuin = ? and sid = ? "
									+ " and id = ?",
							new Object[] { discussItem.discussId, selfuin, discussItem.sid,
									discussItem.id, discussItem.discussName,
									discussItem.discussContent, discussItem.personId, discussItem.personHeadId,
									discussItem.personName, discussItem.discussHeadId, discussItem.discussTime, selfuin,
									discussItem.sid, discussItem.id });
				}
				database.setTransactionSuccessful();

				result = 0;
			} catch (SQLException e) {
				result = -1;
			} finally {
				// Unless setTransactionSuccessful ran, endTransaction rolls the insert or update
				// back.
				database.endTransaction();
				// Closing the helper means the next save reopens the database through open.
				this.openHelper.close();
			}
			return result;
		}
	}

	public final void open() {
		Context c = this.context;
		// A null context falls back to BaseActivity.appContext.
		if (this.context == null) {
			PrintStream out = System.out;
			c = BaseActivity.appContext;
		}
		this.openHelper = new ShareDiscussDbHelper(c);
		this.db = openHelper.getWritableDatabase();
	}

	public final class ShareDiscussDbHelper extends SQLiteOpenHelper {
		public ShareDiscussDbHelper(Context context) {
			super(context, "sharediscuss.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			database
					.execSQL(" create table if not exists share_discuss ( "
							+ " disscussid varchar, selfuin varchar, sid varchar, "
							+ "id varchar, disscussname varchar, disscusscontent varchar, "
							+ "personid varchar, personheadid varchar, personname varchar,dissheadid varchar, "
							+ "disstime varchar " + ") ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// A version change drops all saved discussions, and the table is recreated empty with
			// the same columns that onCreate makes.
			database.execSQL(" drop table share_discuss ");
			database.execSQL(" create table if not exists share_discuss ( "
					+ " disscussid varchar, selfuin varchar, sid varchar, "
					+ "id varchar, disscussname varchar, disscusscontent varchar, "
					+ "personid varchar, personheadid varchar, personname varchar,dissheadid varchar, "
					+ "disstime varchar  " + ") ");
		}
	}
}
