package com.dordero.example.cocos2dx;

import android.os.Environment;
import android.view.ViewGroup;

import com.dordero.core.LYCore;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the example game under Robolectric, doing the engine's part and no more: the SD card
 * mounted, the activity built, then what the GL thread would do (surface size, surface created,
 * a frame every 33 ms), and the microphone giving 8 kHz audio. The game records about six seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxGameLauncher {

	private volatile boolean glRunning = true;

	@Test
	public void play() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				sleep(sizeInBytes * 1000L / 16000);
				return sizeInBytes;
			}
		});
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) content.getChildAt(0);
		final Cocos2dxRenderer renderer = ((Cocos2dxGLSurfaceView) frame.getChildAt(1)).getCocos2dxRenderer();
		Thread glThread = new Thread(new Runnable() {
			@Override
			public void run() {
				renderer.setScreenWidthAndHeight(1280, 720);
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 1280, 720);
				while (glRunning) {
					renderer.onDrawFrame(null);
					sleep(33);
				}
			}
		}, "GLThread");
		glThread.start();
		sleep(500);

		System.out.println("game: isSupported = " + LYCore.Recorder.isSupported()
				+ ", isHDSupported = " + LYCore.Recorder.isHDSupported());
		LYCore.Recorder.setVideoQuality("hd");
		LYCore.Recorder.startRecording();
		LYCore.Recorder.setMetadata("level", "desert-3");
		HashMap<String, Object> score = new HashMap<String, Object>();
		score.put("score", 1200);
		score.put("kills", 7);
		LYCore.Recorder.setMetadata(score);
		sleep(2300);
		LYCore.Recorder.pauseRecording();
		System.out.println("game: paused = " + LYCore.Recorder.isPaused());
		sleep(1000);
		LYCore.Recorder.resumeRecording();
		sleep(3900);
		LYCore.Recorder.stopRecording();
		sleep(500);
		glRunning = false;
		glThread.join();

		String video = LYCore.Recorder.getLastRecordingFile();
		System.out.println("game: last recording " + video);
		System.out.println("game: frames drawn on screen " + renderer.getDrawnFrames());
		System.out.println(new String(Files.readAllBytes(Paths.get(video)), StandardCharsets.UTF_8));
		LYCore.release(game);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
