/*
 * Saves likes in the share_like table of likeperson.db, keyed by owner selfuin, sid and likeid.
 * Each call follows the same steps: take the lock, open, look up, insert or update, close. The
 * Settings fields are stored as follows: name as likeid, code as sid, value as likename, separator
 * as likeheadid and version as liketime.
 */
package bank.chat.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.Settings;

import cn.velnonia.workgroup.BaseActivity;

import java.io.PrintStream;

public final class ShareLikeDb {
	private Context context = null;

	private static ShareLikeDb instance = null;

	public ShareLikeDbHelper openHelper = null;

	public SQLiteDatabase db = null;

	/**
	 * Static, so saves through any of the objects that getInstance creates are serialized.
	 */
	public static final byte[] lock = new byte[0];

	private ShareLikeDb(Context context) {
		this.context = context;
	}

	/**
	 * Each call returns a new object, and the static field keeps only the latest one.
	 */
	public static ShareLikeDb getInstance(Context context) {

		ShareLikeDb.instance = new ShareLikeDb(context);
		return instance;
	}

	public final long saveLike(Settings likeItem, String selfuin) {
		// 返回-1表示数据库错误
		// 返回0表示保存成功
		synchronized (lock) {
			this.open();
			SQLiteDatabase database = this.db;

			int result = -1;
			Cursor cursor = null;
			try {
				database.beginTransaction();

				// The lookup binds code and name, the same pair the update's where clause binds,
				// so the update hits exactly the row found here.
				cursor = database
						.rawQuery(
								"select * from share_like where selfuin = ? and sid = ? and likeid = ?",
								new String[] { selfuin, likeItem.code,
										likeItem.name });
				if (!cursor.moveToFirst()) {
					database.execSQL(
							" insert into share_like("
									+ "likeid, selfuin, sid, likename, likeheadid, liketime"
									+ ") " + " values (?, ?, ?, ?, ?, ?)",
							new Object[] { likeItem.name, selfuin,
									likeItem.code, likeItem.value,
									likeItem.separator, likeItem.version });
				} else {
					database.execSQL(" update share_like "
							+ "set likeid = ?, selfuin = ?, sid = ?, likename = ?, likeheadid = ?, liketime = ? "
							+ " where selfuin = ? and sid = ? " + "and likeid = ?",
							new Object[] { likeItem.name, selfuin,
									likeItem.code, likeItem.value,
									likeItem.separator, likeItem.version,
									selfuin, likeItem.code, likeItem.name });
				}
				database.setTransactionSuccessful();

				result = 0;
			} catch (SQLException e) {
				result = -1;
			} finally {
				// endTransaction rolls back unless setTransactionSuccessful ran, so a failed
				// insert or update leaves the table as it was; the cursor is closed after that.
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				this.openHelper.close();
			}
			return result;
		}
	}

	public final void open() {
		Context c = this.context;
		if (this.context == null) {
			PrintStream out = System.out;
			c = BaseActivity.appContext;
		}
		this.openHelper = new ShareLikeDbHelper(c);
		this.db = openHelper.getWritableDatabase();
	}

	public final class ShareLikeDbHelper extends SQLiteOpenHelper {
		public ShareLikeDbHelper(Context context) {
			super(context, "likeperson.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			database.execSQL(" create table if not exists share_like ( "
					+ " likeid varchar, selfuin varchar, sid varchar, "
					+ "likename varchar, likeheadid varchar, liketime varchar "
					+ ") ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// Any version change drops every stored like before the table is made again.
			database.execSQL(" drop table share_like ");
			database.execSQL(" create table if not exists share_like ( "
					+ " likeid varchar, selfuin varchar, sid varchar, "
					+ "likename varchar, likeheadid varchar, liketime varchar "
					+ ") ");
		}
	}
}
