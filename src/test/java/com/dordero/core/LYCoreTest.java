/*
 * Checks what LYCore.initialize, appKey, release and the support checks leave behind in a
 * Robolectric application: the copied files, the log, the config, the statistics events and the
 * network receiver. Each test mounts the SD card first and releases the SDK at the end.
 */
package com.dordero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.baidu.mobstat.StatService;
import com.dordero.core.share.ShareConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LYCoreTest {

	private Application app;

	@Before
	public void mountSdcard() {
		// The SDK writes its log and config to the SD card, so the card is mounted before each
		// test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void initializeSetsUpAndReleaseUndoes() throws Exception {
		LYCore.initialize(app);

		// initialize copies the recorder library and the white list into the app's files folder.
		assertTrue(new File(app.getFilesDir(), "v1.0.15_luyou").length() > 0);
		assertTrue(new File(app.getFilesDir(), "v1.0.15_white_list").exists());
		assertTrue(Recorder.isLoadSystemLib);
		assertEquals(LYCore.GameType.COCOS2DX, LYCore.gameType);
		File packageDir = new File(RecordConfig.DEFAULT_PATH, app.getPackageName());
		// The log lands in the package's folder under the default path, in a file named .log.
		String log = new String(Files.readAllBytes(new File(packageDir, ".log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("LyCore initialized"));
		// the recorder found the copied white list, and no player had signed in yet
		assertEquals(0, RecordConfig.getConfig(app.getPackageName()).isSupport());
		// Statistics events are recorded as "id:label".
		assertTrue(StatService.EVENTS.contains("youshixiu_anonymous_register:anonymous_register"));
		assertTrue(hasNetworkReceiver());

		// release unregisters the receiver for connectivity changes, and a second initialize
		// registers it again.
		LYCore.release(app);
		assertFalse(hasNetworkReceiver());
		LYCore.initialize(app);
		assertTrue(hasNetworkReceiver());
		LYCore.release(app);
		// a second release finds no receiver to unregister, and still ends
		LYCore.release(app);
	}

	private boolean hasNetworkReceiver() {
		return !shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
	}

	@Test
	public void appKeySavesAppIdAndGameIdFromCharacter32() {
		LYCore.initialize(app);
		String pkg = app.getPackageName();
		// A null key throws rather than being stored.
		assertThrows(RuntimeException.class, () -> LYCore.appKey(null));

		String appId = "0123456789abcdef0123456789abcdef";
		// A key of exactly 32 characters is stored as the app id, and no game id is set.
		LYCore.appKey(appId);
		assertEquals(appId, RecordConfig.getConfig(pkg).getAppId());
		assertEquals(pkg, RecordConfig.getConfig(pkg).getPackageName());
		assertNull(ShareConfig.getConfig(pkg).getGameId());

		// With 40 characters the whole key is kept as the app id, and characters 32 to 39,
		// "game0001", become the game id.
		LYCore.appKey(appId + "game0001");
		assertEquals(appId + "game0001", RecordConfig.getConfig(pkg).getAppId());
		assertEquals("game0001", ShareConfig.getConfig(pkg).getGameId());
		LYCore.release(app);
	}

	@Test
	public void supportChecksGoSdcardFirst() {
		LYCore.initialize(app);
		assertTrue(LYCore.Recorder.isHDSupported());
		// neither build machine (x86-64, ARMv8) is an ARMv7 CPU with NEON
		assertEquals(-5, LYCore.Recorder.isSupported());
		// With the card unmounted the answer changes from -5 to -4, although the CPU still fails
		// its check, so the SD card is checked before the CPU.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(-4, LYCore.Recorder.isSupported());
		LYCore.release(app);
	}
}
