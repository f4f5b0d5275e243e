/*
 * Captures raw PCM audio on its own thread and hands each filled buffer to a callback. The setters
 * configure source, rate, channel and format, and they only take effect if called before
 * startRecording, because run reads them once when it builds the AudioRecord. startRecording sets
 * the volatile flag and starts the thread. stopRecording only clears that flag; the loop in run
 * notices it after its current blocking read, then stops and releases the recorder. A non-zero
 * callback result or any exception during a read also clears the flag.
 */
package com.dordero.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dordero.core.utils.LogUtils;

public class AudioRecoderThread extends Thread {

	private static final String TAG = "luyou";

	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int channel = AudioFormat.CHANNEL_IN_MONO;
	private int sampleRate = 8000;

	private AudioRecord audioRecord = null;
	/**
	 * Written by the caller's thread and read by the recording thread, so it is volatile; this
	 * lets the read loop see a clear from stopRecording without locking.
	 */
	private volatile boolean isRecordingStart = false;
	private Callback callback = null;

	public interface Callback {
		/**
		 * Receives the shared read buffer and the number of bytes actually read, and returning
		 * non-zero ends recording. The same array is refilled on the next read, so its contents
		 * must be used or copied before returning.
		 */
		int onCallback(byte[] buffer, int bufferSize);
	}

	AudioRecoderThread() {
	}

	void setAudioSource(int _audioSource) {
		audioSource = _audioSource;
	}

	void setSampleRate(int _sampleRate) {
		sampleRate = _sampleRate;
	}

	void setChannel(int _channel) {
		channel = _channel;
	}

	void setAudioFormat(int _audioFormat) {
		audioFormat = _audioFormat;
	}

	void setCallback(Callback _cb) {
		callback = _cb;
	}

	void startRecording() {
		if (isRecordingStart) {
			LogUtils.e(TAG, "audio already recording.");
			return;
		}
		LogUtils.i(TAG, "startRecording.");
		isRecordingStart = true;
		start();
	}

	void stopRecording() {
		LogUtils.i(TAG, "stopRecording.");
		isRecordingStart = false;
	}

	private boolean prepareAudio() {
		try {
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channel, audioFormat);

			// round up to whole min-buffer units, plus some headroom
			int cacheBufferSize = 2048;
			// Example: with minBufferSize 640, integer division gives 2048 / 640 = 3, adding 3
			// gives 6, so the buffer is 6 * 640 = 3840 bytes.
			cacheBufferSize = (cacheBufferSize / minBufferSize + 3)
					* minBufferSize;

			LogUtils.i(TAG, "MinBufferSize = " + minBufferSize
					+ ", cacheBufferSize = " + cacheBufferSize);

			audioRecord = new AudioRecord(audioSource, sampleRate, channel,
					audioFormat, cacheBufferSize);
			return true;
		} catch (Exception e) {
			LogUtils.e(TAG, "prepareAudio failed." + e.getMessage());
			return false;
		}
	}

	@Override
	public void run() {
		if (!prepareAudio()) {
			stopRecording();
			return;
		}

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try {
			audioRecord.startRecording();
		} catch (Exception e) {
			LogUtils.e(TAG, "audioRecord.startRecording failed."
					+ e.getMessage());

			try {
				audioRecord.release();
			} catch (Exception e1) {
			}

			stopRecording();
			return;
		}

		int nReadBufferSize = 2048;
		byte[] readBuffer = new byte[nReadBufferSize];

		LogUtils.i(TAG, "nReadBufferSize = " + nReadBufferSize);

		while (true) {
			try {
				int bytesReaded = audioRecord.read(readBuffer, 0,
						nReadBufferSize);
				// The flag is checked after the blocking read returns, so data read after a stop
				// request is dropped rather than delivered.
				if (!isRecordingStart) {
					LogUtils.i(TAG, "exit audio record.");
					break;
				}

				if (bytesReaded > 0 && null != callback) {
					int ret = callback.onCallback(readBuffer, bytesReaded);
					if (0 != ret) {
						LogUtils.i(TAG, "callback ret != 0.");
						stopRecording();
					}
				}
			} catch (Exception e) {
				stopRecording();
				LogUtils.e(TAG, e.getMessage() + "");
			}

			// This second check catches a stop that happened inside this iteration, from a
			// non-zero callback result or an exception.
			if (!isRecordingStart) {
				LogUtils.i(TAG, "exit audio record.");
				break;
			}
		}

		try {
			audioRecord.stop();
			LogUtils.i(TAG, "audioRecord.stoped.");
			audioRecord.release();
			LogUtils.i(TAG, "audioRecord.released.");
		} catch (Exception e) {
		}

		audioRecord = null;
	}
}
