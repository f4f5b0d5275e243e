package com.dordero.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the recorder callbacks a game receives, and waits for one of them. */
class RecorderEvents implements LYCore.Recorder.RecorderListener {

	final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void onRecordingStarted() {
		events.add("started");
	}

	@Override
	public void onRecordingStopped() {
		events.add("stopped");
	}

	@Override
	public void onRecordingFailed(int errCode, String msg) {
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

	void await(String event, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!events.contains(event)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + event + "' in " + events);
			}
			Thread.sleep(20);
		}
	}
}
