/*
 * Base of the recorder. getInstance lazily creates one SdkRecordManager and returns that same
 * object on every later call. Subclasses supply the recording lifecycle (initialize, start, pause,
 * resume, stop, release) and the support queries. They report events through the protected call
 * methods, which fan out to every registered non-null listener in registration order.
 * setVideoQuality turns a requested quality into one the device supports and saves it through
 * RecordConfig.
 */
package com.dordero.core;

import android.graphics.Bitmap;

import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.MetadataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录屏SDK管理类，单例模式
 * 
 *
 */
public abstract class RecordManager {


	public static final String KEY_VIDEO_QUALITY = "videoDefinition";
	
	public static final String KEY_FRAME_RATE = "frameRate";
	
	public static final String KEY_BIT_RATE = "bitRate";
	
	public static final String KEY_VIDEO_PATH = "videoDstFilePath";
	
	public static final String KEY_AUDIO_ENABLE = "audioEnable";
	
	public static final String KEY_APP_ID = "packageKey";

	public static final String KEY_PACKAGE_NAME="packageName";

	/**
	 * 5 and 30*60 = 1800 are the starting bounds. RecordWarningType's two codes name a stop below
	 * the minimum or above the maximum.
	 */
	protected int minRecordTime = 5;
	
	protected int maxRecordTime = 30*60;
	
	private static RecordManager manager;

	private static final String TAG = RecordManager.class.getSimpleName();

	public static RecordManager getInstance() {
		if (manager == null) {
			manager = new SdkRecordManager();//sdk版本录屏
		}
		
		
		

		return manager;
	}
	
	private List<LYCore.Recorder.RecorderListener> recorderListeners;
	/**
	 * 头部信息
	 */
	protected List<Metadata> metadataList;
	
	protected Map<String, List<Metadata>> metadataMap;
	

	
	protected RecordManager() {
		LogUtils.d(TAG, "RecordManager");
		recorderListeners = new ArrayList<LYCore.Recorder.RecorderListener>();
		// The metadata map is loaded for LYCore.PACKAGE_NAME. metadataList is not assigned here
		// and stays null until a subclass sets it.
		metadataMap=MetadataMap.getMap(LYCore.PACKAGE_NAME);
	}

	/**
	 * 注册录屏监听事件
	 * 
	 * @param listener
	 */
	public void registerListener(LYCore.Recorder.RecorderListener listener) {
		LogUtils.d(TAG, "registerListener recorderListeners="+recorderListeners);
		if (recorderListeners != null) {
			// Duplicates are found with contains, that is equals, so registering the same listener
			// twice keeps one entry. A null listener can be added, and the call methods skip it.
			if (!recorderListeners.contains(listener)) {
				LogUtils.d(TAG, "registerListener add");
				recorderListeners.add(listener);
			}

		}
	}

	/**
	 * 注销监听
	 * 
	 * @param listener
	 */
	public void unRegisterListener(LYCore.Recorder.RecorderListener listener) {
		if (recorderListeners != null) {
			// Removing a listener that was never registered does nothing.
			if (recorderListeners.contains(listener)) {
				recorderListeners.remove(listener);
			}
		}
	}


	/**
	 * 初始化录屏管理类
	 */
	public abstract void initialize();

	/**
	 * 释放录屏管理类
	 */
	public abstract void release();
	
	
	/**
	 * 开始录屏
	 */
	public abstract void startRecording();

	/**
	 * 暂停录屏
	 */
	public abstract void pauseRecording();
	
	/**
	 * 恢复录屏，注：暂停录屏成功，才能调用
	 */
	public abstract void resumeRecording();
	
	/**
	 * 停止录屏
	 */
	public abstract void stopRecording();
	

	/**
	 * 是否正在录屏
	 */
	public abstract boolean isRecording();
	
	public abstract boolean isPaused();
	
	
	public abstract int isSupported();
	
	
	public abstract boolean isHDSupported();
	
	public abstract void setMinRecordingSeconds(int time);
	
	public abstract void setMaxRecordingSeconds(int time);
	
	public abstract String getLastRecordingFile();
	
	public abstract Bitmap loadThumbnailFromFilePath(String path);
	
	/**
	 * 设置录屏参数
	 * 
	 * @param key
	 * @param obj
	 */
	public abstract void setMetadata(String key, Object obj);

	/**
	 * 设置录屏参数
	 * 
	 * @param metadata
	 */

	public abstract void setMetadata(HashMap<String, Object> metadata);
	

	
	
	/**
	 * 回调开始录屏
	 */
	protected void callStarted() {
		if (recorderListeners != null) {
			// Listeners must not register or unregister from inside a callback, because the
			// for-each iterator over the ArrayList would throw ConcurrentModificationException.
			for (LYCore.Recorder.RecorderListener listener : recorderListeners) {
				if (listener != null) {
					listener.onRecordingStarted();
				}
			}

		}
	}

	/**
	 * 回调停止录屏
	 */
	protected void callStoped() {
		if (recorderListeners != null) {
			for (LYCore.Recorder.RecorderListener listener : recorderListeners) {
				if (listener != null) {
					listener.onRecordingStopped();
				}
			}

		}

	}

	/**
	 * 回调录屏过程中出现错误
	 */
	protected void callFailed(int ret,int errorCode, String msg) {
		LogUtils.e(TAG, String.format("callFailed errorCode = %d ,ret = %d ,msg = %s", errorCode,ret,msg));
		if (recorderListeners != null) {
			for (LYCore.Recorder.RecorderListener listener : recorderListeners) {
				if (listener != null) {	
					// ret 0 means a warning and any other value a failure. callFailed(0, 5, msg)
					// reaches onRecordingWarning(5, msg), while callFailed(-1, 1, msg) reaches
					// onRecordingFailed(1, msg).
					if(ret==0){
						listener.onRecordingWarning(errorCode, msg);
					}else{
						listener.onRecordingFailed(errorCode, msg);
					}					
				}
			}

		}
	}
	
	/**
	 * 回调录屏时间
	 */
	protected void callTime(int time) {
		if (recorderListeners != null) {
			for (LYCore.Recorder.RecorderListener listener : recorderListeners) {
				if (listener != null) {					
					listener.onRecordingTime(time);
				}
			}

		}

	}
	
	/**
	 * 对清晰度参数进行转换
	 * @param quality
	 */
	protected void setVideoQuality(String quality) {
		// Loads the saved config so that only the quality changes and the other stored fields are
		// written back as they were. quality must be non-null, since equals is called on it.
		RecordConfig config = RecordConfig.getConfig(LYCore.PACKAGE_NAME);
		String qua;
		// sd is kept as is. hd and uhd survive only when isHDSupported() is true, and otherwise
		// fall back to sd. Any other value, such as "720p", also falls back to sd.
		if (quality.equals(RecordConfig.VIDEO_QUALITY_SD)) {
			qua = quality;
		} else if (quality.equals(RecordConfig.VIDEO_QUALITY_HD)) {
			if (isHDSupported()) {
				qua = quality;
			} else {
				qua = RecordConfig.VIDEO_QUALITY_SD;
			}
		} else if (quality.equals(RecordConfig.VIDEO_QUALITY_UHD)) {
			if (isHDSupported()) {
				qua = quality;
			} else {
				qua = RecordConfig.VIDEO_QUALITY_SD;
			}
		} else {
			qua = RecordConfig.VIDEO_QUALITY_SD;
		}
		config.setVideoQuality(qua).saveConfig(LYCore.PACKAGE_NAME);
	}

	
	
	
}
