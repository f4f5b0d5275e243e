/*
 * Exposes a static facade for a game screen-recording and video-sharing SDK. initialize must run
 * first: it stores the application context and package name, prepares the cache folder and native
 * library, registers a connectivity receiver, creates the record, share and authorization managers
 * and hooks internal listeners into them, and release undoes most of this. The nested Recorder and
 * Sharer classes forward calls to those managers and do nothing, or return a fallback value, while
 * the managers are null. Recording and upload events reach the internal listeners, which hold a
 * screen wake lock during recording, log statistics events, keep the canUpload flag in ShareConfig
 * in step with the network, and forward each event to a Unity GameObject by reflection when the
 * Unity delegate is enabled.
 */
package com.dordero.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dordero.core.share.Authorizer;
import com.dordero.core.share.ShareConfig;
import com.dordero.core.share.ShareManager;
import com.dordero.core.share.User;
import com.dordero.core.utils.AndroidUtils;
import com.dordero.core.utils.FileUtils;
import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.StatUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * All state is static and shared by every caller in the process; the nested facades read the
 * manager fields that initialize sets and release clears.
 */
public class LYCore {

	private static final String TAG = LYCore.class.getSimpleName();
	
	/**
	 * Context
	 */
	public static Context context;
	
	// 游戏包名
	public static String PACKAGE_NAME;
	
	public static boolean USE_BAIDU_STAT = true;

	/**
	 * 游戏类型
	 */
	protected enum GameType {
		UNITY3D, COCOS2DX, UNKNOWN
	}

	/**
	 * 游戏类型
	 */
	protected static GameType gameType;

	/**
	 * 是否已初始化完成
	 */
	private static boolean isInitialize = false;

	/**
	 * isUnityDelegate true Unity3D接入录制和分享功能
	 * isUnityDelegate false 原生接入录制和分享功能
	 */
	private static boolean isUnityDelegate = false;

	/**
	 * Unity3D方法反射调用句柄
	 */
	private static Method toUnityMethod;
	/**
	 * Unity3D游戏中GameObject名称
	 */
	private static String unity3dObj = "LuYouPrefab";

	/** 录制管理 */
	private static RecordManager recordManager;

	/** 分享、链接、上传管理 */
	private static ShareManager shareManager;
	/** 授权管理 */
	private static Authorizer authorizer;

	/** 录制时的屏幕常亮锁 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Initializes the LyCore.
	 * 
	 * @param context
	 *            Required context
	 * @throws RuntimeException
	 */
	public static void initialize(Context context) {
		// A null context is rejected before anything else runs, including the log path setup.
		if (context == null) {
			throw new RuntimeException("context not allow null");
		}
		// The log path is set on every call, even a repeated one that returns just below.
		LogUtils.setPath(RecordConfig.DEFAULT_PATH + File.separator + context.getPackageName(), "", "log");
		// SDK重复初始化
		if (isInitialize) {
			// A repeated call returns here, leaving the existing managers, listeners and receiver
			// as they are.
			LogUtils.i(TAG, "LyCore initialized.");
			return;
		}
		// Only the application context is stored in the static field; the receiver below is still
		// registered on the context passed in.
		LYCore.context = context.getApplicationContext();
		// 游戏包名
		PACKAGE_NAME = context.getPackageName();
		// 录制SDK版本号
		LogUtils.i(TAG, "current Sdk version : " + Constants.SDK_VERSION + " model : " + Build.MODEL);
		LogUtils.d(TAG, "initialize start context packageName = " + PACKAGE_NAME);
		// 创建录制SDK缓存文件夹
		createDir();
		// 判断当前游戏的开发环境
		getGameType();
		// 移动核心库文件和白名单文件
		moveFile(context);
		// Runs after moveFile so the library copy is in place before loading; a missing or
		// unlinkable file only leaves Recorder.isLoadSystemLib false, and initialization carries
		// on.
		loadCoreLibrary(context);

		// 网络广播
		LogUtils.d(TAG, "initialize start network recevier");
		IntentFilter isConn = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// release unregisters the receiver through the context it is given, so it should receive
		// this same context.
		context.registerReceiver(networkReceiver, isConn);

		LogUtils.i(TAG, "initialize managers");
		// 录制管理相关类
		recordManager = RecordManager.getInstance();
		recordManager.initialize();
		// Hooks the internal listener that drives the wake lock, statistics and Unity forwarding
		// for recording events.
		recordManager.registerListener(recorderListener);
		// 分享管理相关类
		shareManager = ShareManager.getInstance(PACKAGE_NAME);
		// Hooks the internal listener that forwards upload events to Unity and refreshes canUpload
		// on failure.
		shareManager.addShareListener(shareListener);
		// 登录管理相关类
		authorizer = Authorizer.getInstance();
		authorizer.initAuthorizer();
		// 未登录用户统计为匿名注册
		if (User.getUser() == null) {
			StatUtils.onEvent(context, "youshixiu_anonymous_register", "anonymous_register");
		}
		ShareConfig shareConfig = ShareConfig.getConfig(PACKAGE_NAME);
		// checkNetWork receives the stored preference for uploading off Wi-Fi; only when it passes
		// is canUpload saved true and pending uploads resumed, otherwise canUpload is saved false
		// and nothing is resumed here.
		if (AndroidUtils.checkNetWork(context, shareConfig.isNotWifiCanUpload())) {
			shareConfig.setCanUpload(true).saveConfig(PACKAGE_NAME);
			LogUtils.i(TAG, "shareManager continueFilesUpload");
			shareManager.continueFilesUpload(PACKAGE_NAME);
		} else {
			shareConfig.setCanUpload(false).saveConfig(PACKAGE_NAME);
			LogUtils.i(TAG, "shareManager continueFilesUpload fail not wifi or not action network or set isNotWifiCanUpload false");
		}
		// 百度统计配置信息
		StatUtils.setAppKey("YOUR_STAT_APP_KEY");
		StatUtils.setAppChannel(context, context.getPackageName(), true);
		StatUtils.setSendLogStrategy(context);
		StatUtils.setLog(context);

		// Set only after every step above has finished, so an exception part-way leaves the flag
		// false and a later call repeats the whole sequence, including registering the receiver
		// again.
		isInitialize = true;
		LogUtils.i(TAG, "LyCore initialized");
	}

	/**
	 * 加载录制SDK(*.so)
	 * 
	 * @param context
	 */
	private static void loadCoreLibrary(Context context) {
		LogUtils.i(TAG, "load libluyou.so");
		try {
			// The file name is the SDK version, an underscore and the library name, so a copy from
			// another SDK version is not loaded.
			final String libraryPath = context.getFilesDir() + File.separator + Constants.SDK_VERSION + "_"
					+ RecordConfig.LIB_LUYOU;
			File soFile = new File(libraryPath);
			if (soFile.exists()) {
				System.load(libraryPath);
				// This is the top-level Recorder class of this package, not the nested
				// LYCore.Recorder facade; the flag is true only after System.load returned without
				// error.
				com.dordero.core.Recorder.isLoadSystemLib = true;
			} else {
				LogUtils.e(TAG, "libluyou.so not exists. [path=" + libraryPath + "]");
				com.dordero.core.Recorder.isLoadSystemLib = false;
			}
		} catch (UnsatisfiedLinkError e) {
			// System.load reports a bad or incompatible library as UnsatisfiedLinkError, an Error
			// that a catch of Exception would not see.
			LogUtils.e(TAG, "load libluyou.so failed , " + e.getMessage());
			com.dordero.core.Recorder.isLoadSystemLib = false;
		}
	}

	/**
	 * 获取游戏平台类型 Unity3D或Cocos2dx
	 */
	private static void getGameType() {
		// COCOS2DX is tested before UNITY3D, so an environment passing both checks is treated as
		// COCOS2DX; UNKNOWN means neither matched.
		if (AndroidUtils.isCocos2dx()) {
			gameType = GameType.COCOS2DX;
		} else if (AndroidUtils.isUnity3d()) {
			gameType = GameType.UNITY3D;
		} else {
			gameType = GameType.UNKNOWN;
		}
		LogUtils.i(TAG, "current env is " + gameType);
	}

	/**
	 * 创建本地文件夹，用来存放录制好的视频文件
	 */
	private static void createDir() {
		File dir = new File(RecordConfig.DEFAULT_PATH + File.separator + PACKAGE_NAME);
		if (!dir.exists()) {
			LogUtils.i(TAG, "createDir path = " + RecordConfig.DEFAULT_PATH + File.separator + PACKAGE_NAME);
			// The result of mkdirs is not checked.
			dir.mkdirs();
		}
	}

	/**
	 * 将SDK中的核心库文件和白名单文件移动到/files/文件夹，优先从资源中移动，失败则从assets中移动
	 * 
	 * @param context
	 */
	private static void moveFile(Context context) {
		// 将SDK中的核心库文件移动到files目录中
		if (!FileUtils.moveFileFormResource(context, RecordConfig.LIB_LUYOU)) {
			// Assets are used for each file only when copying it from resources returns false; the
			// two files are handled separately, so one can come from resources and the other from
			// assets.
			FileUtils.moveAssetsFile(context, RecordConfig.LIB_LUYOU);
		}
		// 将白名单移动到/files/文件夹
		if (!FileUtils.moveFileFormResource(context, RecordConfig.WHITE_LIST_NAME)) {
			FileUtils.moveAssetsFile(context, RecordConfig.WHITE_LIST_NAME);
		}
	}

	/**
	 * 使用反射来获取unity3d的Send方法
	 * 
	 * @param isUnity
	 *            true Unity3D平台接入
	 *            false 原生接入
	 */
	private static void setUnityRecordingDelegate(boolean isUnity) {
		// The delegate flag is stored for every game type, but the UnitySendMessage handle is
		// looked up only for UNITY3D; otherwise toUnityMethod stays null and sendMsgToUnity3D logs
		// an error instead of sending.
		isUnityDelegate = isUnity;
		if (gameType == GameType.UNITY3D) {
			Class<?> UnityPlayer;
			try {
				UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				gameType = GameType.UNITY3D;
				// The lookup expects a static method taking GameObject name, method name and one
				// string argument; a failure is logged and leaves toUnityMethod unchanged.
				toUnityMethod = UnityPlayer.getDeclaredMethod("UnitySendMessage", new Class[] { String.class,
						String.class, String.class });
			} catch (Exception e) {
				LogUtils.e(TAG, "load UnitySendMessage fail " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 录制key
	 * 
	 * @param key
	 */
	public static void appKey(String key) {
		LogUtils.i(TAG, "appKey key = " + key);
		// Only null is rejected; an empty or short key is still stored as the app id.
		if (key == null) {
			throw new RuntimeException("app key can't eqauls null");
		}
		// PACKAGE_NAME is set only by initialize, so this must run after it.
		RecordConfig config = RecordConfig.getConfig(PACKAGE_NAME);
		config.setAppId(key).setPackageName(PACKAGE_NAME).saveConfig(PACKAGE_NAME);
		// Characters after the first 32 become the game id: a 36-character key yields its last 4
		// characters, while a key of 32 or fewer characters saves no game id and leaves any
		// earlier one in ShareConfig.
		if (key.length() > 32) {
			String gameId = key.substring(32);
			LogUtils.i(TAG, "game id = " + gameId);
			ShareConfig shareConfig = ShareConfig.getConfig(PACKAGE_NAME);
			shareConfig.setGameId(gameId).saveConfig(PACKAGE_NAME);
		} else {
			LogUtils.d(TAG, "appkey not current.[" + key + "]");
		}
	}

	/**
	 * Releases resources that may be consumed by the LyCore.
	 * 
	 * @param context
	 */
	public static void release(Context context) {
		LogUtils.i(TAG, "call release()");
		// networkReceiver is assigned once and never set to null, so this branch always runs; a
		// receiver not registered on this context (release twice, or before initialize) is skipped.
		if (networkReceiver != null) {
			try {
				context.unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {
				LogUtils.w(TAG, "networkReceiver not registered. " + e.getMessage());
			}
		}
		// The wake lock is dropped before the managers go, so a recording that was running does
		// not keep the screen on after release.
		releaseWakeMode();

		// Each listener is removed before its manager's own release, and each field is nulled so
		// the manager-backed Recorder and Sharer calls become no-ops or return their fallback.
		if (shareManager != null) {
			shareManager.removeShareListener(shareListener);
			shareManager.release();
			shareManager = null;
		}
		if (recordManager != null) {
			recordManager.unRegisterListener(recorderListener);
			recordManager.release();
			recordManager = null;
		}
		if (authorizer != null) {
			authorizer.release();
			authorizer = null;
		}
		// Clearing the flag lets a later initialize run the full sequence again; context,
		// PACKAGE_NAME and gameType keep their values.
		isInitialize = false;

		isUnityDelegate = false;
		// Handle and flag are cleared, so no event is forwarded until setUnityRecordingDelegate
		// runs again.
		toUnityMethod = null;
	}

	/**
	 * Recorder
	 *
	 */
	public static class Recorder {

		/**
		 * 注册Recorder监听
		 * 
		 * @param listener
		 */
		public static void registerListener(RecorderListener listener) {
			LogUtils.d(TAG, "registerListener recordManager = " + recordManager);
			// Before initialize or after release the listener is dropped without notice, so it
			// must be registered again after a new initialize.
			if (recordManager != null) {
				recordManager.registerListener(listener);
			}
		}

		/**
		 * 取消注册Recorder监听
		 * 
		 * @param listener
		 */
		public static void unRegisterListener(RecorderListener listener) {
			if (recordManager != null) {
				recordManager.unRegisterListener(listener);
			}
		}

		/**
		 * 开始录制
		 */
		public static void startRecording() {
			// Like the other calls in this class, does nothing when initialize has not run or
			// release has cleared the manager.
			if (recordManager != null) {
				recordManager.startRecording();
			}
		}

		/**
		 * 暂停录制
		 */
		public static void pauseRecording() {
			if (recordManager != null) {
				recordManager.pauseRecording();
			}
		}

		/**
		 * 重新开始录制
		 */
		public static void resumeRecording() {
			if (recordManager != null) {
				recordManager.resumeRecording();
			}
		}

		/**
		 * 停止录制
		 */
		public static void stopRecording() {
			if (recordManager != null) {
				recordManager.stopRecording();
			}
		}

		/**
		 * 判断当前是否正在录制
		 */
		public static boolean isRecording() {
			if (recordManager != null) {
				return recordManager.isRecording();
			} else {
				// Without a manager this reports not recording instead of failing.
				return false;
			}
		}

		/**
		 * 判断录制是否暂停
		 */
		public static boolean isPaused() {
			if (recordManager != null) {
				return recordManager.isPaused();
			} else {
				return false;
			}
		}

		/**
		 * 设置录制质量
		 * 
		 * @param quality
		 */
		public static void setVideoQuality(String quality) {
			if (recordManager != null) {
				recordManager.setVideoQuality(quality);
			}
		}

		/**
		 * 判断是否支持录制
		 * 
		 * @return 0 表示支持否则返回错误码
		 */
		public static int isSupported() {
			// Device checks run in the order SD card, system version, CPU and return the first
			// failing code, so a device failing several reports only the earliest; passing all
			// three with no manager returns 0, meaning supported, without the manager's own check.
			if (!AndroidUtils.hasSdcard()) {
				LogUtils.e(TAG, "NOT_MOUNTED_SDCARD");
				return Constants.NOT_MOUNTED_SDCARD;
			}

			if (!AndroidUtils.isSysVersionSupported()) {
				LogUtils.e(TAG, "VERSION_TOO_LOW");
				return Constants.VERSION_TOO_LOW;
			}

			if (!AndroidUtils.isArmeabiV7aNeon()) {
				LogUtils.e(TAG, "CPU_NOT_SUPPORT_V7_OR_NEON");
				return Constants.CPU_NOT_SUPPORT_V7_OR_NEON;
			}
			if (recordManager != null) {
				return recordManager.isSupported();
			} else {
				return 0;
			}
		}

		public static boolean isHDSupported() {
			if (recordManager != null) {
				return recordManager.isHDSupported();
			} else {
				LogUtils.i(TAG, "NOT_SUPPORT_UHD");
				return false;
			}
		}

		/**
		 * 设置最小录制时间
		 * 
		 * @param second
		 */
		public static void setMinRecordingSeconds(int second) {
			if (recordManager != null) {
				recordManager.setMinRecordingSeconds(second);
			}
		}

		/**
		 * 设置最大录制时间
		 * 
		 * @param second
		 */
		public static void setMaxRecordingSeconds(int second) {
			if (recordManager != null) {
				recordManager.setMaxRecordingSeconds(second);
			}
		}

		/**
		 * 获取最近录制文件路径
		 */
		public static String getLastRecordingFile() {
			if (recordManager != null) {
				return recordManager.getLastRecordingFile();
			} else {
				return null;
			}
		}

		/**
		 * 根据文件路径获取视频缩略图
		 * 
		 * @param filePath
		 * @return
		 */
		public static Bitmap loadThumbnailFromFilePath(String filePath) {
			if (recordManager != null) {
				return recordManager.loadThumbnailFromFilePath(filePath);
			}
			return null;
		}

		/**
		 * Unity3D获取缩略图
		 * 
		 * @param filePath
		 * @return
		 */
		@SuppressWarnings("unused")
		private static String loadThumbnailFromFilePathFromUnity(String filePath) {
			// Unlike loadThumbnailFromFilePath it does not need the record manager and returns a
			// String instead of a Bitmap.
			return AndroidUtils.createVideoThumbnail(filePath, false);
		}

		/**
		 * 设置原数据
		 * 
		 * @param key
		 * @param value
		 */
		public static void setMetadata(String key, Object value) {
			if (recordManager != null) {
				recordManager.setMetadata(key, value);
			}
		}

		/**
		 * 设置原数据
		 * 
		 * @param map
		 */
		public static void setMetadata(HashMap<String, Object> map) {
			// A null or empty map is ignored and never reaches the manager.
			if (recordManager != null && map != null && map.size() > 0) {
				recordManager.setMetadata(map);
			}
		}

		@SuppressWarnings({ "unused", "unchecked" })
		private static void setMetadatasByUnity(String json) {
			LogUtils.d(TAG, "setMetadatasByUnity json = " + json);
			// Null or empty JSON is skipped before parsing.
			if (!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				// Parsed into a raw HashMap, Gson stores JSON numbers as Double and nested objects
				// as maps, so {"level":3} arrives as key level with value 3.0.
				HashMap<String, Object> map = gson.fromJson(json, HashMap.class);
				LogUtils.d(TAG, "setMetadatasByUnity map size = " + map.size());
				setMetadata(map);
			}
		}

		/**
		 * Callbacks from the record manager; the internal recorderListener implements all five and
		 * forwards each to Unity under the same method name.
		 */
		public interface RecorderListener {

			/**
			 * 录制开始
			 */
			public void onRecordingStarted();

			/**
			 * 录制停止
			 */
			public void onRecordingStopped();

			/**
			 * 录制失败
			 * 
			 * @param errCode
			 *            错误码
			 * @param msg
			 *            错误说明
			 */
			public void onRecordingFailed(int errCode, String msg);

			/**
			 * 录制警告
			 * 
			 * @param warningCode
			 *            警告码
			 * @param msg
			 *            警告说明
			 */
			public void onRecordingWarning(int warningCode, String msg);

			/**
			 * 录制当前时间
			 * 
			 * @param second
			 */
			public void onRecordingTime(int second);

		}
	}

	// /////////////////////////Sharer////////////////////////////////////
	public static class Sharer {

		/**
		 * Upload lifecycle callbacks keyed by video id; the internal shareListener relays each one
		 * to Unity under the same method name.
		 */
		public interface SharerListener {

			public void onUploadPreparing(String videoId);

			public void onUploadPrepared(String videoId, String shareLink);

			public void onUploadStarted(String videoId);

			public void onUploadProgress(String videoId, float progress);

			public void onUploadCompleted(String videoId);

			public void onUploadFailed(String videoId, int errorCode, String errorMsg);
		}

		/**
		 * 注册Sharer监听
		 * 
		 * @param listener
		 */
		public static void registerListener(SharerListener listener) {
			// Ignored before initialize or after release.
			if (shareManager != null) {
				shareManager.addShareListener(listener);
			}
		}

		/**
		 * 取消注册Sharer监听
		 * 
		 * @param listener
		 */
		public static void unRegisterListener(SharerListener listener) {
			if (shareManager != null) {
				shareManager.removeShareListener(listener);
			}
		}

		/**
		 * 是否允许在非Wifi网络下分享时允许上传
		 * 
		 * @param allow
		 */
		public static void setNotWifiAllowShare(final boolean allow) {
			LogUtils.i(TAG, "setNotWifiAllowShare  start allow = " + allow);
			// The preference is saved even without a context; in that case canUpload is forced
			// false because the network cannot be checked.
			ShareConfig config = ShareConfig.getConfig(PACKAGE_NAME).setNotWifiCanUpload(allow);
			if (context != null ) {
				// checkNetWork gets the new allow value, not the previously stored one.
				if (AndroidUtils.checkNetWork(context, allow)) {
					config.setCanUpload(true);	
				} else{
					config.setCanUpload(false);
				}
			} else {
				config.setCanUpload(false);
			}			
			config.saveConfig(PACKAGE_NAME);
		}

		/**
		 * 发布视频文件
		 * 
		 * @param videoId
		 * @param videoPath
		 * @param title
		 * @param desc
		 */
		public static void publishVideo(String videoId, String videoPath, String title, String desc) {
			if (shareManager != null) {
				shareManager.publishVideo(videoId, videoPath, title, desc);
			}
		}

		/**
		 * 获取视频状态
		 * 
		 * @param videoId
		 * @return 分享管理未初始化时返回-1
		 */
		public static int getVideoStatus(String videoId) {
			if (shareManager != null) {
				return shareManager.getVideoStatus(videoId);
			}
			// -1 only signals a missing manager; any other value comes from ShareManager.
			return -1;
		}
	}

	/**
	 * 开启手机屏幕常亮
	 * 
	 */
	@SuppressWarnings("deprecation")
	private static void startWakeLock(Context context) {
		// Any earlier lock is released and dropped first, so repeated start events never stack
		// locks.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen at full brightness; ON_AFTER_RELEASE resets the
		// user-activity timer on release, so the screen stays on a little longer afterwards.
		wakeLock = pw.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				LYCore.class.getName());
		// Not reference counted, so one release frees it however many times acquire ran.
		wakeLock.setReferenceCounted(false);
		LogUtils.i(TAG, "Start Recording startWakeLock");
		// Acquired without a timeout; held until a stop, failure or release calls releaseWakeMode.
		wakeLock.acquire();
	}

	/**
	 * 取消屏幕常亮
	 */
	private static void releaseWakeMode() {
		// Does nothing when no lock exists; an unheld lock is only dropped, and the field ends
		// null either way.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				LogUtils.i(TAG, "Stop Recording releaseWakeMode");
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	/** 接收视频录制 */
	private static Recorder.RecorderListener recorderListener = new Recorder.RecorderListener() {

		@Override
		public void onRecordingStopped() {
			// Stop and failure both release the wake lock; only a stop counts toward the
			// recording-number statistic.
			sendMsgToUnity3D("onRecordingStopped", null);
			releaseWakeMode();
			StatUtils.onEvent(context, "youshixiu_record_num", "record_num");
		}

		@Override
		public void onRecordingStarted() {
			sendMsgToUnity3D("onRecordingStarted", null);
			startWakeLock(context);
			// equals is called on the saved quality, so the config must return a non-null value;
			// the UHD statistic is sent only when it matches VIDEO_QUALITY_UHD.
			if (RecordConfig.getConfig(PACKAGE_NAME).getVideoQuality().equals(RecordConfig.VIDEO_QUALITY_UHD)) {
				StatUtils.onEvent(context, "youshixiu_UHD_record", "UHD_record");
			}

		}

		@Override
		public void onRecordingFailed(int errCode, String msg) {
			// Failures and warnings share the errCode and errMsg JSON fields, so Unity tells them
			// apart only by the method name.
			sendMsgToUnity3D(
					"onRecordingFailed",
					new UnityMsgJsonBuiler().build().setErrCode(errCode).setErrMsg(msg).create());
			releaseWakeMode();
		}

		@Override
		public void onRecordingWarning(int warningCode, String msg) {
			sendMsgToUnity3D(
					"onRecordingWarning",
					new UnityMsgJsonBuiler().build().setErrCode(warningCode).setErrMsg(msg).create());
		}

		@Override
		public void onRecordingTime(int second) {
			// Sent for each time callback, with only the seconds field set.
			sendMsgToUnity3D("onRecordingTime",
					new UnityMsgJsonBuiler().build().setSeconds(second).create());
		}

	};

	/** 视频分享接口回调 */
	private static Sharer.SharerListener shareListener = new Sharer.SharerListener() {

		@Override
		public void onUploadProgress(String videoId, float progress) {
			LogUtils.d(TAG, "onUploadProgress");
			sendMsgToUnity3D("onUploadProgress",
					new UnityMsgJsonBuiler().build().setVideoId(videoId).setProgress(progress).create());
		}

		@Override
		public void onUploadPreparing(String videoId) {
			LogUtils.d(TAG, "onUploadPreparing");
			sendMsgToUnity3D("onUploadPreparing",
					new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
		}

		@Override
		public void onUploadPrepared(String videoId, String shareUrl) {
			LogUtils.d(TAG, "onUploadPrepared");
			sendMsgToUnity3D("onUploadPrepared",
					new UnityMsgJsonBuiler().build().setVideoId(videoId).setShareUrl(shareUrl).create());
		}

		@Override
		public void onUploadFailed(String videoId, int errorCode, String errorMsg) {
			LogUtils.d(TAG, "onUploadFailed");
			// Before reporting, canUpload is recomputed from the current network and the stored
			// off-Wi-Fi preference; this is skipped when context or PACKAGE_NAME is missing, as
			// before initialize.
			if ((context != null) && !TextUtils.isEmpty(PACKAGE_NAME)) {
				ShareConfig config = ShareConfig.getConfig(PACKAGE_NAME);
				config.setCanUpload(AndroidUtils.checkNetWork(context, config.isNotWifiCanUpload()))
						.saveConfig(PACKAGE_NAME);
			}
			sendMsgToUnity3D(
					"onUploadFailed",
					new UnityMsgJsonBuiler().build().setVideoId(videoId).setErrCode(errorCode).setErrMsg(errorMsg)
							.create());
			// The error message itself is used as the statistic label.
			StatUtils.onEvent(context, "youshixiu_upload_failed", errorMsg);
		}

		@Override
		public void onUploadCompleted(String videoId) {
			LogUtils.d(TAG, "onUploadCompleted");
			sendMsgToUnity3D("onUploadCompleted",
					new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
			StatUtils.onEvent(context, "youshixiu_upload_file", "upload_success");
		}

		@Override
		public void onUploadStarted(String videoId) {
			LogUtils.d(TAG, "onUploadStarted");
			sendMsgToUnity3D("onUploadStarted", new UnityMsgJsonBuiler().build().setVideoId(videoId)
					.create());
		}
	};

	/** 网络连接变化广播 */
	private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo.State networkInfo_wifi = null;
			NetworkInfo.State networkInfo_2g = null;
			// Only the canUpload flag is changed here; unlike initialize, the receiver never
			// resumes pending uploads.
			ShareConfig config = ShareConfig.getConfig(PACKAGE_NAME);

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// a device without Wi-Fi or mobile data has no NetworkInfo for it: its state stays null
			networkInfo_wifi = wifi == null ? null : wifi.getState();
			networkInfo_2g = mobile == null ? null : mobile.getState();
			LogUtils.d(TAG, "networkReceiver wifiState = " + networkInfo_wifi + ",mobileState = "
					+ networkInfo_2g);

			// Wi-Fi down and mobile up: canUpload copies the stored off-Wi-Fi preference, so true
			// allows upload and false blocks it.
			if ((networkInfo_wifi != null) && (networkInfo_2g != null)
					&& (NetworkInfo.State.CONNECTED != networkInfo_wifi) && (NetworkInfo.State.CONNECTED == networkInfo_2g)) {
				if (config.isNotWifiCanUpload()) {
					config.setCanUpload(true).saveConfig(PACKAGE_NAME);
				} else {
					config.setCanUpload(false).saveConfig(PACKAGE_NAME);
				}

			} else if ((networkInfo_wifi != null) && (networkInfo_2g != null)
					&& (NetworkInfo.State.CONNECTED != networkInfo_wifi) && (NetworkInfo.State.CONNECTED != networkInfo_2g)) {
				// Both network types reported and neither connected: uploads are blocked.
				config.setCanUpload(false).saveConfig(PACKAGE_NAME);

			} else if ((networkInfo_wifi != null) && (NetworkInfo.State.CONNECTED == networkInfo_wifi)) {
				// A connected Wi-Fi allows upload whatever the mobile state is; any other
				// combination, such as Wi-Fi down with no mobile NetworkInfo, leaves the saved
				// canUpload unchanged.
				config.setCanUpload(true).saveConfig(PACKAGE_NAME);

			}

		}

	};

	/**
	 * 给Unity3D客户端发送消息
	 * 
	 * @param methodName
	 * @param args
	 *            通过Json方式传递
	 */
	private static void sendMsgToUnity3D(String methodName, String args) {
		// Every internal listener calls this, so with the delegate off each event is dropped after
		// a verbose log.
		if (!isUnityDelegate) {
			LogUtils.v(TAG, " isUnityDelegate = false");
			return;
		}
		if (args == null) {
			// A null argument becomes an empty string because UnitySendMessage takes three
			// strings.
			args = "";
		}
		if (toUnityMethod != null) {
			try {
				// Invoked with a null receiver because UnitySendMessage is static, always
				// targeting the GameObject named in unity3dObj; exceptions are logged and not
				// rethrown to the recorder or uploader.
				toUnityMethod.invoke(null, unity3dObj, methodName, args);
			} catch (Exception e) {
				LogUtils.e(TAG, "Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
			}

		} else {
			LogUtils.e(TAG, "Cannot send message to Unity3D. Method is null");
		}
	}
}
