/*
 * Static helpers for an Android app: unit conversion, memory and storage queries, network and
 * permission checks, device and version info, and CPU and engine detection. The media helpers read
 * a video's duration with MediaMetadataRetriever. getMediaDuration turns it into text through
 * DateUtil.getCallTime. The createVideoThumbnail overloads grab a frame two-thirds of the way in
 * and scale it, and two of them save it as a JPEG beside the video. Every method is stateless; the
 * only field is the logging tag.
 */
package com.dordero.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtils {

	private static final String TAG = AndroidUtils.class.getSimpleName();

	/**
	 * A null view is ignored; otherwise the keyboard attached to the view's window token is
	 * dismissed.
	 */
	public static void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 
	 * @Title: px2dip
	 * @description 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 * @param content
	 * @param pxValue px
	 * @return int the exchanged number
	 */
	public static int px2dip(Context content, float pxValue) {
		// Divides by density and adds 0.5 before truncating, so the result rounds to the nearest
		// integer: density 2.0 and 15 px gives 7.5 + 0.5 = 8.
		final float scale = content.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 
	 * @Title: dip2px
	 * @description 根据手机的分辨率从 dp(像素) 的单位 转成为 px
	 * @param context
	 * @param dpValue dp
	 * @return int the exchanged number
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Uses the display density rather than a font scale, so this returns the same value as px2dip,
	 * and sp2px the same as dip2px.
	 */
	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().density;
		return (int) (spValue * fontScale + 0.5f);
	}

	public static float getAvailableMemory(Context context) {
		ActivityManager _activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		_activityManager.getMemoryInfo(minfo);

		// availMem is in bytes; dividing by 1024*1024 gives megabytes, e.g. 536870912 bytes
		// becomes 512.0.
		return (minfo.availMem) / (1024 * 1024f); // unit:M
	}
	
	/**
	 * 得到指定路径可用的容量大小
	 * 
	 * @param path
	 * @return the availableSize unit:byte
	 */
	private static long getAvailableSize(String path) {
		StatFs fileStats = new StatFs(path);
		fileStats.restat(path);
		// The cast to long comes before the multiply so large volumes don't overflow int:
		// 1,000,000 blocks of 4096 bytes is about 4.1e9, beyond int range. Available blocks
		// exclude the reserved blocks that free blocks still count, so this is what the app can
		// actually write.
		return (long) fileStats.getAvailableBlocks() * fileStats.getBlockSize(); // 注意与fileStats.getFreeBlocks()的区别
	}


	/**
	 * get sdcard available size
	 * @return the availableSize unit:MB
	 */
	public static float getSDAvailableSize() {
		// Returns 0 when external storage is not mounted, so 0 means either no storage or no free
		// space.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return getAvailableSize(Environment.getExternalStorageDirectory()
					.toString()) / (1024 * 1024f);
		}
		return 0;
	}

	/**
	 * 跟踪返回网络连接状态
	 * @return true 有网络连接 
	 */
	public static boolean isConnect(Context context) {
		// Reports true only when an active network exists and is both connected and in the
		// CONNECTED state; any exception counts as offline.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null)
				return false;

			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		} catch (Exception e) {
			return false;	
		}

		return false;
	}
	
	/**
	 * 检测当前网络是否是wifi。
	 * @param context
	 * @return true:wifi可用 false：wifi不可用
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 网络类型
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取多媒体的播放时长
	 * @param path
	 * @return 时长(格式如下02:06)
	 */
	public static String getMediaDuration(String path) {
		// "00:00" is returned whenever the duration is missing or any step throws; the retriever
		// is released in every case. A 126000 ms clip yields "02:06".
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String rt = "00:00";
		try {
			retriever.setDataSource(path);
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (!TextUtils.isEmpty(time)) {
				long duration = Long.parseLong(time);
				rt = DateUtil.getCallTime(duration);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
		}catch (RuntimeException e) {
			LogUtils.e(TAG, "RuntimeException = " + e.getMessage());
		}catch(Exception e){
			LogUtils.e(TAG, "exception = " + e.getMessage());
		}finally {
			try {
				retriever.release();
			} catch (RuntimeException | IOException e) {
				LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
			}
			
		}
		return rt;
	}

	/**
	 * 生成视频缩略图(原图,有问题容易oom) 目标视频名称不变，后缀名变为.jpg
	 * @param media 原视频路径
	 * @param p 缩放比率(values: 0.0 - 1.0)
	 * @return String 缩略图路径
	 */
	public static String createVideoThumbnail(String media, float p) {
		// Delegates with isShare false, so the JPEG is named by swapping ".mp4" for ".jpg".
		return AndroidUtils.createVideoThumbnail(media, p, false);
	}

	/**
	 * 生成缩放比率为0.5的视频缩略图
	 * @param media 原视频路径
	 * @param isShare 是否用于分享，是则后缀名变为jpg.jpg
	 * @return String 缩略图路径
	 */
	public static String createVideoThumbnail(String media, boolean isShare) {
		// Delegates with a fixed 0.5 scale, e.g. a 1280x720 frame is saved as 640x360.
		return AndroidUtils.createVideoThumbnail(media, 0.5f, isShare);
	}
	
	/**
	 * 生成视频缩略图，缩放比率为0.25
	 * @param media 原视频路径
	 * @return Bitmap 缩略图，失败时为null
	 * @see Bitmap
	 */
	public static Bitmap createVideoThumbnail(String media) {
		// Returns the scaled frame in memory and writes no file. The result is null when
		// retrieval, parsing or scaling fails, or when memory runs out.
		Bitmap bitmap = null;
		Bitmap newbm = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			retriever.setDataSource(media);
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is in milliseconds, while getFrameAtTime takes microseconds,
			// hence the *1000. For a 9000 ms video the frame is taken at 6,000,000 µs, two-thirds
			// of the way in.
			long duration = Long.parseLong(time);
			long videoLength = duration * 1000;
			bitmap = retriever.getFrameAtTime(videoLength * 2 / 3);
			Matrix matrix = new Matrix();
			float ratio = 0.25f;
			matrix.postScale(ratio, ratio);
			
			newbm = Bitmap
					.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			if (bitmap != null) {
				// The full-size frame is recycled once the scaled copy exists, so only the 25%
				// bitmap stays in memory.
				bitmap.recycle();
			}
		} catch (IllegalArgumentException e){
			
		} catch (RuntimeException e) {
			
		} catch (OutOfMemoryError e) {
			
		} finally {
			try { 
				retriever.release();
			} catch (RuntimeException | IOException e) {

			}
		}
		if (newbm == null) {
			return null;
		}

		return newbm;
	}

	/**
	 * 生成视频缩略图(原图,有问题容易oom) 目标视频名称不变，后缀名变为.jpg
	 * @param media 原视频路径
	 * @param p 缩放比率(values: 0.0 - 1.0)
	 * @param isShare 是否用于分享，是则后缀名变为jpg.jpg
	 * @return String 缩略图路径
	 */
	private static String createVideoThumbnail(String media, float p, boolean isShare) {
		// Same frame capture as the one-argument overload, but with a caller-given scale, and the
		// result is written to disk as a JPEG. It returns the JPEG path, or null if capture or
		// writing fails.
		Bitmap bitmap = null;
		Bitmap newbm = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			retriever.setDataSource(media);
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long duration = Long.parseLong(time);
			long videoLength = duration * 1000;
			LogUtils.d(TAG, "createVideoThumbnail : video length = " + videoLength);
			bitmap = retriever.getFrameAtTime(videoLength * 2 / 3);
			Matrix matrix = new Matrix();
			matrix.postScale(p, p);
			newbm = Bitmap
					.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (IllegalArgumentException e){
			LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
		} catch (RuntimeException e) {
			LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
		} finally {
			try { 
				retriever.release();
			} catch (RuntimeException | IOException e) {
				LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
			}
		}
		if (newbm == null) {
			return null;
		}

		// The name takes the place of the video's extension, whatever it is: /v/a.mp4 becomes
		// /v/ajpg.jpg when sharing, and /v/a.jpg otherwise, so the video is never written over.
		String name = media.replaceFirst("\\.[^./]*$", "");
		String path;
		if (isShare) {
			path = name + "jpg.jpg";
		} else {
			path = name + ".jpg";
		}

		File myCaptureFile = new File(path);
		BufferedOutputStream bos = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(myCaptureFile);
			bos = new BufferedOutputStream(fileOutputStream);
			// Quality 100 is the highest JPEG setting; flush pushes the buffered bytes to the file
			// before the streams close.
			newbm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();

		} catch (FileNotFoundException e) {
			// A file-open, write or memory failure returns null, so callers get a path only after
			// a complete write.
			LogUtils.e("FileNotFoundException!", "e = " + e.getMessage());
			return null;
		} catch (IOException e) {
			LogUtils.e(TAG, "e = " + e.getMessage());
			return null;
		}catch (OutOfMemoryError oom) {
			LogUtils.e("AndroidUtils", "OOM is Show ");
			return null;
		} finally {

			// The raw stream and the buffer are each closed in their own try, so a failure closing
			// one does not skip the other.
			try{
				if(fileOutputStream != null){
					fileOutputStream.close();
				}
				
			}catch(IOException e){

			} 
			try{
				
				if(bos != null){	
					bos.close();	
					bos = null;
				}
			}catch(IOException e){
				
			}
		}
		 LogUtils.d("AndroidUtils", "pic is finish!");
		return path;
	}
	
	
	/**
	 * 视频持续时间
	 * @param ms
	 * @return
	 */
	public static String formatDuration(long ms) {
		// Splits whole seconds into hours, minutes and seconds. 3725000 ms gives 3725 s, hour 1,
		// min 2, sec 5, giving "01:02:05". Hours are not capped at 24.
		long seconds = ms / 1000;
		int min, hour;
		min = (int) (seconds % 3600 / 60);
		hour = (int) (seconds / 3600);
		seconds = seconds % 3600 % 60;
		return String.format("%02d:%02d:%02d", hour, min, seconds);
	}

	/**
	 * 得到设备的品牌信息，并且格式化
	 * @return 
	 */
	public static String getPhoneInfo() {
		StringBuilder msg = new StringBuilder();
		String manu = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Joins the manufacturer and model with a hyphen.
		msg.append(manu).append("-").append(model);
		return msg.toString();
	}

	/**
	 * 获取Android系统版本号
	 * @return
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int toInt(String value) {
		// isDigitsOnly rejects signs and spaces, so "-5" gives 0. A digits-only value too large
		// for int, such as "99999999999", throws inside parseInt and also gives 0.
		if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static boolean toBoolean(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		try {
			// parseBoolean is true only for "true" in any letter case; every other string gives
			// false.
			return Boolean.parseBoolean(value);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * check network
	 * @param mContext
	 * @param isWifiCanUp
	 * @return
	 */
	public static boolean checkNetWork(Context mContext, boolean isWifiCanUp) {
		// 检测网络连接是否可用
		if (AndroidUtils.isConnect(mContext)) {
			// Returns true on any Wi-Fi connection. On a connected non-Wi-Fi network it returns
			// isWifiCanUp, and with no connection it always returns false.
			if (AndroidUtils.isWifiConnected(mContext)) {
				return true;
			} else {
				// 当前是非wifi网络
				if (isWifiCanUp) {
					// 没有了wifi连接的时候，检查 是否开启"非wifi网络可以数据上传"
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * get the version's name
	 * @return
	 */
	public static String getVersion(Context context) {
		// Falls back to "unknown" if the package lookup fails.
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "unknown";
		}
	}

	/**
	 * 指定权限
	 * 
	 * @param context 上下文
	 * @param permission 权限
	 * @return bln = true  可以使用指定权限否则不能
	 */
	public static boolean hasPermission(Context context, String permission) {
		try {
			// Checks the permission for this process's own pid and uid; a SecurityException is
			// treated as not granted.
			int flag = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
			if (flag != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			return true;			
		}catch (SecurityException e) {
			return false;
		}
		
	}

	/**
	 * Is there a SDcard?
	 * @return
	 */
	public static boolean hasSdcard() {
		// Mounted state is the only test; read-only media counts as absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 检测版本是否是API14及以上
	 * 
	 * @return true:支持
	 */
	public static boolean isSysVersionSupported()  {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * 检测CPU是否是armv7及以上架构并支持NEON
	 */
	public static boolean isArmeabiV7aNeon() {
		// Needs both an architecture number of 7 or more and a "neon" feature flag. The output is
		// scanned twice, once for the "CPU architecture" line and once for the "Features" line,
		// and each pass stops at the first match. Lines that don't split on ":" into exactly two
		// parts are skipped.
		String cmd = "cat /proc/cpuinfo";
		ShellUtils.CommandResult ret = ShellUtils.execCommand(cmd, false, true);
		// 命令返回结果：0表示正常
		if (0 == ret.result) {
			String rs = ret.successMsg;
			String[] cpuinfos = rs.split("\r\n");
			if (null != cpuinfos && 0 != cpuinfos.length) {
				int i = 0;
				boolean isArmeabiV7a = false;
				for (i = 0; i < cpuinfos.length; i++) {
					String info = cpuinfos[i].trim();
					String[] in = info.split(":");
					if (null == in || in.length != 2) {
						continue;
					}
					if (!"CPU architecture".equals(in[0].trim())) {
						continue;
					}
					try {
						String archStr = in[1].trim();
						// Digit runs are joined, so "7" gives 7 and "AArch64" gives 64. Text with
						// no digits leaves tmp empty, parseInt throws, and the architecture counts
						// as unsupported.
						Pattern p = Pattern.compile("\\d*");
						Matcher m = p.matcher(archStr);
						String tmp = "";
						while (m.find()) {
							String group = m.group();
							if (!TextUtils.isEmpty(group)) {
								tmp += group;
							}
						}
						int archNumber = Integer.parseInt(tmp);
						isArmeabiV7a = archNumber >= 7;
					} catch (NumberFormatException e) {
						// 解析架构失败
						isArmeabiV7a = false;
					}
					break;
				}
				// 获取不到Features标签时，默认不支持NEON
				boolean isNeon = false;
				for (i = 0; i < cpuinfos.length; i++) {
					String info = cpuinfos[i].trim();
					String[] in = info.split(":");
					if (null == in || in.length != 2) {
						continue;
					}
					if (!"Features".equals(in[0].trim())) {
						continue;
					}
					try {
						String features = in[1].trim();
						if (TextUtils.isEmpty(features)) {
							isNeon = false;
						} else {
							// The match ignores case and also succeeds when "neon" is part of a
							// longer flag name.
							if (features.toLowerCase().contains("neon")) {
								isNeon = true;
							}
						}
					} catch (NumberFormatException e) {
						// 解析架构失败
						isArmeabiV7a = false;
					}
					break;
				}
				LogUtils.i("isArmeabiV7a:" + isArmeabiV7a + ", isNeon:" + isNeon);
				if (isArmeabiV7a && isNeon) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isCocos2dx() {
		try {
			// Reports whether the named class is loadable; a failed lookup throws and is reported
			// as false. The same probe is used in isUnity3d.
			Class<?> cocos2dxClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			if (null == cocos2dxClass) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isUnity3d() {
		try {
			Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
			if (null == unityClass) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
