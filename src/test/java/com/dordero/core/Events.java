/*
 * Turns each recorder and sharer callback into a short string such as "time 5" or "failed 7" and
 * appends it to one list in arrival order. Tests read that list directly, find an entry by prefix,
 * or wait until an exact string arrives. Callbacks and test code can run on different threads, and
 * the list is the only state they share.
 */
package com.dordero.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the recorder and sharer callbacks a game receives, and waits for one of them. */
public class Events implements LYCore.Recorder.RecorderListener, LYCore.Sharer.SharerListener {

	/**
	 * A copy-on-write list, so the test thread can read and iterate it while callbacks add to it
	 * from other threads.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void onRecordingStarted() {
		// Recording start is the bare word "started", while an upload start carries the video id,
		// so indexOf("started") matches either one.
		events.add("started");
	}

	@Override
	public void onRecordingStopped() {
		events.add("stopped");
	}

	@Override
	public void onRecordingFailed(int errCode, String msg) {
		// Only the code is kept, so a recorder failure with code 7 is stored as "failed 7"
		// whatever its message says.
		events.add("failed " + errCode);
	}

	@Override
	public void onRecordingWarning(int warningCode, String msg) {
		events.add("warning " + warningCode + " " + msg);
	}

	@Override
	public void onRecordingTime(int second) {
		events.add("time " + second);
	}

	@Override
	public void onUploadPreparing(String videoId) {
		events.add("preparing " + videoId);
	}

	@Override
	public void onUploadPrepared(String videoId, String shareLink) {
		events.add("prepared " + videoId + " " + shareLink);
	}

	@Override
	public void onUploadStarted(String videoId) {
		events.add("started " + videoId);
	}

	@Override
	public void onUploadProgress(String videoId, float progress) {
		events.add("progress " + videoId + " " + progress);
	}

	@Override
	public void onUploadCompleted(String videoId) {
		events.add("completed " + videoId);
	}

	@Override
	public void onUploadFailed(String videoId, int errorCode, String errorMsg) {
		events.add("failed " + videoId + " " + errorCode);
	}

	/** The position of the first event that starts with prefix, -1 if none. */
	public int indexOf(String prefix) {
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Needs an exact match. It polls every 20 ms and throws an AssertionError listing every event
	 * once the timeout has passed, so a wait can overrun by up to one poll.
	 */
	public void await(String event, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!events.contains(event)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + event + "' in " + events);
			}
			Thread.sleep(20);
		}
	}
}
