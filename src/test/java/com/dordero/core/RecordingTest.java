/*
 * Runs a Cocos2d-x record activity under Robolectric and drives its renderer by hand on the test
 * thread, drawing frames one call at a time. It then checks recording, pausing, the time limits,
 * quality, metadata, thumbnails and the failures the game is told about. Each test starts from a
 * fresh activity and SDK, with one shared copy of the native recorder linked into the activity's
 * files folder and the package's video folder emptied. Results are read from the Events list, the
 * renderer's frame count, the video file read as text, and the SDK's saved config and metadata.
 */
package com.dordero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.dordero.core.utils.MD5Utils;
import com.dordero.core.utils.MetadataMap;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * An empty subclass gives Robolectric a concrete activity with all of the record activity's
	 * behaviour.
	 */
	public static class Game extends Cocos2dxRecordActivity {
	}

	private Game game;
	private Cocos2dxRenderer renderer;
	private final Events events = new Events();
	private String pkg;

	/**
	 * One copy of the recorder for the whole run, as one app process has: each test's files folder
	 * links to it, so the library is loaded once and its natives keep one state.
	 */
	private static Path library;

	@Before
	public void startGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Robolectric.buildActivity(Game.class).setup().get();
		pkg = game.getPackageName();
		// The field is static, so the first test makes the copy and every later test reuses it.
		// The file is removed when the JVM exits.
		if (library == null) {
			library = Files.createTempFile("luyou", ".so");
			library.toFile().deleteOnExit();
			Files.copy(Recorder.class.getResourceAsStream("/resource/luyou"), library, StandardCopyOption.REPLACE_EXISTING);
		}
		// This is the name initialize looks for. A file already there is kept, as
		// RecorderNotLoadedTest shows, so the link must exist before initialize runs.
		Files.createSymbolicLink(new File(game.getFilesDir(), "v1.0.15_luyou").toPath(), library);
		// the SD card outlives each test: no videos from an earlier one
		File[] videos = new File(RecordConfig.DEFAULT_PATH, pkg).listFiles();
		// listFiles gives null when the folder does not exist yet, which the loop allows for.
		for (int i = 0; videos != null && i < videos.length; i++) {
			videos[i].delete();
		}
		LYCore.initialize(game);
		LYCore.appKey("0123456789abcdef0123456789abcdef" + "game0001");
		LYCore.Recorder.registerListener(events);
		// The GL surface view is the second child of the content's first child.
		ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		renderer = ((Cocos2dxGLSurfaceView) frame.getChildAt(1)).getCocos2dxRenderer();
		// the GL thread: the surface size, then the surface created
		renderer.setScreenWidthAndHeight(640, 360);
		renderer.onSurfaceCreated(null, null);
	}

	@After
	public void stopGame() {
		// Stops through the Recorder instance, so a test that fails in mid-recording leaves
		// nothing running for the next test.
		Recorder.getInstance().stopRecording();
		LYCore.Recorder.unRegisterListener(events);
		LYCore.release(game);
	}

	private void draw(int frames) {
		for (int i = 0; i < frames; i++) {
			renderer.onDrawFrame(null);
		}
	}

	/**
	 * The recorder under test writes the video as text, so its fields can be searched.
	 */
	private String lastVideo() throws Exception {
		return new String(Files.readAllBytes(new File(LYCore.Recorder.getLastRecordingFile()).toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void recordsFramesWhilePausedAndResumed() throws Exception {
		// Before any start the recorder reports the unstarted status.
		assertEquals(Recorder.MEDIA_RECORD_STATUS_UNSTARTED, Recorder.getInstance().getRecordingStatus());
		draw(3);
		assertEquals(3, renderer.getDrawnFrames());

		LYCore.Recorder.startRecording();
		assertTrue(LYCore.Recorder.isRecording());
		// the screen is kept on while recording
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		draw(5);
		// while recording each frame is drawn again for the screen
		assertEquals(13, renderer.getDrawnFrames());
		LYCore.Recorder.pauseRecording();
		assertTrue(LYCore.Recorder.isPaused());
		draw(2);
		// While paused, each frame is drawn once, so 2 frames add only 2 to 13.
		assertEquals(15, renderer.getDrawnFrames());
		LYCore.Recorder.resumeRecording();
		// Stopping is refused before five seconds have passed (see the warning in the next test),
		// so the test waits for the fifth second before it stops.
		events.await("time 5", 9000);
		LYCore.Recorder.stopRecording();

		assertFalse(LYCore.Recorder.isRecording());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("started", events.events.get(0));
		assertEquals("stopped", events.events.get(events.events.size() - 1));
		File video = new File(LYCore.Recorder.getLastRecordingFile());
		assertEquals(new File(RecordConfig.DEFAULT_PATH, pkg).getCanonicalPath(), video.getParentFile().getCanonicalPath());
		// Twelve digits and .mp4, such as 260101000000.mp4.
		assertTrue(video.getName(), video.getName().matches("\\d{12}\\.mp4"));
		String recorded = lastVideo();
		// frames=5 counts only the 5 frames drawn while recording ran; the 2 drawn while paused
		// are not in the video.
		assertTrue(recorded, recorded.contains("size=640x360\nframes=5\n"));
		assertTrue(recorded, recorded.contains("packageKey=0123456789abcdef0123456789abcdefgame0001"));
		assertTrue(StatService.EVENTS.contains("youshixiu_record_num:record_num"));
	}

	@Test
	public void minimumAndMaximumRecordingTime() throws Exception {
		// A minimum of 4 and a maximum of 5 throw, and a maximum of 6 is kept; a minimum of 7,
		// above that maximum, then throws.
		assertThrows(RuntimeException.class, () -> LYCore.Recorder.setMinRecordingSeconds(4));
		assertThrows(RuntimeException.class, () -> LYCore.Recorder.setMaxRecordingSeconds(5));
		LYCore.Recorder.setMaxRecordingSeconds(6);
		assertThrows(RuntimeException.class, () -> LYCore.Recorder.setMinRecordingSeconds(7));

		LYCore.Recorder.startRecording();
		LYCore.Recorder.stopRecording();
		// A stop before the minimum only warns, with code 5 and message 5, and recording goes on.
		assertTrue(events.events.contains("warning 5 5"));
		assertTrue(LYCore.Recorder.isRecording());

		// The six-second maximum ends the recording by itself: warning 6 6, then stopped, and the
		// eighth second is never reached.
		events.await("stopped", 10000);
		assertTrue(events.events.contains("warning 6 6"));
		assertFalse(events.events.contains("time 8"));
		assertFalse(LYCore.Recorder.isRecording());
		// Puts the maximum back to 30 * 60 = 1800 seconds.
		LYCore.Recorder.setMaxRecordingSeconds(30 * 60);
	}

	@Test
	public void qualityAndMetadataGoWithTheVideo() throws Exception {
		LYCore.Recorder.setVideoQuality("bogus");
		// An unknown quality falls back to "sd".
		assertEquals("sd", RecordConfig.getConfig(pkg).getVideoQuality());
		LYCore.Recorder.setVideoQuality("uhd");
		assertEquals("uhd", RecordConfig.getConfig(pkg).getVideoQuality());

		// Metadata set before start and after stop is not saved with the video; only level and
		// score are.
		LYCore.Recorder.setMetadata("before", 1);
		LYCore.Recorder.startRecording();
		LYCore.Recorder.setMetadata("level", 3);
		Method byUnity = LYCore.Recorder.class.getDeclaredMethod("setMetadatasByUnity", String.class);
		byUnity.setAccessible(true);
		// The Unity form takes JSON, and its number 12 comes back as 12.0.
		byUnity.invoke(null, "{\"score\":12}");
		events.await("time 5", 9000);
		LYCore.Recorder.stopRecording();
		LYCore.Recorder.setMetadata("after", 2);

		assertTrue(lastVideo().contains("videoDefinition=uhd\n"));
		assertTrue(StatService.EVENTS.contains("youshixiu_UHD_record:UHD_record"));
		String md5 = MD5Utils.getFileMd5(LYCore.Recorder.getLastRecordingFile());
		// The saved metadata is keyed by the MD5 of the video file.
		List<Metadata> saved = MetadataMap.getMap(pkg).get(md5);
		assertEquals("[Metadata [key=level, value=3], Metadata [key=score, value=12.0]]", saved.toString());
		// the map in memory keeps them too, so the next video's save writes them again
		assertEquals(saved.toString(), RecordManager.getInstance().metadataMap.get(md5).toString());
		LYCore.Recorder.setVideoQuality("hd");
		assertEquals("hd", RecordConfig.getConfig(pkg).getVideoQuality());
	}

	@Test
	public void lastVideoAndItsThumbnails() throws Exception {
		File dir = new File(RecordConfig.DEFAULT_PATH, pkg);
		File older = new File(dir, "260101000000.mp4");
		File newer = new File(dir, "260101000100.mp4");
		Files.write(older.toPath(), new byte[] { 1 });
		Files.write(newer.toPath(), new byte[] { 2 });
		// Both files are dated in the future, so they are newer than any video an earlier test
		// left, and newer is later than older.
		older.setLastModified(System.currentTimeMillis() + 60000);
		newer.setLastModified(System.currentTimeMillis() + 120000);
		assertEquals(newer.getAbsolutePath(), LYCore.Recorder.getLastRecordingFile());

		// as the Android host would decode the video: a 9 s clip, the frame two-thirds in
		String path = newer.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
		// A frame at 6,000,000 µs, 6 s into a 9,000 ms clip, is two-thirds of the way in. The
		// 640-pixel frame gives a thumbnail 160 pixels wide.
		ShadowMediaMetadataRetriever.addFrame(path, 6000000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		Bitmap thumbnail = LYCore.Recorder.loadThumbnailFromFilePath(path);
		assertNotNull(thumbnail);
		assertEquals(160, thumbnail.getWidth());
		// A missing file gives null rather than an exception.
		assertNull(LYCore.Recorder.loadThumbnailFromFilePath(new File(dir, "missing.mp4").getPath()));

		Method fromUnity = LYCore.Recorder.class.getDeclaredMethod("loadThumbnailFromFilePathFromUnity", String.class);
		fromUnity.setAccessible(true);
		String jpeg = (String) fromUnity.invoke(null, path);
		// The Unity form writes a JPEG next to the video and returns its path, with .mp4 replaced
		// by .jpg.
		assertEquals(path.replace(".mp4", ".jpg"), jpeg);
		assertTrue(new File(jpeg).length() > 0);

		// another extension: the JPEG goes beside the video, not over it
		File other = new File(dir, "260101000200.MP4");
		Files.write(other.toPath(), new byte[] { 3 });
		ShadowMediaMetadataRetriever.addMetadata(other.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
		ShadowMediaMetadataRetriever.addFrame(other.getPath(), 6000000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		// Even an upper-case .MP4 gives a .jpg path, and the video still holds its single byte.
		assertEquals(new File(dir, "260101000200.jpg").getPath(), fromUnity.invoke(null, other.getPath()));
		assertEquals(1, other.length());
	}

	@Test
	public void failuresReachTheGame() throws Exception {
		// Without the package's .record.cfg, startRecording throws.
		new File(RecordConfig.DEFAULT_PATH + pkg + File.separator + ".record.cfg").delete();
		assertThrows(RuntimeException.class, () -> LYCore.Recorder.startRecording());

		// Calling appKey again lets recording start, this time with a 32-character key and no game
		// id.
		LYCore.appKey("0123456789abcdef0123456789abcdef");
		LYCore.Recorder.startRecording();
		events.await("time 5", 9000);
		// the folder the video goes to is gone: the recorder cannot write it
		for (File f : new File(RecordConfig.DEFAULT_PATH, pkg).listFiles()) {
			f.delete();
		}
		new File(RecordConfig.DEFAULT_PATH, pkg).delete();
		LYCore.Recorder.stopRecording();
		// The game is told "failed 1" and never receives "stopped".
		assertTrue(events.events.contains("failed 1"));
		assertFalse(events.events.contains("stopped"));
	}
}
