/*
 * Drives native recording through the Recorder singleton and tracks elapsed seconds with a
 * one-second Timer. The constructor probes support once, stores it and HD support in the package's
 * RecordConfig, and registers itself as listener. Every public call then checks isSupportRecord
 * and the native recording status before acting. Start and resume schedule a task that counts
 * seconds, reports them, and stops on a native error or when the maximum is passed; pause cancels
 * that task but keeps the count. Metadata added while recording collects in a list that the
 * listener callbacks create, discard on failure, or file under the last recording's MD5 on stop.
 */
package com.dordero.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dordero.core.utils.AndroidUtils;
import com.dordero.core.utils.FileUtils;
import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.MD5Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SdkRecordManager extends RecordManager implements LYCore.Recorder.RecorderListener {
	private static String TAG = SdkRecordManager.class.getSimpleName();
	// 是否支持录制，绝对值大于1表示尚未初始化
	private int isSupportRecord = Integer.MAX_VALUE;
	private Recorder recordJNI;
	// 已经录制的时间
	private int recordTime;
	/**
	 * Timer and task are replaced as a pair: start and resume cancel any old timer before
	 * scheduling a new one, so a stale counting thread is not left running.
	 */
	private Timer timer;
	private TimerTask timerTask;

	SdkRecordManager() {
		LogUtils.i(TAG, "SdkRecordManager start");
		recordJNI = Recorder.getInstance();
		// The probed value is kept as is; if it falls outside -1..1 every guarded method below
		// treats the manager as uninitialized until isSupported() probes again.
		isSupportRecord = recordJNI.supportRecord();
		RecordConfig config = RecordConfig.getConfig(LYCore.PACKAGE_NAME);
		config.setSupport(isSupportRecord);
		LogUtils.i(TAG, "SdkRecordManager isSupportRecord = " + isSupportRecord);
		// -1 is treated as unsupported, so HD support is only queried and stored for other values.
		if (isSupportRecord != -1) {
			boolean isHdSupported = isHDSupported();
			LogUtils.i(TAG, "SdkRecordManager isHdSupported = " + isHdSupported);
			config.setHDSupport(isHdSupported);
		}
		// 监听设置
		registerListener(this);
		// Saved after both flags are set so the persisted config carries the support and HD
		// results together.
		config.saveConfig(LYCore.PACKAGE_NAME);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void release() {
		// Resets the counter and stops the timer only; native recording is not stopped here.
		recordTime = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public void startRecording() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "startRecording isSupportRecord not initialize");
			callFailed(-1, RecordErrType.CODE_NO_CALL_SUPPORTED, RecordErrType.CODE_NO_CALL_SUPPORTED_MSG);
			return;
		}
		int status = recordJNI.getRecordingStatus();
		// Start is accepted only from the unstarted state; while started or paused it returns
		// without any callback.
		if (status != Recorder.MEDIA_RECORD_STATUS_UNSTARTED) {
			LogUtils.i(TAG, "startRecording fail status != 1 = " + status);
			return;
		}
		RecordConfig config = RecordConfig.getConfig(LYCore.PACKAGE_NAME);
		// Package name and app id must be configured first; a missing value throws rather than
		// being reported through callFailed.
		if (TextUtils.isEmpty(config.getPackageName())) {
			throw new RuntimeException("startRecording not call appKey method packageName = null");
		}
		if (TextUtils.isEmpty(config.getAppId())) {
			throw new RuntimeException("startRecording not call appKey method appId = null");
		}
		recordJNI.set(KEY_PACKAGE_NAME, config.getPackageName());
		recordJNI.set(KEY_APP_ID, config.getAppId());
		LogUtils.i(TAG, "startRecording config = " + config.toString());
		recordJNI.set(KEY_VIDEO_QUALITY, config.getVideoQuality());
		recordJNI.set(KEY_FRAME_RATE, config.getFrameRate());
		recordJNI.set(KEY_AUDIO_ENABLE, config.getAudioEnable());
		// The name is the current time as two-digit year through seconds, twelve digits, so two
		// starts within one second produce the same path.
		String timeFileName = FileUtils.getTimeFileName(System.currentTimeMillis(), "yyMMddHHmmss");
		String filePath = timeFileName + ".mp4";
		recordJNI.set(KEY_VIDEO_PATH, config.getVideoPath() + File.separator + filePath);
		int startRecording = recordJNI.startRecording();
		if (startRecording == 0) {
			// The counter is reset only when the native start succeeds.
			recordTime = 0;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timerTask = new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer thread once per second; incrementing before reporting
					// means the first callback receives 1.
					recordTime++;
					callTime(recordTime);
					int errorNo = recordJNI.getErrorNo();
					if (errorNo != 0) {
						callFailed(errorNo, RecordErrType.CODE_RECORD_THROW_EXCEPTION, RecordErrType.CODE_RECORD_THROW_EXCEPTION_MSG);
						stopRecordingByError();
						return;
					}
					// Strict comparison: with maxRecordTime 60 the warning and stop happen on the
					// 61st tick.
					if (recordTime > maxRecordTime) {
						callFailed(0, RecordWarningType.CODE_STOP_GT_MAXTIME, maxRecordTime + "");
						// stopRecording cancels this very timer; its minimum check passes as long
						// as the setters keep the minimum at or below the maximum.
						stopRecording();
						return;
					}
				}
			};
			// First tick after one second, then every second at a fixed rate.
			timer.scheduleAtFixedRate(timerTask, 1000, 1000);
			callStarted();
		} else {
			LogUtils.i(TAG, "startRecording startRecording!=0 start recording fail");
			callFailed(startRecording, RecordErrType.CODE_START_FAIL, RecordErrType.CODE_START_FAIL_MSG);
		}
	}

	@Override
	public void pauseRecording() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "pauseRecording isSupportRecord not initialize");
			callFailed(-1, RecordErrType.CODE_NO_CALL_SUPPORTED, RecordErrType.CODE_NO_CALL_SUPPORTED_MSG);
			return;
		}
		int status = recordJNI.getRecordingStatus();
		// Pause is accepted only from the started state.
		if (status != Recorder.MEDIA_RECORD_STATUS_STARTED) {
			LogUtils.i(TAG, "pauseRecording fail status != 2 = " + status);
			return;
		}
		int ret = recordJNI.pauseRecording();
		if (ret == 0) {
			// recordTime is deliberately not reset so resume continues the count.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		} else {
			LogUtils.i(TAG, "pauseRecording startRecording!=0 stop recording fail");
			callFailed(ret, RecordErrType.CODE_PAUSE_FAIL, RecordErrType.CODE_PAUSE_FAIL_MSG);
			// A failed pause is handled as fatal: the native recorder is stopped and the timer
			// dropped.
			stopRecordingByError();
		}
	}

	@Override
	public void resumeRecording() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "resumeRecording isSupportRecord not initialize");
			callFailed(-1, RecordErrType.CODE_NO_CALL_SUPPORTED, RecordErrType.CODE_NO_CALL_SUPPORTED_MSG);
			return;
		}
		int status = recordJNI.getRecordingStatus();
		// Resume is accepted only from the paused state.
		if (status != Recorder.MEDIA_RECORD_STATUS_PAUSED) {
			LogUtils.i(TAG, "resumeRecording fail status != 3 = " + status);
			return;
		}
		int ret = recordJNI.resumeRecording();
		if (ret == 0) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			// The new task continues from the preserved count, e.g. paused at 12 the next tick
			// reports 13; no started callback is sent on resume.
			timer = new Timer();
			timerTask = new TimerTask() {

				@Override
				public void run() {
					recordTime++;
					callTime(recordTime);
					int errorNo = recordJNI.getErrorNo();
					if (errorNo != 0) {
						callFailed(errorNo, RecordErrType.CODE_RECORD_THROW_EXCEPTION, RecordErrType.CODE_RECORD_THROW_EXCEPTION_MSG);
						stopRecordingByError();
						return;
					}
					if (recordTime > maxRecordTime) {
						callFailed(0, RecordWarningType.CODE_STOP_GT_MAXTIME, maxRecordTime + "");
						stopRecording();
						return;
					}
				}
			};
			timer.scheduleAtFixedRate(timerTask, 1000, 1000);
		} else {
			LogUtils.i(TAG, "resumeRecording startRecording!=0 stop recording fail");
			callFailed(ret, RecordErrType.CODE_RESUME_FAIL, RecordErrType.CODE_RESUME_FAIL_MSG);
			stopRecordingByError();
		}
	}

	@Override
	public void stopRecording() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "stopRecording isSupportRecord not initialize");
			callFailed(-1, RecordErrType.CODE_NO_CALL_SUPPORTED, RecordErrType.CODE_NO_CALL_SUPPORTED_MSG);
			return;
		}
		int status = recordJNI.getRecordingStatus();
		// Stop is accepted only from the started state, so a paused recording returns here without
		// stopping.
		if (status != Recorder.MEDIA_RECORD_STATUS_STARTED) {
			LogUtils.i(TAG, "stopRecording fail status != 2 = " + status);
			return;
		}
		// With minRecordTime 5 a stop at recordTime 4 only warns and recording goes on; at 5 it
		// proceeds.
		if (recordTime < minRecordTime) {
			LogUtils.i(TAG, "stopRecording recordTime < minRecordTime");
			callFailed(0, RecordWarningType.CODE_STOP_LESS_MINTIME, minRecordTime + "");
			return;
		}
		int stopRecording = recordJNI.stopRecording();
		if (timer != null) {
			timer.cancel();
			timer = null;
			// The counter is reset only when a timer existed.
			recordTime = 0;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// The timer is torn down whatever the native result; only the callback differs.
		if (stopRecording == 0) {
			callStoped();
		} else {
			LogUtils.i(TAG, "stopRecording startRecording!=0 stop recording fail");
			callFailed(stopRecording, RecordErrType.CODE_STOP_FAIL, RecordErrType.CODE_STOP_FAIL_MSG);
		}
	}

	/**
	 * 读取底层错误码停止录制
	 */
	private void stopRecordingByError() {
		int status = recordJNI.getRecordingStatus();
		// The status is only logged; stop is attempted in any state and its native result is
		// ignored.
		if (status != Recorder.MEDIA_RECORD_STATUS_STARTED) {
			LogUtils.i(TAG, "getRecordingStatus status != 2 = " + status);
		}
		recordJNI.stopRecording();
		if (timer != null) {
			timer.cancel();
			timer = null;
			recordTime = 0;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public boolean isRecording() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "isRecording isSupportRecord not initialize");
			return false;
		}
		return recordJNI.getRecordingStatus() == Recorder.MEDIA_RECORD_STATUS_STARTED;
	}

	@Override
	public boolean isPaused() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "isPaused isSupportRecord not initialize");
			return false;
		}
		return recordJNI.getRecordingStatus() == Recorder.MEDIA_RECORD_STATUS_PAUSED;
	}

	@Override
	public int isSupported() {
		if (Math.abs(isSupportRecord) > 1) {
			// The only guarded method that retries the probe instead of refusing.
			isSupportRecord = recordJNI.supportRecord();
		}
		return isSupportRecord;
	}

	@Override
	public boolean isHDSupported() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
			return false;
		}
		// HD is reported only when the native call returns exactly 1.
		return recordJNI.supportHDRecord() == 1;
	}

	@Override
	public void setMinRecordingSeconds(int seconds) {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "setMinRecordingSeconds isSupportRecord not initialize");
			return;
		}
		// 5 is accepted and 4 throws; a value equal to maxRecordTime is accepted.
		if (seconds < 5) {
			throw new RuntimeException("minimum recording time must greater than 5");
		}
		if (seconds > maxRecordTime) {
			throw new RuntimeException("minimum recording time must less than maximum recording time");
		}
		minRecordTime = seconds;
	}

	@Override
	public void setMaxRecordingSeconds(int seconds) {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "setMaxRecordingSeconds isSupportRecord not initialize");
			return;
		}
		// With minRecordTime 10, a value of 10 throws and 11 is accepted.
		if (seconds <= minRecordTime) {
			throw new RuntimeException("maximum recording time must greater than minimum recording time");
		}
		maxRecordTime = seconds;
	}

	@Override
	public String getLastRecordingFile() {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "getLastRecordingFile isSupportRecord not initialize");
			return null;
		}
		// The directory is built from DEFAULT_PATH and the package name.
		String path = RecordConfig.DEFAULT_PATH + File.separator + LYCore.PACKAGE_NAME + File.separator;
		LogUtils.i(TAG, "getLastRecordingFile directory path = " + path);
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Case-sensitive suffix match, so only lower-case .mp4 names are listed.
					if (pathname.getName().endsWith(".mp4"))
						return true;
					return false;
				}
			};
			File[] files = file.listFiles(filter);
			if (files != null && files.length > 0) {
				List<File> asList = Arrays.asList(files);
				FileUtils.sortFileByTime(asList);
				// Returns whichever file FileUtils.sortFileByTime places first.
				return asList.get(0).getAbsolutePath();
			} else {
				LogUtils.e(TAG, "getLastRecordingFile files length = 0");
			}
		} else {
			LogUtils.e(TAG, "getLastRecordingFile files not exists or not isDirectory");
		}
		return null;
	}

	@Override
	public Bitmap loadThumbnailFromFilePath(String filePath) {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "loadThumbnailFromFilePath isSupportRecord not initialize");
			return null;
		}
		if (TextUtils.isEmpty(filePath)) {
			LogUtils.i(TAG, "loadThumbnailFromFilePath filePath == null");
			return null;
		}
		File file = new File(filePath);
		if (file.exists()) {
			// Existence is checked first; thumbnail creation is left to AndroidUtils.
			return AndroidUtils.createVideoThumbnail(filePath);
		} else {
			LogUtils.i(TAG, "loadThumbnailFromFilePath !file.exists()");
			return null;
		}
	}

	@Override
	public void setMetadata(String key, Object value) {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "setMetadata isSupportRecord not initialize");
			return;
		}
		// Metadata is accepted only while started; calls while paused are dropped.
		if (!isRecording()) {
			LogUtils.i(TAG, "setMetadata !isRecording()");
			return;
		}
		LogUtils.i(TAG, "write metadata key = " + key + ", value = " + value);
		// Entries are appended in call order and a repeated key adds a second entry.
		metadataList.add(new Metadata(key, value));
	}

	@Override
	public void setMetadata(HashMap<String, Object> map) {
		if (Math.abs(isSupportRecord) > 1) {
			LogUtils.i(TAG, "setMetadata(HashMap<String, Object> map) isSupportRecord not initialize");
			return;
		}
		if (!isRecording()) {
			LogUtils.i(TAG, "setMetadata !isRecording()");
			return;
		}
		// Entries are appended in the map's iteration order, which HashMap does not define.
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			Object value = next.getValue();
			LogUtils.i(TAG, "write metadata key = " + key + ", value = " + value);
			metadataList.add(new Metadata(key, value));
		}
	}

	@Override
	public void onRecordingStarted() {
		// Invoked as the registered listener; an existing list is kept so earlier entries survive.
		if (metadataList == null) {
			metadataList = new ArrayList<Metadata>();
		}
	}

	@Override
	public void onRecordingFailed(int errCode, String msg) {
		// A failure discards all metadata collected so far.
		if (metadataList != null) {
			metadataList.clear();
			metadataList = null;
		}
	}

	@Override
	public void onRecordingStopped() {
		LogUtils.i(TAG, "onRecordingStopped save metadataMap");
		if (metadataList != null && metadataList.size() > 0) {
			// The metadata is keyed by the MD5 of whichever file getLastRecordingFile returns;
			// when the hash is null the entries are discarded.
			String lastRecordingFile = getLastRecordingFile();
			String md5 = MD5Utils.getFileMd5(lastRecordingFile);
			LogUtils.i(TAG, "metadataList id = " + md5 + " list = " + metadataList.toString());
			if (md5 != null) {
				// a copy, as the list is cleared below
				metadataMap.put(md5, new ArrayList<Metadata>(metadataList));
			}
			metadataList.clear();
			metadataList = null;
		}
	}

	@Override
	@Deprecated
	public void onRecordingTime(int seconds) {

	}

	@Override
	public void onRecordingWarning(int warningCorde, String msg) {

	}

}
