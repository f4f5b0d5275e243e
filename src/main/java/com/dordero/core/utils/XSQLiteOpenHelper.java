/*
 * Opens an SQLite file at an absolute path and creates, upgrades or downgrades it to the version
 * given to the constructor. Callbacks run inside one transaction that also sets the new version.
 * The open database is cached until close.
 */
package com.dordero.core.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * SQLite帮助类，数据库文件使用绝对路径(如SD卡)，不依赖Context
 */
public abstract class XSQLiteOpenHelper {

	private final String mPath;
	private final CursorFactory mFactory;
	private final int mNewVersion;
	/** onConfigure中指定的待升级版本，-1表示以文件中的版本为准 */
	private int mStoredVersion = -1;
	private SQLiteDatabase mDatabase;

	public XSQLiteOpenHelper(String path, CursorFactory factory, int version) {
		mPath = path;
		mFactory = factory;
		mNewVersion = version;
	}

	/**
	 * 打开(必要时创建)数据库：新文件执行onCreate，旧版本执行onUpgrade，完成后版本为构造时的版本
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		// A database that is still open is returned without running the version check again.
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		// A bare file name has no parent, so no directory is made for it.
		File parent = new File(mPath).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
		onConfigure(db);
		// A version given by setNewVersion during onConfigure takes the place of the one stored in
		// the file.
		int version = mStoredVersion >= 0 ? mStoredVersion : db.getVersion();
		if (version != mNewVersion) {
			db.beginTransaction();
			try {
				// Version 0 means a new file, so onCreate runs rather than onUpgrade.
				if (version == 0) {
					onCreate(db);
				} else if (version > mNewVersion) {
					// The default onDowngrade does nothing, so the version is lowered without any
					// change to the tables.
					onDowngrade(db, version, mNewVersion);
				} else {
					onUpgrade(db, version, mNewVersion);
				}
				// The version is set inside the same transaction, so a callback that throws rolls
				// back its changes and the old version together.
				db.setVersion(mNewVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	/**
	 * 指定数据库文件当前的版本，getWritableDatabase从该版本升级到构造时的版本
	 */
	protected void setNewVersion(int version) {
		// getWritableDatabase reads this right after onConfigure. For example, a file at version
		// 1, a helper built for 3 and setNewVersion(2) called in onConfigure give onUpgrade(db, 2,
		// 3).
		mStoredVersion = version;
	}

	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
		// Cleared even when already closed, so the next getWritableDatabase opens the file again.
		mDatabase = null;
	}

	public void onConfigure(SQLiteDatabase db) {
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
