/*
 * Tests the SQLite store at DBUtils.DB: ShareConfig kept per package name, DBShareMap records
 * keyed by video id, and the upgrade of a version 1 database triggered by saving a user. Before
 * each test, external storage is marked mounted and the database file is deleted, so every test
 * starts with nothing stored.
 */
package com.dordero.core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.dordero.core.utils.DBUtils;
import com.dordero.core.utils.ShareDB;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void freshStore() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting the file before each test keeps rows from one test out of the next.
		new File(DBUtils.DB).delete();
	}

	@Test
	public void shareConfigIsKeptPerPackage() {
		// A package with no saved config still gets a config object, with a null game id.
		assertNull(ShareConfig.getConfig("com.game.a").getGameId());
		new ShareConfig().setGameId("g1").setNotWifiCanUpload(true).setCanUpload(false).saveConfig("com.game.a");
		// The second save starts from the stored config, so it changes the game id and keeps
		// notWifiCanUpload true.
		ShareConfig.getConfig("com.game.a").setGameId("g2").saveConfig("com.game.a");

		ShareConfig read = ShareConfig.getConfig("com.game.a");
		assertEquals("g2", read.getGameId());
		assertTrue(read.isNotWifiCanUpload());
		assertNull(ShareConfig.getConfig("com.game.b").getGameId());
	}

	@Test
	public void shareRecordIsInsertedThenUpdatedByVideoId() {
		DBShareMap map = new DBShareMap("com.game.a");
		ShareFileInfo info = new ShareFileInfo();
		info.setMD5("0123456789abcdef0123456789abcdef");
		info.setVideoPath("/sdcard/v.mp4");
		info.setStatus(ShareType.PREING.value());
		// The first call inserts; the call below with the same video id updates that row, keeping
		// its id.
		map.insertOrUpdate("video-1", info);

		ShareFileInfo stored = map.get("video-1");
		stored.setStatus(ShareType.PROGRESS.value());
		stored.setSharePath("http://share/1");
		map.insertOrUpdate("video-1", stored);

		ShareFileInfo read = map.get("video-1");
		assertEquals(ShareType.PROGRESS.value(), read.getStatus());
		assertEquals("http://share/1", read.getSharePath());
		assertEquals(stored.getId(), read.getId());
		// A PROGRESS record counts as undone; once it is FINISH, the undone list is empty.
		List<ShareFileInfo> undone = map.getUndoneList();
		assertEquals(1, undone.size());

		read.setStatus(ShareType.FINISH.value());
		map.insertOrUpdate("video-1", read);
		assertTrue(map.getUndoneList().isEmpty());
		// An unknown video id gives null.
		assertNull(map.get("video-2"));
	}

	@Test
	public void versionOneFileIsUpgradedForTheUser() {
		new File(DBUtils.DB).getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DBUtils.DB, null);
		// The version 1 schema has no user table.
		old.execSQL("CREATE TABLE db_share_info_table (_id INTEGER PRIMARY KEY,path_id VARCHAR(10),state INTEGER,md5 VARCHAR(32) UNIQUE,title VARCHAR(100),description VARCHAR(500),username VARCHAR(100),share_path VARCHAR(100),video_id VARCHAR(100),filename VARCHAR(100),video_path VARCHAR(200))");
		old.execSQL("CREATE TABLE share_config (_id INTEGER PRIMARY KEY,game_id VARCHAR(10),wifi_can_uplpad BOOLEAN,can_upload BOOLEAN,package_name VARCHAR(100) UNIQUE)");
		old.setVersion(1);
		old.close();

		User user = new User();
		user.setId(42);
		user.setUsername("42");
		user.setUserpwd("e10adc3949ba59abbe56e057f20f883e");
		// Saving the user on top of the version 1 file upgrades it: the user table is created and
		// the version becomes 2.
		user.saveUser();

		User read = User.getUser();
		assertEquals(42, read.getId());
		// A user whose username is just its id, "42", reads back as anonymous.
		assertTrue(read.isAnonymous());
		assertTrue(DBUtils.tabIsExist(DBUtils.DB, "db_user_table"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBUtils.DB, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, db.getVersion());
		db.close();
		ShareFileInfo info = new ShareFileInfo();
		info.setVideoId("video-1");
		// After the upgrade, the share table still accepts inserts, returning a non-negative
		// result.
		assertTrue(new ShareDB("com.game.a").insert(info) >= 0);
	}
}
