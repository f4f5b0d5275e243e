/*
 * Holds per-package upload settings: a game id, whether uploading is allowed off Wi-Fi, and an
 * upload flag. They are stored as one row per package in the share_config SQLite table, keyed by a
 * unique package_name column. getConfig reads that row or falls back to defaults, saveConfig
 * updates the row if present or inserts it, and isCanUpload turns the off-Wi-Fi flag into a live
 * network check.
 */
package com.dordero.core.share;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.dordero.core.LYCore;
import com.dordero.core.utils.AndroidUtils;
import com.dordero.core.utils.DBUtils;
import com.dordero.core.utils.LogUtils;

/**
 * 分享配置data
 * 
 */
public class ShareConfig {

	private static final String TAG = ShareConfig.class.getSimpleName();

	/**
	 * Resolved once, at class load, from the external storage root.
	 */
	public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/youshixiu/";

	private String gameId;

	/** 默认只支持wifi环境下传输 */
	private boolean isNotWifiCanUpload;

	/** 默认可以上传 */
	private boolean isCanUpload = true;

	private static final String TAB_NAME = "share_config";
	private static final String KEY_ID = "_id";
	private static final String KEY_GAME_ID = "game_id";
	private static final String KEY_IS_NOT_WIFI_CAN_UPLOAD = "wifi_can_uplpad";
	private static final String KEY_IS_CAN_UPLOAD = "can_upload";
	private static final String KEY_PACKAGE_NAME = "package_name";

	/**
	 * Columns read back by getConfig and hasDBConfig; _id and package_name are not in this
	 * projection.
	 */
	private static final String[] KEYS = { KEY_GAME_ID, KEY_IS_NOT_WIFI_CAN_UPLOAD, KEY_IS_CAN_UPLOAD };
	/**
	 * Because package_name is UNIQUE, each package can own at most one row.
	 */
	public static final String SHARE_CONFIG_TAB_CREAT = "CREATE TABLE " + TAB_NAME +
			" (" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_GAME_ID + " VARCHAR(10)," + KEY_IS_NOT_WIFI_CAN_UPLOAD + " BOOLEAN," + KEY_IS_CAN_UPLOAD + " BOOLEAN," +
			KEY_PACKAGE_NAME + " VARCHAR(100) UNIQUE)";

	@Override
	public String toString() {
		return "ShareConfig [gameId=" + gameId + ", isNotWifiCanUpload=" + isNotWifiCanUpload + ", isCanUpload=" + isCanUpload + "]";
	}

	public boolean isCanUpload() {
		final Context context = LYCore.context;
		// With a context, the answer comes from the current network and the off-Wi-Fi flag, and
		// the stored isCanUpload field is ignored. That field is returned only when LYCore.context
		// is null.
		if (context != null) {
			// 按当前网络状态判断是否可以上传
			boolean isCanUpload = AndroidUtils.checkNetWork(context, isNotWifiCanUpload);
			LogUtils.i(TAG, "[isCanUpload] = " + isCanUpload + ",[isNotWifiCanUpload] = " + isNotWifiCanUpload);
			return isCanUpload;
		}
		LogUtils.w(TAG, "[isCanUpload]LYCore.context is null.");
		return isCanUpload;
	}

	public ShareConfig setCanUpload(boolean isCanUpload) {
		LogUtils.i(TAG, "refresh network status = " + isCanUpload);
		this.isCanUpload = isCanUpload;
		return this;
	}

	public String getGameId() {
		return gameId;
	}

	public ShareConfig setGameId(String gameId) {
		this.gameId = gameId;
		return this;
	}

	public boolean isNotWifiCanUpload() {
		return isNotWifiCanUpload;
	}

	public ShareConfig setNotWifiCanUpload(boolean isNotWifiCanUpload) {
		this.isNotWifiCanUpload = isNotWifiCanUpload;
		return this;
	}

	public static ShareConfig getConfig(String packageName) {
		DBUtils utils = new DBUtils();
		utils.open();
		// Filters by package name. The booleans come back as integers where 1 means true, so a
		// stored 0 in can_upload yields setCanUpload(false).
		Cursor cs = utils.fetchData(TAB_NAME, KEYS, KEY_PACKAGE_NAME + " = ? ", packageName);
		if (cs != null) {
			ShareConfig config = new ShareConfig();
			config.setNotWifiCanUpload(cs.getInt(cs.getColumnIndex(KEY_IS_NOT_WIFI_CAN_UPLOAD)) == 1)
					.setCanUpload(cs.getInt(cs.getColumnIndex(KEY_IS_CAN_UPLOAD)) == 1);
			String db_gameId = cs.getString(cs.getColumnIndex(KEY_GAME_ID));
			config.setGameId(db_gameId);
			cs.close();
			utils.close();
			return config;
		} else {
			// With no cursor, the database is closed and defaults are returned rather than null.
			utils.close();
			return getDefaultConfig();
		}
	}

	/**
	 * Defaults are: upload off Wi-Fi not allowed, isCanUpload true from its field initializer, and
	 * gameId null.
	 */
	private static ShareConfig getDefaultConfig() {
		ShareConfig config = new ShareConfig();
		config.setNotWifiCanUpload(false);
		LogUtils.i(TAG, "getConfig file not exists default config = " + config.toString());
		return config;
	}

	public void saveConfig(String packageName) {
		DBUtils utils = new DBUtils();
		utils.open();
		ContentValues values = new ContentValues();
		values.put(KEY_GAME_ID, gameId);
		values.put(KEY_IS_CAN_UPLOAD, isCanUpload);
		values.put(KEY_IS_NOT_WIFI_CAN_UPLOAD, isNotWifiCanUpload);
		// The update matches on package_name, so that column is added to the values only for an
		// insert.
		if (hasDBConfig(packageName, utils)) {
			utils.updateData(TAB_NAME, values, KEY_PACKAGE_NAME + " = ? ", packageName);
		} else {
			values.put(KEY_PACKAGE_NAME, packageName);
			utils.insertData(TAB_NAME, values);
		}
		utils.close();
	}

	/**
	 * Reuses the caller's open DBUtils and does not close it; only its own cursor is closed, in
	 * the finally block. A query exception counts as no row, which sends saveConfig down the
	 * insert path.
	 */
	private boolean hasDBConfig(String packageName, DBUtils utils) {
		Cursor cs = null;
		try {
			cs = utils.fetchData(TAB_NAME, KEYS, KEY_PACKAGE_NAME + " = ? ", packageName);
			if (cs != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "hasDBConfig exception " + e.getMessage());
			return false;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
	}
}
