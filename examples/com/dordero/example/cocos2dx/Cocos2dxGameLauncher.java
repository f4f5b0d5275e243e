/*
 * Sets up a simulated device, builds the game activity, and starts a thread that acts as the GL
 * thread, drawing a frame through the Cocos2d-x renderer about every 33 ms. Meanwhile the test
 * thread drives the public LYCore.Recorder calls, with sleeps between them for game time. It then
 * ends the GL thread and publishes the last recording through LYCore.Sharer, polling until the
 * upload finishes. The glRunning flag is the only state the two threads share.
 */
package com.dordero.example.cocos2dx;

import android.view.ViewGroup;

import com.dordero.core.LYCore;
import com.dordero.core.share.ShareType;
import com.dordero.example.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example game under Robolectric, doing the engine's part and no more: the SD card
 * mounted, Wi-Fi, the activity built, then what the GL thread would do (surface size, surface
 * created, a frame every 33 ms), and the microphone giving 8 kHz audio. The game records about six
 * seconds, then shares the video with the video host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxGameLauncher {

	/**
	 * Written by the test thread and read by the GL thread's loop; volatile so the loop sees the
	 * change to false and ends.
	 */
	private volatile boolean glRunning = true;

	@Test
	public void play() throws Exception {
		Host.mountSdcard();
		Host.network(true, false);
		Host.microphone();
		Host.videoHost();
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) content.getChildAt(0);
		// Depends on the layout Cocos2dxRecordActivity builds: the content's first child is a
		// frame whose second child is the GL surface view.
		final Cocos2dxRenderer renderer = ((Cocos2dxGLSurfaceView) frame.getChildAt(1)).getCocos2dxRenderer();
		Thread glThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The screen size is set before the surface is created and changed, in the order a
				// GL thread delivers them.
				renderer.setScreenWidthAndHeight(1280, 720);
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 1280, 720);
				while (glRunning) {
					renderer.onDrawFrame(null);
					Host.sleep(33);
				}
			}
		}, "GLThread");
		glThread.start();
		// Gives the renderer half a second of frames before the recorder is touched.
		Host.sleep(500);

		System.out.println("game: isSupported = " + LYCore.Recorder.isSupported()
				+ ", isHDSupported = " + LYCore.Recorder.isHDSupported());
		LYCore.Recorder.setVideoQuality("hd");
		LYCore.Recorder.startRecording();
		LYCore.Recorder.setMetadata("level", "desert-3");
		HashMap<String, Object> score = new HashMap<String, Object>();
		score.put("score", 1200);
		score.put("kills", 7);
		LYCore.Recorder.setMetadata(score);
		Host.sleep(2300);
		LYCore.Recorder.pauseRecording();
		System.out.println("game: paused = " + LYCore.Recorder.isPaused());
		Host.sleep(1000);
		LYCore.Recorder.resumeRecording();
		// 2.3 s before the pause and 3.9 s after it give about 6.2 s of recording, with the 1 s
		// pause between them.
		Host.sleep(3900);
		LYCore.Recorder.stopRecording();
		Host.sleep(500);
		// The GL thread is stopped only after the recorder has stopped and had 500 ms to finish,
		// and join waits for its last frame.
		glRunning = false;
		glThread.join();

		String video = LYCore.Recorder.getLastRecordingFile();
		System.out.println("game: last recording " + video);
		System.out.println("game: frames drawn on screen " + renderer.getDrawnFrames());
		System.out.println(new String(Files.readAllBytes(Paths.get(video)), StandardCharsets.UTF_8));

		// For example, a file named 260101000000.mp4 gives the id video-260101000000.mp4.
		String videoId = "video-" + new File(video).getName();
		LYCore.Sharer.publishVideo(videoId, video, "Desert run", "level desert-3, 1200 points");
		// Polls at most 300 times with 100 ms between polls, about 30 s in all, and ends early
		// once the status reaches the FINISH value.
		for (int i = 0; i < 300 && LYCore.Sharer.getVideoStatus(videoId) < ShareType.FINISH.value(); i++) {
			Host.sleep(100);
		}
		System.out.println("game: video status " + LYCore.Sharer.getVideoStatus(videoId));
		LYCore.release(game);
	}
}
