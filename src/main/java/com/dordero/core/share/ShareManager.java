/*
 * Entry point for publishing videos: it validates a ShareFileInfo, hands it to the subclass's
 * startShare, and passes upload events on to registered listeners. One SdkShareManager is created
 * lazily and reused. Subclasses implement the upload steps and listener registration, and report
 * through the protected notifier methods, each of which calls every non-null listener in list
 * order. Failures reach listeners as onUploadFailed with one of the negative SHARE_ codes.
 */
package com.dordero.core.share;

import android.os.PowerManager;
import android.text.TextUtils;

import com.dordero.core.LYCore;
import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ShareManager {

	/**
	 * Negative error codes passed as errorCode to onUploadFailed; publishVideo itself emits -3, -4
	 * and -5.
	 */
	public static final int SHARE_NETWORK_ERROR = -1;
	public static final int SHARE_REQUEST_ERROR = -2;
	public static final int SHARE_FILE_NOT_EXISTS = -3;
	public static final int SHARE_UPLOADINGFILE_IS_NULL = -4;
	public static final int SHARE_UPLOADINGFILE_ARGS_ERROR = -5;
	public static final int SHARE_USER_NOT_LOGIN = -6;
	public static final int SHARE_NOT_WIFI_STOP_UPLOAD = -7;

	/**
	 * Generic failure code, separate from the -1 to -7 range.
	 */
	public static final int SHARE_FAILED_UNKNOWN = -100;

	private final static String TAG = ShareManager.class.getSimpleName();
	/**
	 * Shared instance, set once by getInstance and not replaced in this class.
	 */
	private static ShareManager manager;

	/**
	 * Listeners notified by the notifier methods; subclasses add and remove entries through the
	 * abstract addShareListener and removeShareListener.
	 */
	protected List<LYCore.Sharer.SharerListener> shareListeners = new ArrayList<LYCore.Sharer.SharerListener>();
	protected String packageName;

	/**
	 * Only the first call's packageName builds the manager. Later calls return the same instance
	 * and just log the argument they were given.
	 */
	public static ShareManager getInstance(String packageName) {
		if (manager == null) {
			LogUtils.i(TAG, "ShareManager = null , packageName = " + packageName + " start.");
			manager = new SdkShareManager(packageName);
		}
		LogUtils.i(TAG, "ShareManager = " + manager + " , packageName = " + packageName + " end.");
		return manager;
	}

	protected ShareManager(String packageName) {
		this.packageName = packageName;
		// A null or empty package name falls back to LYCore.PACKAGE_NAME, so subclasses always see
		// a package name set here.
		if (TextUtils.isEmpty(packageName)) {
			this.packageName = LYCore.PACKAGE_NAME;
		}
	}

	/**
	 * 发布视频
	 * 
	 * @param videoId
	 * @param videoPath
	 */
	public synchronized void publishVideo(String videoId, String videoPath, String title, String description) {
		ShareFileInfo shareFileinfo = new ShareFileInfo();
		shareFileinfo.setVideoPath(videoPath);
		shareFileinfo.setVideoId(videoId);
		shareFileinfo.setTitle(title);
		shareFileinfo.setDescription(description);
		// The MD5 is computed from the file at videoPath before the other overload validates the
		// record, and the whole call holds this manager's lock.
		shareFileinfo.setMD5(MD5Utils.getFileMd5(videoPath));
		publishVideo(videoId, shareFileinfo, false);
	}

	/**
	 * Checks run in order and stop at the first failure: a null record gives -4, an empty MD5 or
	 * empty path gives -5, and a missing file gives -3. For example, a record with MD5 set and
	 * videoPath "" reports -5 under the record's own videoId rather than the argument.
	 */
	public void publishVideo(String videoId, ShareFileInfo shareFile, boolean isContinue) {
		LogUtils.d(TAG, "publishVideo videoId = " + videoId);
		if (shareFile == null) {
			LogUtils.d(TAG, "share uploadingFile is null!");
			callUploadFailed(videoId, SHARE_UPLOADINGFILE_IS_NULL, "share uploadingFile is null!");
			return;
		}

		if (TextUtils.isEmpty(shareFile.getMD5())) {
			callUploadFailed(videoId, SHARE_UPLOADINGFILE_ARGS_ERROR, "share uploadingFile md5 error!");
			return;
		}

		String videoPath = shareFile.getVideoPath();
		if (TextUtils.isEmpty(videoPath)) {
			callUploadFailed(shareFile.getVideoId(), SHARE_UPLOADINGFILE_ARGS_ERROR, "share uploadingFile videoPath error!");
			return;
		}

		File videoFile = new File(videoPath);
		if (!videoFile.exists()) {
			callUploadFailed(videoId, SHARE_FILE_NOT_EXISTS, " videoFile is null ");
			return;
		}

		LogUtils.d(TAG, "publishVideo videoId = " + videoId + ",path = " + videoPath + ",title = " + shareFile.getTitle() + " , desc = " + shareFile.getDescription());
		// isContinue is passed through unchanged, and startShare decides how a resumed upload is
		// handled.
		startShare(shareFile, isContinue);
	}

	public abstract int getVideoStatus(String videoId);

	public abstract void continueFilesUpload(String userId);

	public abstract ShareFileInfo getVideoInfo(String videoId);

	protected abstract void startShare(ShareFileInfo uploadingFile, boolean isContinue);

	protected abstract void continueFileUpload(ShareFileInfo uploadingFile, List<String> urls);

	protected abstract void uploadVideo(List<Integer> videosId, ShareFileInfo uploadingFile);

	@Deprecated
	public abstract void setPowerManager(PowerManager powerManager);

	public abstract void addShareListener(LYCore.Sharer.SharerListener listener);

	public abstract void removeShareListener(LYCore.Sharer.SharerListener listener);

	public abstract void release();

	public abstract boolean isUploading(String videoId);

	protected void callUploadFailed(String videoId, int errorCode, String errorMsg) {
		LogUtils.e(TAG, "callException videoId = " + videoId + ", errorCode = " + errorCode + ", errorMsg = " + errorMsg);
		// Null entries in the list are skipped, and every notifier below follows the same pattern.
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadFailed(videoId, errorCode, errorMsg);
				}
			}
		}
	}

	protected void callUploadPreparing(String videoId) {
		LogUtils.d(TAG, "callSharePreparing videoId = " + videoId);
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadPreparing(videoId);
				}
			}
		}
	}

	protected void callUploadPrepared(String videoId, String url) {
		LogUtils.d(TAG, "callSharePrepared videoId = " + videoId + " , url = " + url);
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadPrepared(videoId, url);
				}
			}
		}
	}

	protected void callUploadProgress(String videoId, float progress) {
		LogUtils.d(TAG, "callUploadProgress videoId = " + videoId + " , progress = " + progress);
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadProgress(videoId, progress);
				}
			}
		}
	}

	protected void callUploadStarted(String videoId) {
		LogUtils.d(TAG, "callUploadStart videoId = " + videoId);
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadStarted(videoId);
				}
			}
		}
	}

	/**
	 * Named on* unlike the other notifiers, but it likewise forwards to each listener's
	 * onUploadCompleted.
	 */
	protected void onUploadCompleted(String videoId) {
		LogUtils.d(TAG, "callUploadCompleted videoId = " + videoId);
		if (shareListeners != null) {
			for (LYCore.Sharer.SharerListener s : shareListeners) {
				if (s != null) {
					s.onUploadCompleted(videoId);
				}
			}
		}
	}

}
