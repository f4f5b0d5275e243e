/*
 * Drives the upload of recorded videos for one package and keeps each video's share state in
 * dbShareMap. startShare checks the stored record and the upload config, marks a new video as
 * preparing and hands it to a ShareThread. The thread logs in, asks the server for the file's
 * status by MD5, and then either reuses the share URL, resumes missing parts, starts a new upload
 * or only combines the parts. Upload tasks report back through onTaskSharerListener, and each
 * call* override stores the new status before passing the event to the superclass.
 * continueFilesUpload sends every record that the store lists as undone back to publishVideo.
 */
package com.dordero.core.share;

import android.os.PowerManager;
import android.text.TextUtils;

import com.dordero.core.Constants;
import com.dordero.core.LYCore;
import com.dordero.core.RecordConfig;
import com.dordero.core.http.HttpJsonParser;
import com.dordero.core.http.HttpPostEntity;
import com.dordero.core.http.HttpResult;
import com.dordero.core.http.ParserResult;
import com.dordero.core.utils.AndroidUtils;
import com.dordero.core.utils.FileUtils;
import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.MetadataMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkShareManager extends ShareManager {

	private static final String TAG = SdkShareManager.class.getSimpleName();

	/**
	 * Per-package store of ShareFileInfo records keyed by video id. Every status change below is
	 * written here with insertOrUpdate, and getVideoStatus, isUploading and startShare read it
	 * back.
	 */
	private DBShareMap dbShareMap;

	/**
	 * Set only through setPowerManager and cleared in release; startWakeLock needs it before it
	 * can create mWakeLock.
	 */
	@Deprecated
	private PowerManager powerManager;
	@Deprecated
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The store is opened for the same package name given to the superclass, so records never mix
	 * between packages.
	 */
	protected SdkShareManager(String packageName) {
		super(packageName);
		LogUtils.d(TAG, "SdkShareManager ");
		dbShareMap = new DBShareMap(packageName);
	}

	@Override
	@Deprecated
	public void setPowerManager(PowerManager powerManager) {
		this.powerManager = powerManager;
	}

	/**
	 * The packageName argument is not read; records come from the store made for this manager's
	 * package. A null list means there is nothing to resume. Each record goes out with the
	 * continue flag set to true.
	 */
	@Override
	public void continueFilesUpload(String packageName) {
		List<ShareFileInfo> fileInfos = dbShareMap.getUndoneList();
		if (fileInfos != null) {
			LogUtils.d(TAG, "SdkShareManager getUndoneList size = " + fileInfos.size());

			for (ShareFileInfo fileInfo : fileInfos) {
				String videoId = fileInfo.getVideoId();
				publishVideo(videoId, fileInfo, true);
			}
		}
	}

	/**
	 * The list is created on first use. A listener already in the list is not added a second time.
	 */
	@Override
	public void addShareListener(LYCore.Sharer.SharerListener listener) {
		LogUtils.d(TAG, "addShareListener = " + listener);
		if (shareListeners == null) {
			shareListeners = new ArrayList<LYCore.Sharer.SharerListener>();
		}
		if (!shareListeners.contains(listener)) {
			shareListeners.add(listener);
		}
		LogUtils.d(TAG, "shareListeners = " + shareListeners);
	}

	/**
	 * Removing from a missing list, or removing an unknown listener, does nothing.
	 */
	@Override
	public void removeShareListener(LYCore.Sharer.SharerListener listener) {
		LogUtils.d(TAG, "removeShareListener = " + listener);
		if (shareListeners != null && shareListeners.contains(listener)) {
			shareListeners.remove(listener);
		}

	}

	/**
	 * A video with no stored record reports the UNKNOW value instead of failing, so callers need
	 * no null check.
	 */
	@Override
	public int getVideoStatus(String videoId) {
		LogUtils.d(TAG, "getVideoStatus videoId = " + videoId);

		ShareFileInfo shareInfo = dbShareMap.get(videoId);
		if (shareInfo != null) {
			return shareInfo.getStatus();
		} else {
			return ShareType.UNKNOW.value();
		}
	}

	@Override
	public ShareFileInfo getVideoInfo(String videoId) {
		return dbShareMap.get(videoId);
	}

	/**
	 * Any status other than ERROR, FINISH or UNKNOW counts as busy. The states set in this class,
	 * PREING, PREPARED and STARTUPLOAD, all count. A video with no record is not uploading.
	 */
	@Override
	public boolean isUploading(String videoId) {
		int status = getVideoStatus(videoId);
		return !(status == ShareType.ERROR.value() || status == ShareType.FINISH.value() || status == ShareType.UNKNOW.value());
	}

	/**
	 * Frees a held wake lock, drops the power manager and clears the listeners. The stored records
	 * are kept.
	 */
	@Override
	public void release() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}

		if (powerManager != null) {
			powerManager = null;
		}

		if (shareListeners != null) {
			shareListeners.clear();
		}
	}

	/**
	 * Storing ERROR makes isUploading false, so a later startShare can try the same video again.
	 * Listeners are still told when no record exists.
	 */
	@Override
	protected void callUploadFailed(String videoId, int errCode, String errMessage) {

		ShareFileInfo shareFileInfo = getVideoInfo(videoId);
		if (shareFileInfo != null) {
			LogUtils.w(TAG, "callException shareFileInfo = " + shareFileInfo.toString());
			shareFileInfo.setStatus(ShareType.ERROR.value());
			dbShareMap.insertOrUpdate(videoId, shareFileInfo);
		} else {
			LogUtils.w(TAG, "getShareModelMap() not have this obj");
		}

		super.callUploadFailed(videoId, errCode, errMessage);
	}

	/**
	 * Unlike the other callbacks, this one stores the record it is given instead of looking one
	 * up. This first insert is what lets getVideoInfo find a new video in every later callback.
	 * shareInfo must not be null.
	 */
	protected void callSharePreparing(String videoId, ShareFileInfo shareInfo) {
		LogUtils.i(TAG, "callSharePreparing : id = " + videoId);
		shareInfo.setStatus(ShareType.PREING.value());
		dbShareMap.insertOrUpdate(videoId, shareInfo);

		super.callUploadPreparing(videoId);
	}

	/**
	 * The URL is kept on the record, so getShareUrl can reuse it later and a finished video can
	 * report it again without a request.
	 */
	@Override
	protected void callUploadPrepared(String videoId, String url) {

		ShareFileInfo shareFileInfo = getVideoInfo(videoId);
		if (shareFileInfo != null) {
			shareFileInfo.setSharePath(url);
			shareFileInfo.setStatus(ShareType.PREPARED.value());

			dbShareMap.insertOrUpdate(videoId, shareFileInfo);
		}
		super.callUploadPrepared(videoId, url);
	}

	/**
	 * Progress is only forwarded. No status is stored for it.
	 */
	@Override
	protected void callUploadProgress(String videoId, float progress) {
		super.callUploadProgress(videoId, progress);

	}

	@Override
	protected void callUploadStarted(String videoId) {
		ShareFileInfo shareFileInfo = getVideoInfo(videoId);
		if (shareFileInfo != null) {
			shareFileInfo.setStatus(ShareType.STARTUPLOAD.value());
			dbShareMap.insertOrUpdate(videoId, shareFileInfo);
		} else {
			LogUtils.e(TAG, "callUploadStart unDoneList not has videoId = " + videoId);
		}
		super.callUploadStarted(videoId);
	}

	/**
	 * A FINISH status makes every later startShare for this video report the stored share path and
	 * return without uploading.
	 */
	@Override
	protected void onUploadCompleted(String videoId) {

		ShareFileInfo shareFileInfo = getVideoInfo(videoId);
		if (shareFileInfo != null) {
			shareFileInfo.setStatus(ShareType.FINISH.value());

			dbShareMap.insertOrUpdate(videoId, shareFileInfo);
		} else {
			LogUtils.d(TAG, "getShareModelMap() not have this obj");
		}

		super.onUploadCompleted(videoId);
	}

	/**
	 * The method is synchronized, so the isUploading check and the PREING write happen as one
	 * step. Two calls for the same new video therefore cannot both start a thread. When a record
	 * exists, it replaces the argument, so the thread works with the stored path, MD5 and share
	 * path.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected synchronized void startShare(ShareFileInfo fileInfo, boolean isContinue) {

		LogUtils.i(TAG, "startShare : isContinue = " + isContinue + ", fileInfo.id = " + fileInfo.getVideoId());

		ShareFileInfo shareFileInfo = getVideoInfo(fileInfo.getVideoId());
		if (shareFileInfo != null) {
			// A finished video only gets its stored URL reported again. No thread is started.
			if (shareFileInfo.getStatus() == ShareType.FINISH.value()) {
				super.callUploadPrepared(shareFileInfo.getVideoId(), shareFileInfo.getSharePath());
				return;
			} else {
				fileInfo = shareFileInfo;
			}
		}

		final ShareConfig objConfig = ShareConfig.getConfig(packageName);

		// When the config does not allow uploading, the video fails with
		// SHARE_NOT_WIFI_STOP_UPLOAD before any network work.
		if (!objConfig.isCanUpload()) {
			callUploadFailed(fileInfo.getVideoId(), SHARE_NOT_WIFI_STOP_UPLOAD, "not wifi can't upload");
			return;
		}

		// Resumed records skip the busy check. They may still hold an in-progress status, and
		// isUploading would treat that as an upload already running.
		if (!isContinue) {
			final String videoId = fileInfo.getVideoId();
			if (isUploading(videoId)) {
				return;
			}
			callSharePreparing(videoId, fileInfo);
		}

		// Each call starts its own thread for the network work, so startShare returns at once.
		final ShareThread shareThread = new ShareThread(fileInfo);
		shareThread.start();
	}

	/**
	 * uploadSwitch 0 selects UploadTask, and any other value selects QiNiuUploadTask, which takes
	 * the token. pathId names the XML and thumbnail files. A new upload goes on only when shareUrl
	 * is non-empty.
	 */
	class UploadConfig{
		public int uploadSwitch=0;
		public String token;
		public String pathId;
		public String shareUrl;
	}

	/**
	 * Runs one upload attempt for mShareInfo. Every failure on this path is reported through
	 * callUploadFailed, which also stores ERROR.
	 */
	private class ShareThread extends Thread {

		private ShareFileInfo mShareInfo;

		public ShareThread(ShareFileInfo shareInfo) {
			this.mShareInfo = shareInfo;
		}

		@Override
		public void run() {

			// Login comes first because the username is written onto the record. The status reply
			// carries the path id in msg, the status in code, the upload switch in hotobj and the
			// names of uploaded parts in obj.
			final String videoId = mShareInfo.getVideoId();

			User user = checkLogin();

			if (user == null) {
				callUploadFailed(videoId, SHARE_USER_NOT_LOGIN, "login fail");
				return;
			}

			mShareInfo.setUsername(user.getUsername());

			String videoMd5 = mShareInfo.getMD5();

			ParserResult fstatus = getFileStatus(videoMd5);

			String pathID = fstatus.getMsg();
			mShareInfo.setPathID(pathID);

			int fileStatus = fstatus.getCode();

			int upSwitch = 0;
			Object obj = fstatus.getHotobj();
			// The switch stays 0 when hotobj is missing or is not an Integer. The instanceof check
			// is false for null.
			if(obj != null && obj instanceof Integer){
				upSwitch = (Integer) obj;
			}
			LogUtils.i(TAG, "upSwitch = " + upSwitch);

			@SuppressWarnings("unchecked")
			List<String> filePartList = (List<String>) fstatus.getObj();

			checkFile(videoId, videoMd5, filePartList ,fileStatus, upSwitch);
		}

		/**
		 * Chooses the next step from the server's status code. In each case the share URL is
		 * fetched before any upload or combine.
		 */
		private void checkFile(String videoId, String videoMd5, List<String> filePartList ,int fileStatus, int upSwitch) {
			String shareUrl = "";
			switch (fileStatus) {
				// network error while querying the status
				case Constants.NETWORK_ERROR:
					LogUtils.d(TAG,"NETWORK_ERROR");
					callUploadFailed(videoId, SHARE_NETWORK_ERROR,"network error at getFileStatus");
					break;
				// file already exists on the server
				case Constants.FILE_ALREADY_EXISTS:
					shareUrl =getShareUrl(videoMd5);
					mShareInfo.setSharePath(shareUrl);
					// The status is set to FINISH only with a share URL. Without one, getShareUrl
					// has reported the failure, and a later startShare asks the server again.
					if (!TextUtils.isEmpty(shareUrl)) {
						callUploadPrepared(mShareInfo.getVideoId(),shareUrl);
						LogUtils.d(TAG, "FILE_ALREADY_EXISTS getShareUrl Success");
						mShareInfo.setStatus(ShareType.FINISH.value());
						dbShareMap.insertOrUpdate(videoId, mShareInfo);
					}

					break;
				// some parts already uploaded
				case Constants.FILES_SECTION_EXISTS:
					LogUtils.d(TAG, "FILES_SECTION_EXISTS.");
					LogUtils.d(TAG, "Loading result.getObj() = " + filePartList);
					if (filePartList != null) {
						LogUtils.d(TAG, "filePartName =" + filePartList);
					}

					shareUrl =getShareUrl(videoMd5);
					if (!TextUtils.isEmpty(shareUrl)) {
						callUploadPrepared(mShareInfo.getVideoId(),shareUrl);
						UploadConfig cfg = new UploadConfig();
						cfg.uploadSwitch = upSwitch;
						continueFileUpload(mShareInfo,filePartList,cfg);
					}

					break;
				// file not on the server yet
				case Constants.FILE_NOT_EXIST:
					LogUtils.d(TAG, "file not exist.");
					UploadConfig config = startNewShare(mShareInfo);
					if(config == null || TextUtils.isEmpty(config.shareUrl)){
						callUploadFailed(videoId, SHARE_FAILED_UNKNOWN, "network error at startNewShare");
						break;
					}
					uploadVideo(null, mShareInfo, config);
					break;
				// all parts uploaded, only combining is left
				case Constants.FILE_NEED_COMBINE:
					LogUtils.d(TAG, "file need combine.");
					callUploadProgress(mShareInfo.getVideoId(), 99.0f);
					shareUrl =getShareUrl(videoMd5);
					if (!TextUtils.isEmpty(shareUrl)) {
						callUploadPrepared(mShareInfo.getVideoId(), shareUrl);
					}
					combineVideo(mShareInfo);
					break;
				// Any other status code, including one the parser could not map, is reported as an
				// unknown failure.
				default:
					callUploadFailed(videoId, SHARE_FAILED_UNKNOWN, "network error at getFileStatus");
					break;
			}
		}

		/**
		 * A share path already on the record is reported and returned without a request. Otherwise
		 * the MD5 is posted, and any failure is reported before null is returned.
		 */
		private String getShareUrl(String videoMd5) {

			if(mShareInfo != null){
				String shareUrl = mShareInfo.getSharePath();
				if(!TextUtils.isEmpty(shareUrl)){
					callUploadPrepared(mShareInfo.getVideoId(), shareUrl);
					return shareUrl;
				}
			}

			String url = Constants.HOST + "/?s=uploadvideo/getShareUrl/key/";

			HttpResult result = HttpPostEntity.postGetShareUrl(url, videoMd5);
			if (result.getStatusCode() == 200) {
				ParserResult urlResult = HttpJsonParser.parseGetShareUrlResult(result.getResult());

				if (urlResult.isParserSuccess()) {
					ShareUrl curl = (ShareUrl)urlResult.getObj();
					String vurl = curl.getUrl();
					String shareUrl = vurl;
					// use the value of the second query parameter, dropping its 7-character prefix
					String[] tempUrl =vurl.split("&");
					if(tempUrl.length > 2 && tempUrl[1].length() > 7){
						shareUrl = tempUrl[1].substring(7);
					}
					LogUtils.d(TAG, "share_url = " + shareUrl);
					mShareInfo.setSharePath(shareUrl);
					return shareUrl;
				} else {
					callUploadFailed(mShareInfo.getVideoId(), SHARE_REQUEST_ERROR, "paser share url is failed!");
					return null;
				}
			} else {
				callUploadFailed(mShareInfo.getVideoId(), SHARE_NETWORK_ERROR, "network error at getShareUrl");
				return null;
			}
		}

		/**
		 * A transport failure is turned into Constants.NETWORK_ERROR, so checkFile reports a
		 * network error. Every other HTTP status, not only 200, goes to the parser.
		 */
		private ParserResult getFileStatus(String videoFile) {

			String url = Constants.HOST + "/?s=uploadvideo/getUploadStatus/key/" + videoFile;

			HttpResult result = HttpPostEntity.postGetStatus(url);

			ParserResult fstatus;
			if (result.getStatusCode() == HttpResult.NETWORK_ERROR) {
				fstatus = new ParserResult();
				fstatus.setCode(Constants.NETWORK_ERROR);
			} else {
				fstatus = HttpJsonParser.parseGetStatusResult(result.getResult());

				LogUtils.d(TAG, "onCallback getFileStatus: result.getMsg() = " + fstatus.getMsg());
				LogUtils.d(TAG, "getFileStatus is successful!\uff0cfileStatus = " + fstatus.getCode());
			}

			return fstatus;
		}

		/**
		 * Starts from switch 0 and replaces it only when the reply is 200, parses, and has code 1.
		 * A non-200 reply or an exception leaves the default. A new client is made on each call,
		 * so its connection manager is shut down in finally.
		 */
		private UploadConfig getFileUploadConfig(ShareFileInfo shareInfo){
			if(shareInfo == null){
				return null;
			}
			UploadConfig upConfig = new UploadConfig();
			upConfig.uploadSwitch=0;

			String path =	Constants.HOST + "/?s=uploadVideo/getSwitch/vname/"
					+shareInfo.getMD5()+".mp4"+"/md5key/"+shareInfo.getMD5();
			HttpPost http = new HttpPost(path);
			DefaultHttpClient client = new DefaultHttpClient(HttpPostEntity.getHttpParams());

			try {
				HttpResponse response = client.execute(http);
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					String rs = EntityUtils.toString(response.getEntity(),"utf-8");

					LogUtils.d(TAG, "getFileUploadWay rs received");

					ParserResult result = HttpJsonParser.parseUploadSwitch(rs);

					if(result.isParserSuccess() && result.getCode()==1){
						String data = (String)result.getObj();
						UploadConfig config = parseToUploadConfig(data);

						if(config != null){
							upConfig = config;
						} else {
							LogUtils.w(TAG, "parseToUploadConfig failed, use defalut mode. ");
							upConfig.uploadSwitch = 0;
						}
					}else{
						LogUtils.w(TAG, "getFileUploadWay failed, use defalut mode.");
						upConfig.uploadSwitch = 0;
					}
				}
			} catch (ClientProtocolException e) {
				LogUtils.w(TAG, "getFileUploadWay failed. "+e.getMessage());
				upConfig.uploadSwitch = 0;
			} catch (IOException e) {
				LogUtils.w(TAG, "getFileUploadWay failed. "+e.getMessage());
				upConfig.uploadSwitch = 0;
			} finally {
				client.getConnectionManager().shutdown();
			}
			return upConfig;
		}

		/**
		 * Posts the MD5 and parses only a 200 reply. A transport failure and another HTTP status
		 * are reported with different error codes.
		 */
		private String getPathId(ShareFileInfo info) {
			String url = Constants.HOST + "/?s=uploadvideo/getFileId/key/";

			HttpResult result = HttpPostEntity.postGetFileId(url, info.getMD5());
			String xmlID;

			ParserResult xmlIdResult = new ParserResult();
			if (result.getStatusCode() == 200) {
				String rs = result.getResult();

				LogUtils.d(TAG, "GetFileIdHttpPost : result = " + rs);
				xmlIdResult = HttpJsonParser.parseGetFileIdResult(rs);
			} else if (result.getStatusCode() == HttpResult.NETWORK_ERROR) {
				callUploadFailed(info.getVideoId(), SHARE_NETWORK_ERROR, "network error at getPathId");
				LogUtils.d(TAG, "network error at getPathId");

			} else {
				callUploadFailed(info.getVideoId(), SHARE_REQUEST_ERROR, "code = " + result.getStatusCode()
						+ " request error at getPathId");
				LogUtils.d(TAG, "code = " + result.getStatusCode() + " request error at getPathId");
			}

			// This path is reached even after a failed request. In that case xmlIdResult is a
			// fresh ParserResult, so the returned id is null, after failure was already reported.
			LogUtils.d(TAG, "get xml id is successful!");
			xmlID = (String)xmlIdResult.getObj();
			return xmlID;
		}

		/**
		 * Reads id, uptoken, is_qiniu and share_url in that order. A missing key throws and resets
		 * the switch to 0, but fields read before it stay set. Example: without "is_qiniu", pathId
		 * and token are kept, the switch is 0 and shareUrl is null.
		 */
		private UploadConfig parseToUploadConfig(String data){
			UploadConfig upConfig = new UploadConfig();
			if(TextUtils.isEmpty(data)){
				LogUtils.w(TAG, "data is null, use defalut mode");
				upConfig.uploadSwitch = 0;
			}else{
				try {
					JSONObject obj = new JSONObject(data);

					upConfig.pathId = obj.getString("id");
					upConfig.token = obj.getString("uptoken");
					upConfig.uploadSwitch = obj.getInt("is_qiniu");
					upConfig.shareUrl = obj.getString("share_url");
				} catch (JSONException e) {
					LogUtils.w(TAG, "JSONObject parse failed, use defalut mode.");
					upConfig.uploadSwitch = 0;
				}
			}
			return upConfig;
		}

		/**
		 * Steps run in order: config, path id, XML write, XML upload, share URL, thumbnail upload,
		 * prepared callback. Any failing step returns null after its failure has been reported.
		 */
		private UploadConfig startNewShare(ShareFileInfo shareInfo) {

			UploadConfig upConfig = getFileUploadConfig(shareInfo);
			// Only the default mode (switch 0) fetches a separate path id. The other mode uses the
			// id from the getSwitch response. Without a path id the share stops here.
			if(upConfig != null && upConfig.uploadSwitch == 0){
				upConfig.pathId = getPathId(mShareInfo);
				if (upConfig.pathId == null) {
					return null;
				}
			}

			String path = shareInfo.getVideoPath();
			String md5String = shareInfo.getMD5();

			// The path id names both the file created under DEFAULT_PATH and the XML and thumbnail
			// uploaded below.
			String pathId = String.valueOf(upConfig.pathId);
			mShareInfo.setPathID(pathId);
			FileUtils.createFile(RecordConfig.DEFAULT_PATH + File.separator, pathId);

			FileUtils.writeXMLfile(mShareInfo, ShareConfig.getConfig(packageName).getGameId(), MetadataMap.getMap(packageName)
					.get(mShareInfo.getMD5()));

			boolean rs = false;
			String url = "";

			// The XML goes to the receive endpoint with the MD5 when the switch is 1, and to the
			// default upload endpoint otherwise.
			if(upConfig.uploadSwitch == 1){
				url = Constants.HOST + "/?s=uploadvideo/receive/md5key/"+md5String;
			}else{
				url = Constants.HOST +"/?s=uploadvideo/upload";
			}

			LogUtils.i(TAG, "start upload xml file.");
			// The XML is read from .sys.xml under DEFAULT_PATH, named after the path id.
			rs = uploadFile(url, RecordConfig.DEFAULT_PATH + "/.sys.xml/" + pathId + ".xml", null, md5String);
			if(!rs){
				LogUtils.e(TAG, "upload xml file failed");
				return null;
			}
			if(upConfig != null){
				String shareUrl = getShareUrl(mShareInfo.getMD5());

				if(TextUtils.isEmpty(shareUrl)){
					return null;
				}

				upConfig.shareUrl = shareUrl;

				// The thumbnail always goes to the default upload endpoint as <pathId>.jpg. When
				// no thumbnail can be made, rs keeps the true from the XML upload, and the share
				// goes on without a picture.
				String picPath = AndroidUtils.createVideoThumbnail(path, false);
				if(!TextUtils.isEmpty(picPath)){
					LogUtils.i(TAG, "start upload image file.");
					rs = uploadFile(Constants.HOST +"/?s=uploadvideo/upload",picPath,pathId+".jpg",md5String);
				}

				if(!rs){
					LogUtils.e(TAG, "upload pictrue file failed.[picPath is empty]");
					return null;
				}

				callUploadPrepared(mShareInfo.getVideoId(), shareUrl);
			}
			mShareInfo.setSharePath(upConfig.shareUrl);
			return upConfig;
		}

		/**
		 * Returns true only for a 200 reply that parses successfully. Each false path has already
		 * called callUploadFailed, so callers only need to stop. rename and videoName are passed
		 * through to the post unchanged.
		 */
		private boolean uploadFile(String url, String filePath, String rename, String videoName){

			boolean rs = false;
			ParserResult parserResult = new ParserResult();

			File file = new File(filePath);
			if(file.exists()){
				HttpResult result = HttpPostEntity.postUploadEntity(url, filePath, rename, videoName);
				if (result.getStatusCode() == 200) {
					parserResult = HttpJsonParser.parseUploadFileResult(result.getResult());
					if (parserResult != null) {
						if (parserResult.isParserSuccess()) {
							rs = true;
						} else {
							callUploadFailed(mShareInfo.getVideoId(), SHARE_REQUEST_ERROR, "code = "+parserResult.getCode()+" at uploadXml");
						}
					} else {
						callUploadFailed(mShareInfo.getVideoId(), SHARE_REQUEST_ERROR, "result = null at uploadXml");
					}
				}else{
					callUploadFailed(mShareInfo.getVideoId(), SHARE_REQUEST_ERROR,
							"result getStatusCode = "+ result.getStatusCode()+" at uploadXml");
				}
			}else{
				callUploadFailed(mShareInfo.getVideoId(), SHARE_FILE_NOT_EXISTS, "xml not exists");
			}
			return rs;
		}
	}

	/**
	 * Callers that pass no config get a fresh UploadConfig with switch 0, so they always use
	 * UploadTask.
	 */
	@Override
	protected void continueFileUpload(final ShareFileInfo shareFileInfo, final List<String> filePartNames) {
		UploadConfig cfg = new UploadConfig();
		continueFileUpload(shareFileInfo, filePartNames, cfg);
	}

	@Override
	protected void uploadVideo(final List<Integer> fileParts, final ShareFileInfo shareFileInfo) {
		UploadConfig cfg = new UploadConfig();
		uploadVideo(fileParts, shareFileInfo, cfg);
	}

	/**
	 * The part number is the text between the last "_" and the last ".". For example, "x_3.mp4"
	 * gives 3. A name such as "a_b.mp4" gives "b", which is not all digits, so it is skipped. A
	 * null list resumes with an empty part list.
	 */
	protected void continueFileUpload(final ShareFileInfo mUploadingFile, final List<String> filePartNames
							, final UploadConfig config ) {

		List<Integer> fileParts = new ArrayList<>();
		if (filePartNames != null) {
			for (String partName : filePartNames) {
				final String tempString = partName.substring(partName.lastIndexOf("_") + 1, partName.lastIndexOf("."));
				if (tempString.matches("[0-9]+")) {
					fileParts.add(Integer.parseInt(tempString));
				}
			}
		}
		uploadVideo(fileParts, mUploadingFile,config);
	}

	/**
	 * Both task kinds report to onTaskSharerListener, so their events pass through this class's
	 * overrides and are stored.
	 */
	protected synchronized void uploadVideo(final List<Integer> fileParts, final ShareFileInfo shareFileInfo
			, final UploadConfig config) {
		if (config.uploadSwitch == 0){
			LogUtils.i(TAG, "uploadFile file = " + shareFileInfo.toString());
			final UploadTask task = new UploadTask(shareFileInfo.getVideoId(), packageName, shareFileInfo, fileParts);
			task.setUploadListener(onTaskSharerListener);
			task.startUpload();
		}else{
			QiNiuUploadTask task = new QiNiuUploadTask(config.token, shareFileInfo, packageName);
			task.setUploadListener(onTaskSharerListener);
			task.startUpload();
		}
	}

	/**
	 * Runs combineFile on the calling thread, which is the ShareThread when called from checkFile.
	 * completeUpload then receives its result. No part list is given.
	 */
	protected synchronized void combineVideo(final ShareFileInfo shareFileInfo) {
		LogUtils.i(TAG, "uploadFile file = " + shareFileInfo.toString());

		UploadTask task = new UploadTask(shareFileInfo.getVideoId(), packageName, shareFileInfo, null);
		task.setUploadListener(onTaskSharerListener);
		final boolean isCombineSuccessful = task.combineFile(shareFileInfo);
		task.completeUpload(isCombineSuccessful);
	}

	/**
	 * Sends task events into this class's overrides, so statuses are stored before listeners hear
	 * of them. onUploadPreparing calls the superclass callUploadPreparing, which stores nothing.
	 */
	private final LYCore.Sharer.SharerListener onTaskSharerListener = new LYCore.Sharer.SharerListener() {

		@Override
		public void onUploadProgress(String videoId, float percent) {
			callUploadProgress(videoId, percent);
		}

		@Override
		public void onUploadCompleted(String videoId) {
			LogUtils.d(TAG, "onUploadCompleted videoId = " + videoId);
			SdkShareManager.this.onUploadCompleted(videoId);
		}

		@Override
		public void onUploadStarted(String videoId) {
			callUploadStarted(videoId);
		}

		@Override
		public void onUploadPreparing(String videoId) {
			callUploadPreparing(videoId);
		}

		@Override
		public void onUploadPrepared(String videoId, String path) {
			callUploadPrepared(videoId, path);
		}

		@Override
		public void onUploadFailed(String videoId, int errCode, String errMessage) {
			callUploadFailed(videoId, errCode, errMessage);
		}
	};

	/**
	 * Returns early while the lock is held. The lock is not reference counted, so a single release
	 * frees it however often it was acquired. Without a power manager it only logs.
	 */
	@Deprecated
	private void startWakeLock() {

		if (mWakeLock != null)
			if (mWakeLock.isHeld()) {
				return;
			}

		if (powerManager != null) {
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, getClass().getName());
			mWakeLock.setReferenceCounted(false);
			LogUtils.i(TAG, "mWakeLock.acquire()");
			mWakeLock.acquire();
		} else {
			LogUtils.i(TAG, "powerManager not set");
		}
	}

	@Deprecated
	private void releaseWakeMode() {
		LogUtils.d(TAG, "close mWakeLock");
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	/**
	 * A user already logged in is taken from Authorizer.mUser. Otherwise initUser is tried, and
	 * its exception leaves null, which run reports as SHARE_USER_NOT_LOGIN.
	 */
	private User checkLogin() {
		User user = null;
		Authorizer authorizer = Authorizer.getInstance();
		if (!authorizer.checkLogin()) {
			try {
				user = authorizer.initUser();
			} catch (AuthorizerException e) {
				LogUtils.e(TAG, "share check login exception = " + e.getMessage());
			}
		} else {
			user = Authorizer.mUser;
		}
		return user;
	}
}
