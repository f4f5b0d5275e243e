package com.dordero.core.unity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dordero.core.Recorder;
import com.dordero.example.Host;
import com.dordero.example.unity.UnityBridge;
import com.dordero.stubs.videohost.VideoHostServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs with Unity's stand-in on the class path and no Cocos2d-x engine. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

	private static final String CORE = "com.dordero.core.LYCore";
	/**
	 * The $ form is Java's binary name for the nested Recorder class of LYCore.
	 */
	private static final String RECORDER = "com.dordero.core.LYCore$Recorder";

	@Test
	public void eventsReachLuYouPrefabByName() throws Exception {
		Host.mountSdcard();
		Host.network(true, false);
		VideoHostServer host = Host.videoHost();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush is on so each printed line reaches the buffer at once, where the polling loops
		// below can see it.
		System.setOut(new PrintStream(printed, true));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			UnityBridge.callStatic(CORE, "initialize", activity);
			UnityBridge.callStatic(CORE, "appKey", "0123456789abcdef0123456789abcdef" + "unity001");
			UnityBridge.callStatic(CORE, "setUnityRecordingDelegate", true);
			Recorder.getInstance().initRecording(1920, 1080);

			UnityBridge.callStatic(RECORDER, "startRecording");
			UnityBridge.callStatic(RECORDER, "stopRecording");
			File video = new File(activity.getFilesDir(), "unity.mp4");
			Files.write(video.toPath(), "a Unity recording".getBytes());
			UnityBridge.callStatic("com.dordero.core.LYCore$Sharer", "publishVideo", "unity-1", video.getPath(), "", "");
			// Polls at most 100 times at 50 ms, about 5 seconds, because these messages may be
			// printed only after the calls have returned.
			for (int i = 0; i < 100 && !printed.toString().contains("onRecordingTime"); i++) {
				Thread.sleep(50);
			}
			for (int i = 0; i < 100 && !printed.toString().contains("onUploadCompleted"); i++) {
				Thread.sleep(50);
			}
		} finally {
			// Restoring in finally keeps a failed step from leaving later tests printing into the
			// buffer.
			System.setOut(out);
		}
		String messages = printed.toString();
		// An empty message still prints as "onRecordingStarted " followed by println's newline,
		// hence the trailing space and \n.
		assertTrue(messages, messages.contains("UnitySendMessage LuYouPrefab.onRecordingStarted \n"));
		assertTrue(messages, messages.contains(
				"UnitySendMessage LuYouPrefab.onRecordingWarning {\"errCode\":5,\"errMsg\":\"5\",\"seconds\":0,\"progress\":0.0}"));
		assertTrue(messages, messages.contains(
				"UnitySendMessage LuYouPrefab.onRecordingTime {\"errCode\":0,\"seconds\":1,\"progress\":0.0}"));
		assertTrue(messages, messages.contains("UnitySendMessage LuYouPrefab.onUploadPrepared {\"videoId\":\"unity-1\",\"errCode\":0,\"shareUrl\":\""
				+ host.url() + "/v/"));
		assertTrue(messages, messages.contains("UnitySendMessage LuYouPrefab.onUploadCompleted {\"videoId\":\"unity-1\""));
	}
}
