/*
 * Gives access to a share_count table with four varchar columns (selfuin, likecount, disscount,
 * personid), defined by the inner helper's create and upgrade SQL. getInstance builds a new
 * instance on every call and overwrites both instance and appContext. No shown method creates the
 * helper or opens a database.
 */
package bank.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ShareCountDatabase {
	private Context context = null;

	private static ShareCountDatabase instance = null;

	private static Context appContext = null;

	private ShareCountDbHelper helper = null;

	private SQLiteDatabase database = null;

	public static final byte[] lock = new byte[0];

	private ShareCountDatabase(Context context) {
		this.context = context;
	}

	final class ShareCountDbHelper extends SQLiteOpenHelper {

		protected ShareCountDbHelper() {
			super(null, null, 0, (SQLiteDatabase.OpenParams) null);
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			database.execSQL(" create table if not exists share_count ( "
					+ " selfuin varchar, likecount varchar, disscount varchar, "
					+ "personid varchar "
					+ ") ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			database.execSQL(" drop table share_count ");
			database.execSQL(" create table if not exists share_count ( "
					+ " selfuin varchar, likecount varchar, disscount varchar, "
					+ "personid varchar " + ") ");
		}
	}

	public static ShareCountDatabase getInstance(Context context) {

		// A new object replaces the previous one on each call, so callers do not share state
		// between calls.
		ShareCountDatabase.instance = new ShareCountDatabase(context);
		appContext = context;
		return instance;
	}
}
