/*
 * Puts a file that is not a library where initialize keeps its copy of the recorder, then checks
 * that the recorder stays unloaded and that startRecording fails with code 7 through the listener.
 */
package com.dordero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecorderNotLoadedTest {

	@Test
	public void aRecorderThatCannotLoadAnswersCodeSeven() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// a damaged copy of the recorder is already in place
		Files.write(new File(app.getFilesDir(), "v1.0.15_luyou").toPath(), "not a library".getBytes());
		// The damaged file is already there, so initialize keeps it, and the recorder fails to
		// load.
		LYCore.initialize(app);
		LYCore.appKey("0123456789abcdef0123456789abcdefgame0001");
		Events events = new Events();
		LYCore.Recorder.registerListener(events);

		assertFalse(Recorder.isLoadSystemLib);
		LYCore.Recorder.startRecording();
		// The one event is "failed 7", with no "started" before it.
		assertEquals(Arrays.asList("failed 7"), events.events);
		assertFalse(LYCore.Recorder.isRecording());
		LYCore.release(app);
	}
}
