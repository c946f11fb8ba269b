/*
 * Stores shared posts (MemberItem) in the rtx_share table of share.db, with one row per owner
 * selfuin and sid, and deletes rows from a table the caller names. Each public method takes the
 * static lock and calls openDatabase for a fresh helper and writable database. It then works
 * inside one transaction and closes the helper in finally, so openDatabase must run before
 * database is used. SQL errors are caught: saveShare reports them as -1 and deleteShare drops
 * them.
 */
package bank.chat.userdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.model.MemberItem;

import cn.velnonia.workgroup.BaseActivity;

import java.io.PrintStream;

public final class ShareNoticeDb {
	private Context context = null;

	private static ShareNoticeDb instance = null;

	private ShareDbHelper helper = null;

	private SQLiteDatabase database = null;

	public static final byte[] lock = new byte[0];

	private static String tableName = "rtx_share";

	private ShareNoticeDb(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call creates the instance, and both branches build the same object, so like
	 * does not change what is returned; later contexts are ignored.
	 */
	public static ShareNoticeDb getInstance(Context context, boolean like) {

		if (ShareNoticeDb.instance == null) {
			if (like) {
				ShareNoticeDb.instance = new ShareNoticeDb(context);
			} else
				ShareNoticeDb.instance = new ShareNoticeDb(context);
		}

		return instance;
	}

	/**
	 * A null context falls back to BaseActivity.appContext.
	 */
	private void openDatabase() {
		Context c = this.context;
		if (this.context == null) {
			PrintStream out = System.out;
			c = BaseActivity.appContext;
		}
		this.helper = new ShareDbHelper(c);
		this.database = helper.getWritableDatabase();
	}

	final class ShareDbHelper extends SQLiteOpenHelper {
		public ShareDbHelper(Context context) {
			super(context, "share.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			database.execSQL(" create table if not exists "
					+ ShareNoticeDb.tableName
					+ " ( "
					+ " sid varchar, selfuin varchar, sharetext varchar, sharename varchar, "
					+ " sharetime varchar, shareadress varchar,"
					+ "shareother varchar, personid varchar, personhead varchar,"
					+ "shareoriginal varchar " + ") ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// An upgrade drops every stored share, and the recreated table carries a shareid
			// column that onCreate does not make; saveShare never sets it, so it stays null.
			database.execSQL(" drop table " + ShareNoticeDb.tableName + " ");
			database
					.execSQL(" create table if not exists "
							+ ShareNoticeDb.tableName
							+ " ( "
							+ " sid varchar, selfuin varchar, sharetext varchar, shareid varchar,"
							+ "sharename varchar, "
							+ " sharetime varchar, shareadress varchar,"
							+ "shareother varchar, personid varchar, personhead varchar,"
							+ "shareoriginal varchar  " + ") ");
		}
	}

	public final long saveShare(MemberItem shareItem,
			String selfuin) {
		// 返回-1表示数据库错误
		// 返回0表示保存成功
		synchronized (lock) {
			this.openDatabase();
			SQLiteDatabase database = this.database;

			int result = -1;
			Cursor cursor = null;
			try {
				database.beginTransaction();

				// Keyed on selfuin and sid only, so a second item with the same sid for the same
				// owner overwrites the first.
				cursor = database.rawQuery("select * from "
						+ ShareNoticeDb.tableName
						+ " where selfuin = ? and sid = ? ", new String[] {
						selfuin, shareItem.sid });
				if (!cursor.moveToFirst()) {
					database.execSQL(" insert into "
							+ ShareNoticeDb.tableName
							+ "(sid, selfuin, sharetext, sharename, sharetime, shareadress, "
							+ " shareother, personid, personhead, shareoriginal"
							+ " ) "
							+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] { shareItem.sid, selfuin,
									shareItem.shareText, shareItem.shareName,
									shareItem.shareTime, shareItem.shareAddress,
									shareItem.shareOther, shareItem.personId,
									shareItem.personHead, shareItem.shareOriginal });
				} else {
					// The where clause binds selfuin and sid again after the ten new values,
					// twelve arguments in all.
					database.execSQL(
							" update "
									+ ShareNoticeDb.tableName
									+ " set "
									+ "sid = ?, selfuin = ?, sharetext = ?, sharename = ?, "
									+ " sharetime = ?, shareadress = ?, shareother = ?, "
									+ "personid = ?, personhead = ?, shareoriginal = ? "
									+ " where selfuin = ? and sid = ? ",
							new Object[] { shareItem.sid, selfuin,
									shareItem.shareText, shareItem.shareName,
									shareItem.shareTime, shareItem.shareAddress,
									shareItem.shareOther, shareItem.personId,
									shareItem.personHead, shareItem.shareOriginal, selfuin,
									shareItem.sid });
				}
				database.setTransactionSuccessful();

				result = 0;
			} catch (SQLException e) {
				result = -1;
			} finally {
				database.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
				this.helper.close();
			}
			return result;
		}
	}

	/**
	 * tabelName is joined into the SQL as given, so it must name a table in share.db that has
	 * selfuin and sid columns, plus personid when personid is not empty; rtx_share has all three.
	 */
	public final void deleteShare(String sid,String selfuin, String personid,String tabelName) {
		synchronized (lock) {
			this.openDatabase();
			SQLiteDatabase database = this.database;
			// The transaction begins before the try, and the finally block ends it in either case.
			database.beginTransaction();
			
			Cursor cursor = null;
			try {
				boolean flag = true;
				// An empty personid deletes every row of the owner with that sid, and any other
				// value deletes only that person's rows. For example, personid "" with sid "7"
				// removes all of the owner's sid 7 rows.
				if("".equals(personid)){
					 flag =false;
					 cursor = database
								.rawQuery("select * from "+tabelName+" where selfuin = ? and sid = ? ",
										new String[] { selfuin, sid});
				}else{
					cursor = database
							.rawQuery("select * from "+tabelName+" where selfuin = ? and sid = ? and personid = ? ",
									new String[] { selfuin, sid, personid });
				}
				
				// The delete runs only when the lookup found at least one row; with no match, the
				// transaction commits without changes.
				if (cursor.moveToFirst()) {
					if(flag){
						database
						.execSQL("delete from "+tabelName+" where selfuin = ? and sid = ? and personid = ? ",
								new String[] { selfuin, sid, personid });
					}else{
						database
						.execSQL("delete from "+tabelName+" where selfuin = ? and sid = ? ",
								new String[] { selfuin, sid});
					}
				}
				database.setTransactionSuccessful();

			} catch (SQLException e) {
				// 数据库错误时忽略
			} finally {
				database.endTransaction();
				if(cursor!=null){
					cursor.close();
				}
				this.helper.close();
			}
		}
	}
	// 连接层中使用的名称
	public final void insertNotice(String sid, String selfuin, String personid, String tabelName) {
		// Removes rows exactly as deleteShare does; nothing is inserted.
		deleteShare(sid, selfuin, personid, tabelName);
	}

}
