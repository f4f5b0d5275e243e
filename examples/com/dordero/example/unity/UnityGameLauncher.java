package com.dordero.example.unity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.dordero.core.Recorder;
import com.dordero.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start of a Unity game under Robolectric: the Unity host's part and no more. Its scripts reach
 * the SDK through the Java bridge, its render thread initialises the recorder and wraps each frame,
 * and every event comes back as a UnitySendMessage to the GameObject LuYouPrefab, printed by the
 * Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameLauncher {

	private static final String CORE = "com.dordero.core.LYCore";
	private static final String RECORDER = "com.dordero.core.LYCore$Recorder";
	private static final String SHARER = "com.dordero.core.LYCore$Sharer";

	private volatile boolean rendering = true;

	@Test
	public void play() throws Exception {
		Host.mountSdcard();
		Host.network(true, false);
		Host.microphone();
		Host.videoHost();
		Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();

		UnityBridge.callStatic(CORE, "initialize", unityActivity);
		UnityBridge.callStatic(CORE, "appKey", "0123456789abcdef0123456789abcdef" + "unity001");
		UnityBridge.callStatic(CORE, "setUnityRecordingDelegate", true);

		Thread renderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Recorder recorder = Recorder.getInstance();
				recorder.initRecording(1920, 1080);
				while (rendering) {
					recorder.beginDrawData();
					recorder.endDrawData();
					Host.sleep(33);
				}
			}
		}, "UnityRenderThread");
		renderThread.start();
		Host.sleep(300);

		UnityBridge.callStatic(RECORDER, "startRecording");
		UnityBridge.callStatic(RECORDER, "setMetadatasByUnity", "{\"level\":\"castle\",\"score\":3400}");
		UnityBridge.callStatic(RECORDER, "stopRecording");
		Host.sleep(5600);
		UnityBridge.callStatic(RECORDER, "stopRecording");
		Host.sleep(300);
		rendering = false;
		renderThread.join();

		String video = (String) UnityBridge.callStatic(RECORDER, "getLastRecordingFile");
		// as the Android host decodes the video: a 6 s clip and its frame at 4 s
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		ShadowMediaMetadataRetriever.addFrame(video, 4000000, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
		System.out.println("unity: thumbnail " + UnityBridge.callStatic(RECORDER, "loadThumbnailFromFilePathFromUnity", video));

		UnityBridge.callStatic(SHARER, "publishVideo", "unity-video-1", video, "Castle", "3400 points");
		for (int i = 0; i < 300 && (Integer) UnityBridge.callStatic(SHARER, "getVideoStatus", "unity-video-1") < 5; i++) {
			Host.sleep(100);
		}
		System.out.println("unity: video status " + UnityBridge.callStatic(SHARER, "getVideoStatus", "unity-video-1"));
		UnityBridge.callStatic(CORE, "release", unityActivity);
	}
}
