/*
 * Checks how sharing reports failures and how the rule on uploading over mobile data is applied
 * and stored, running on Robolectric. A single test walks through four stages in order: a stored
 * unfinished record whose video is gone, publishing while sign-in cannot reach any host, mobile
 * data with uploads refused and then allowed, and a Wi-Fi-only device. Static state carries from
 * stage to stage: Constants.HOST, the simulated network and the share database are changed in
 * place, so the stages cannot be reordered. The helper reads the can_upload column straight from
 * the database to prove what was persisted, not just what is held in memory.
 */
package com.dordero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.baidu.mobstat.StatService;
import com.dordero.core.share.DBShareMap;
import com.dordero.core.share.ShareConfig;
import com.dordero.core.share.ShareFileInfo;
import com.dordero.core.share.ShareType;
import com.dordero.core.utils.DBUtils;
import com.dordero.example.Host;
import com.dordero.stubs.videohost.VideoHostServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingFailuresTest {

	@Test
	public void failuresAndTheNetworkPolicy() throws Exception {
		Host.mountSdcard();
		VideoHostServer host = Host.videoHost();
		Host.network(true, false);
		// nothing listens here: the player cannot sign in
		Constants.HOST = "http://localhost:1";
		Application app = RuntimeEnvironment.getApplication();
		// an unfinished upload whose video is gone
		ShareFileInfo gone = new ShareFileInfo();
		gone.setVideoPath(RecordConfig.DEFAULT_PATH + "gone.mp4");
		gone.setMD5("0123456789abcdef0123456789abcdef");
		gone.setStatus(ShareType.PROGRESS.value());
		// The record is stored before initialize, so initialize finds it as unfinished; its video
		// is missing, so it must come out as ERROR together with the "videoFile is null" stat
		// event.
		new DBShareMap(app.getPackageName()).insertOrUpdate("video-gone", gone);
		LYCore.initialize(app);
		assertEquals(ShareType.ERROR.value(), LYCore.Sharer.getVideoStatus("video-gone"));
		assertTrue(StatService.EVENTS.contains("youshixiu_upload_failed: videoFile is null "));
		// The key's tail, game0001, is what SharingTest later sees as the Category in the uploaded
		// summary.
		LYCore.appKey("0123456789abcdef0123456789abcdef" + "game0001");
		Events events = new Events();
		LYCore.Sharer.registerListener(events);
		File video = new File(RecordConfig.DEFAULT_PATH + app.getPackageName(), "failing.mp4");
		// 40000 zero bytes give a real, non-empty file, so the publish below can only fail at
		// sign-in.
		Files.write(video.toPath(), new byte[40000]);

		// A path that does not exist is refused with -5 before publishVideo returns, so no await
		// is needed.
		LYCore.Sharer.publishVideo("video-x", video.getPath() + ".missing", "", "");
		assertTrue(events.events.contains("failed video-x -5"));

		// The sign-in failure arrives from the background as -6, hence the await with a 20 s
		// limit.
		LYCore.Sharer.publishVideo("video-f", video.getPath(), "", "");
		events.await("failed video-f -6", 20000);
		assertEquals(ShareType.ERROR.value(), LYCore.Sharer.getVideoStatus("video-f"));
		assertTrue(StatService.EVENTS.contains("youshixiu_upload_failed:login fail"));

		// mobile data only, and the game does not allow it
		Constants.HOST = host.url();
		// The first flag is Wi-Fi and the second mobile data, as the stage comments show.
		Host.network(false, true);
		LYCore.Sharer.setNotWifiAllowShare(false);
		// The connectivity broadcast makes the core re-evaluate the network and store can_upload;
		// idling the main looper delivers it before the database is read.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, savedCanUpload(app.getPackageName()));
		// With uploads refused on mobile data, the failure -7 is reported without waiting.
		LYCore.Sharer.publishVideo("video-f", video.getPath(), "", "");
		assertTrue(events.events.contains("failed video-f -7"));

		// Allowing non-Wi-Fi sharing writes can_upload = 1 at once, with no broadcast.
		LYCore.Sharer.setNotWifiAllowShare(true);
		assertEquals(1, savedCanUpload(app.getPackageName()));
		LYCore.Sharer.publishVideo("video-f", video.getPath(), "", "");
		events.await("completed video-f", 30000);
		assertEquals(ShareType.FINISH.value(), LYCore.Sharer.getVideoStatus("video-f"));

		// a device with Wi-Fi and no mobile data at all
		Host.network(true, false);
		// With no mobile network info at all, the broadcast below must still restore can_upload
		// from the false forced just before it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ShareConfig.getConfig(app.getPackageName()).setCanUpload(false).saveConfig(app.getPackageName());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, savedCanUpload(app.getPackageName()));
		// This class has no @After, so the core is released here.
		LYCore.release(app);
	}

	/**
	 * Returns the stored can_upload (0 or 1) for the package's share_config row, opening and
	 * closing the database on each call.
	 */
	private int savedCanUpload(String packageName) {
		DBUtils db = new DBUtils();
		db.open();
		Cursor cursor = db.fetchData("share_config", new String[] { "can_upload" }, "package_name = ? ", packageName);
		int canUpload = cursor.getInt(0);
		cursor.close();
		db.close();
		return canUpload;
	}
}
