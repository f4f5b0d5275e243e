/*
 * Wraps one SQLite database holding share records, share settings and user rows, reached through a
 * nested helper. An instance must be opened before any insert, delete, update or query, and closed
 * afterwards. The file name lives in a static field that every constructor overwrites, and the
 * helper reads it when open runs. So the most recently constructed instance decides which file any
 * later open uses, including tabIsExist, which builds its own instance.
 */
package com.dordero.core.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordero.core.share.ShareConfig;

import java.io.File;

/**
 * @Class: DBUtils
 * @Description:local storage  DB
 */
public class DBUtils {

	static public final String DB = ShareConfig.DEFAULT_PATH + File.separator + ".DB2";

	static public final String OLD_DB = ShareConfig.DEFAULT_PATH + File.separator + ".DB";

	/**
	 * Shared by all instances and set by each constructor; DatabaseHelper reads it at open time.
	 */
	private static String DB_NAME;

	/**
	 * Version 2 schema: onCreate builds it directly, and onUpgrade brings a version 1 file up to
	 * the same tables and columns.
	 */
	private static final int DB_VERSION = 2;

	private DatabaseHelper mDatabaseHelper;

	private SQLiteDatabase mSQLiteDatabase;

	public DBUtils() {
		DB_NAME = DB;
	}

	/**
	 * 
	 * @param DB_NAME
	 */
	public DBUtils(String DB_NAME) {
		DBUtils.DB_NAME = DB_NAME;
	}
	
	/**
	 * open DB
	 */
	public void open() {
			mDatabaseHelper = new DatabaseHelper();
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * close DB
	 */
	public void close() {
			mSQLiteDatabase.close();
			mDatabaseHelper.close();
	}

	/**
	 * insert data
	 * @param tabName
	 * @param values
	 * @return
	 */
	public long insertData(String tabName, ContentValues values) {
			// Returns the new row id, or -1 when the insert fails, e.g. a duplicate md5 in
			// db_share_info_table or a duplicate package_name in share_config.
			return mSQLiteDatabase.insert(tabName, null, values);
	}

	/**
	 * @param tabName table name
	 * @param clumn condition clumn
	 * @param condition 
	 * @return
	 */
	public boolean deleteData(String tabName, String clumn, String... condition) {
			// clumn is a where clause whose ? placeholders are bound to condition in order. The
			// result is true only when at least one row was deleted.
			return mSQLiteDatabase.delete(tabName, clumn, condition) > 0;
	}

	/**
	 * updata data
	 * @param tabName
	 * @param values
	 * @param clumn condiotion clum
	 * @param condition
	 * @return
	 */
	public boolean updateData(String tabName, ContentValues values, String clumn, String... condition) {
			// Same where-clause binding as deleteData; true only when at least one row changed.
			return mSQLiteDatabase.update(tabName, values, clumn, condition) > 0;
	}

	/**
	 * get data
	 * 
	 * @param tabName
	 * @param column_key 需要查询的字段名称
	 * @param column_key_condition 查询条件的字段名称
	 * @param column_key_condition_value 查询的值
	 * @return
	 */
	public Cursor fetchData(String tabName, String[] column_key, String column_key_condition, String... column_key_condition_value) {
		// Returns null for an empty result set, after closing that cursor. Otherwise the cursor is
		// already on its first row, and the caller must close it.
		Cursor mCursor = mSQLiteDatabase.query(tabName, column_key, column_key_condition, column_key_condition_value, null, null, null);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
			} else {
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}

	/**
	 * check whether a table exists
	 * @param dbpath
	 * @param tabName
	 * @return
	 */
	public static boolean tabIsExist(String dbpath, String tabName) {

		// Constructing this instance sets the shared database name to dbpath for later opens as
		// well. The database is opened even when tabName is null, so it is closed on that early
		// return.
		DBUtils dbUtils = new DBUtils(dbpath);
		dbUtils.open();

		boolean result = false;
		if (tabName == null) {
			dbUtils.close();
			return false;
		}
		Cursor cursor = null;
		try {

			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
			// sqlite_master lists the schema objects; count is above 0 only when a table with the
			// trimmed name exists. Any error leaves the result false.
			cursor = dbUtils.mSQLiteDatabase.rawQuery(sql, new String[] { tabName.trim() });

			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
			LogUtils.e("tabIsExist method execute failed ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
          dbUtils.close();
		}
		return result;
	}

	/**
	 * @Class: DatabaseHelper
	 * @Description: temporary upload video and upload status
	 */
	private static class DatabaseHelper extends XSQLiteOpenHelper {

		public DatabaseHelper() {
			super(DB_NAME, null, DB_VERSION);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(SQLiteDatabase db) {
			// md5 and package_name are UNIQUE, so inserts repeating them fail.
			db.execSQL("CREATE TABLE db_share_info_table (_id INTEGER PRIMARY KEY,path_id VARCHAR(10),state INTEGER,md5 VARCHAR(32) UNIQUE,title VARCHAR(100),description VARCHAR(500),username VARCHAR(100),share_path VARCHAR(100),video_id VARCHAR(100),filename VARCHAR(100),video_path VARCHAR(200),packageName VARCHAR(100))");
			db.execSQL("CREATE TABLE share_config (_id INTEGER PRIMARY KEY,game_id VARCHAR(10),wifi_can_uplpad BOOLEAN,can_upload BOOLEAN,package_name VARCHAR(100) UNIQUE)");
			db.execSQL("CREATE TABLE db_user_table (_id INTEGER PRIMARY KEY,id INTEGER,username VARCHAR(50),userpwd VARCHAR(32),mail VARCHAR(100),nickname VARCHAR(100))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only a version 1 file is migrated, by adding the user table and the packageName
			// column that a version 2 onCreate already includes. Other old versions pass through
			// unchanged.
			switch (oldVersion) {
			case 1:
				LogUtils.i("db", "alter table");
				db.execSQL("CREATE TABLE db_user_table (_id INTEGER PRIMARY KEY,id INTEGER,username VARCHAR(50),userpwd VARCHAR(32),mail VARCHAR(100),nickname VARCHAR(100))");
				db.execSQL("ALTER TABLE db_share_info_table ADD COLUMN packageName VARCHAR(100) default NULL");
				break;
			default:
				break;
			}

		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			
			// Runs with the stored version before any create or upgrade step; only a stored
			// version of 1 is passed on to setNewVersion.
			int storedVersion = db.getVersion();
			if (storedVersion == 1) {
				setNewVersion(storedVersion);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
