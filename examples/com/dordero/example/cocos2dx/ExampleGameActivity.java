/*
 * Shows a game's start-up: the activity lets its Cocos2dxRecordActivity superclass build the
 * screen and then starts the SDK. After the SDK starts, the activity sets the app key and
 * registers one recorder listener and one sharer listener, each of which prints its callbacks.
 */
package com.dordero.example.cocos2dx;

import android.os.Bundle;

import com.dordero.core.Cocos2dxRecordActivity;
import com.dordero.core.LYCore;

/**
 * The start of a Cocos2d-x game: its activity extends Cocos2dxRecordActivity, starts the SDK and
 * prints every recorder and sharer callback.
 */
public class ExampleGameActivity extends Cocos2dxRecordActivity {

	/** The key the game was given: its first 32 characters are the app id, the rest the game id. */
	public static final String APP_KEY = "0123456789abcdef0123456789abcdef" + "game0001";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass runs first so that its views, which the launcher later digs out, exist
		// before the SDK starts.
		super.onCreate(savedInstanceState);
		// initialize comes before appKey, as every test in this code also calls them.
		LYCore.initialize(this);
		LYCore.appKey(APP_KEY);
		// The listeners are registered during onCreate, before any recording starts, so the first
		// callbacks are printed too.
		LYCore.Recorder.registerListener(new LYCore.Recorder.RecorderListener() {
			@Override
			public void onRecordingStarted() {
				System.out.println("game: recording started");
			}

			@Override
			public void onRecordingStopped() {
				System.out.println("game: recording stopped");
			}

			@Override
			public void onRecordingFailed(int errCode, String msg) {
				System.out.println("game: recording failed " + errCode + " " + msg);
			}

			@Override
			public void onRecordingWarning(int warningCode, String msg) {
				System.out.println("game: recording warning " + warningCode + " " + msg);
			}

			@Override
			public void onRecordingTime(int second) {
				System.out.println("game: recording time " + second + "s");
			}
		});
		LYCore.Sharer.registerListener(new LYCore.Sharer.SharerListener() {
			@Override
			public void onUploadPreparing(String videoId) {
				System.out.println("game: upload preparing " + videoId);
			}

			@Override
			public void onUploadPrepared(String videoId, String shareLink) {
				System.out.println("game: upload prepared " + videoId + ", share link " + shareLink);
			}

			@Override
			public void onUploadStarted(String videoId) {
				System.out.println("game: upload started " + videoId);
			}

			@Override
			public void onUploadProgress(String videoId, float progress) {
				// The progress value is printed exactly as the SDK passes it, with a percent sign
				// after it.
				System.out.println("game: upload progress " + videoId + " " + progress + "%");
			}

			@Override
			public void onUploadCompleted(String videoId) {
				System.out.println("game: upload completed " + videoId);
			}

			@Override
			public void onUploadFailed(String videoId, int errorCode, String errorMsg) {
				System.out.println("game: upload failed " + videoId + " " + errorCode + " " + errorMsg);
			}
		});
	}
}
