/*
 * Keeps a list of URL strings in a single-column SQLite table named videolive_db. Each public
 * operation takes the shared EmptyBytes.EMPTY lock, opens a new helper and writable database,
 * works inside a transaction, and closes the helper in finally. As a result, no connection stays
 * open between calls, and callers on different threads run one at a time. The write methods return
 * 0 on success and -1 when they catch a failure.
 */
package cn.velnonia.videolive;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppContext;
import bank.database.EmptyBytes;

import java.util.ArrayList;

public final class VideoLiveDb
	implements EmptyBytes
{
	private static VideoLiveDb instance = null;
	private Context context;
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	private VideoLiveDb()
	{
		context = null;
		dbHelper = null;
		database = null;
	}

	public static VideoLiveDb getInstance()
	{
		instance = new VideoLiveDb();
		return instance;
	}

	private void openDatabase()
	{
		// The context is fetched from AppContext only on first use and reused by later calls on
		// the same object.
		if (context == null)
		{
			context = AppContext.getInstance().context;
		}
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	public final long addUrl(String url)
	{
		long result = 0L;
		synchronized (EmptyBytes.EMPTY)
		{
			openDatabase();
			SQLiteDatabase db = database;
			Cursor cursor = null;
			try
			{
				db.beginTransaction();
				// The lookup and insert share one transaction under the lock, so a URL is inserted
				// only if no row holds it; adding the same URL twice leaves one row and returns 0
				// both times.
				cursor = db.rawQuery(" select * from videolive_db where url = ?", new String[] {url});
				if (!cursor.moveToFirst())
				{
					db.execSQL(" insert into videolive_db(url)  values (?) ", new Object[] {url});
				}
				db.setTransactionSuccessful();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				result = -1L;
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; after an
				// exception the work is rolled back and -1 is returned.
				db.endTransaction();
				if (cursor != null)
				{
					cursor.close();
				}
				dbHelper.close();
			}
			return result;
		}
	}

	public final long clearUrls()
	{
		synchronized (EmptyBytes.EMPTY)
		{
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			try
			{
				db.execSQL(" delete from videolive_db");
				db.setTransactionSuccessful();
			}
			catch (SQLException sqlException)
			{
				(new StringBuilder("Error deleting ")).append(sqlException);
				return -1L;
			}
			finally
			{
				db.endTransaction();
				dbHelper.close();
			}
			return 0L;
		}
	}

	public final long removeUrl(String url)
	{
		synchronized (EmptyBytes.EMPTY)
		{
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			try
			{
				db.execSQL(" delete from videolive_db where url = ? ", new String[] {url});
				db.setTransactionSuccessful();
			}
			catch (SQLException sqlException)
			{
				sqlException.printStackTrace();
				return -1L;
			} finally {
				db.endTransaction();
				dbHelper.close();
			}
			return 0L;
		}
	}

	public final ArrayList<String> getUrls()
	{
		Cursor cursor = null;
		synchronized (EmptyBytes.EMPTY)
		{
			ArrayList<String> urls = new ArrayList<String>();
			openDatabase();
			SQLiteDatabase db = database;
			db.beginTransaction();
			try
			{
				// Each moveToNext advances the cursor and the update clause appends that row's url
				// column, so the list follows query order, and an empty table gives an empty list.
				for (cursor = db.rawQuery("select * from videolive_db", null); cursor.moveToNext();
						urls.add(cursor.getString(cursor.getColumnIndex("url"))));
				db.setTransactionSuccessful();
			}
			finally
			{
				// With no catch here, a query failure propagates to the caller after the
				// transaction is ended and the cursor and helper are closed.
				db.endTransaction();
				if (cursor != null)
				{
					cursor.close();
				}
				dbHelper.close();
			}
			return urls;
		}
	}
	
	static final class DatabaseHelper extends SQLiteOpenHelper 
	{

		public DatabaseHelper(Context context)
		{
			// onCreate builds the table only when the database file is first created, and
			// onUpgrade does nothing, so existing files keep their table unchanged.
			super(context, "videolive.db", null, 19);
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			String sql = "create table if not exists videolive_db ( url varchar) ";
			db.execSQL(sql);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
