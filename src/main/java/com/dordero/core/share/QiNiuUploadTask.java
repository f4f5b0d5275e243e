/*
 * Uploads a local video to a remote storage service in resumable blocks and reports progress to a
 * listener. The constructor opens the file and counts its blocks; startUpload loads a per-MD5
 * record of blocks that already finished, and initBlocks queues the rest and starts a worker
 * thread. Each worker uploads a block as one mkblk request plus bput chunks, retrying on set
 * status codes. It then records the block and polls the next index. When every block is present,
 * the callback's onSuccess calls mkfile to join the block contexts, deletes the record, notifies
 * the app server and reports completion. The stream offset, uploaded byte count, finished-block
 * list and thread list are shared between threads under one lock.
 */
package com.dordero.core.share;

import android.os.Environment;

import com.dordero.core.Constants;
import com.dordero.core.LYCore;
import com.dordero.core.http.HttpPostEntity;
import com.dordero.core.utils.LogUtils;
import com.qiniu.auth.Authorizer;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask.Block;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.rs.UploadTaskExecutor;
import com.qiniu.utils.Crc32;
import com.qiniu.utils.Http;
import com.qiniu.utils.InputStreamAt;
import com.qiniu.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class QiNiuUploadTask {

	private static final String TAG = QiNiuUploadTask.class.getSimpleName();

	/**
	 * These codes reach the listener as the second argument of onUploadFailed, because
	 * callInterface passes its percent parameter there for ERROR events.
	 */
	public final static int ERROR_CODE_NETWORK = -1;
	public final static int ERROR_CODE_FILE_NOT_EXISTS = -2;
	public final static int ERROR_CODE_COMBINE_FAILED = -3;
	
	private final static int MODE_NORMAL = 0;

	//每个Block的大小（4M）
	private final static long BLOCK_SIZE = 4194304;
	private final static int MAX_UPLOAD_THREAD_COUNT = 5;

	private LYCore.Sharer.SharerListener uploadListener;
	
	/**
	 * callInterface forwards progress events only while this equals MODE_NORMAL.
	 */
	private int uploadStatus = MODE_NORMAL;
	
	private final static boolean IS_SIGLE_THREAD = true;
	
	private ShareFileInfo mShareFile;

	private Authorizer auth = null;
	/**
	 * Opened once in the constructor and read by every worker; each read sets an offset first,
	 * under lock. onSuccess closes it and sets it to null.
	 */
	protected InputStreamAt originIsa;
	/**
	 * The file's MD5 is the stored object's key; buildMkfileUrl appends it URL-safe Base64
	 * encoded.
	 */
	protected final String key;
	protected PutExtra extra;
	/**
	 * Blocks restored from the record file; getFromLastUploadedBlocks matches them to file blocks
	 * by index.
	 */
	private List<Block> lastUploadBlocks;

	/**
	 * Running count of bytes uploaded or restored. It is changed only through addUpLength under
	 * lock and drives the percentage in onProcess.
	 */
	private volatile long uploadLength = 0;
	protected volatile HttpPost post;
	/**
	 * Host for mkblk requests. uploadMkblk toggles it between UP_HOST and UP_HOST2; bput requests
	 * use the host returned in each response instead.
	 */
	private volatile String originHost = Conf.UP_HOST;
	/**
	 * Finished blocks: restored ones in index order, then uploaded ones as they complete. mkCtx
	 * joins their contexts in this list order, and the completion check compares its size with
	 * mTotalBlkCount.
	 */
	private final List<Block> mExistsBlocks = new ArrayList<Block>();
	
	//文件的总大小
	private long mFileSize;
	//文件总的Block数量
	private int mTotalBlkCount;
	//分块上传，为了获取断点上传的缓存，以便中断后可以继续上传
	private MyFileBlockRecord mBlockRecord;
	//正在上传的Block列表，Key为Block的index，值为当前上传的Content-Length
	private final HashMap<Integer, Long> mUploadingBlocks = new HashMap<Integer, Long>();
	
	private UploadTaskExecutor mExecutor;
	private String packageName;

	protected final CallBack callback = new CallBack() {
		// Runs once every block exists, either from initBlocks when all were restored or from the
		// last worker to finish. In both cases ret is null.
		@Override
		public void onSuccess(UploadCallRet ret) {
			// The file is no longer read after all blocks are uploaded, so the stream is released
			// before combining.
			if (originIsa != null) {
				originIsa.close();
				originIsa = null;
			}
			
			CallRet callRet = mkfile();
			LogUtils.d(TAG, "mkfile ret = "+(callRet == null ? null : callRet.toString()));
			if (callRet != null && !callRet.isOk()) {
				int statusCode = callRet.getStatusCode();
				// Any non-OK status other than 614 reports an error with code 0 and returns early,
				// leaving the record file so a later run can resume. A 614 status falls through
				// like success.
				if (statusCode != 614) {
					//上传失败
					callInterface(ShareType.ERROR, mShareFile.getVideoId(), 0, ret == null ? "" : ret.toString());
					return;
				}
			}
			
			// The record is deleted only after combining is accepted, so an interrupted or failed
			// combine keeps the cached block contexts.
			if (mBlockRecord != null) {
				mBlockRecord.remove();
			}
			
			// notifyServer runs synchronously on the calling thread before listeners hear FINISH.
			notifyServer(mShareFile);
			callInterface(ShareType.FINISH, mShareFile.getVideoId(), 0, ret == null ? "" : ret.toString());
		}

		@Override
		public void onProcess(long current, long total) {
			if (!isCancelled()){
				// Percent is truncated integer math; for a 10485760-byte file with one
				// 4194304-byte block done, 4194304*100/10485760 = 40.
				callInterface(ShareType.PROGRESS, mShareFile.getVideoId(), (int)(current * 100 / total), "");
			}
		}

		@Override
		public void onBlockSuccess(Block blk) {
			Integer idx = blk.getIdx();
			LogUtils.d(TAG, "onBlockSuccess blk = "+idx);
			// Appends the block to the record file so a restart skips it, then stops tracking its
			// in-flight byte count.
			if (mBlockRecord != null) {
				mBlockRecord.serialize(blk);
			}
			if (mUploadingBlocks.containsKey(idx)) {
				mUploadingBlocks.remove(idx);
			}
		}

		@Override
		public void onFailure(CallRet ret) {
			// Only the first failure reaches the listener, because cancel() is called right after.
			// Later failures see the flag set and stay silent, and upload() returns -1 at once for
			// every further request.
			if(!isCancelled()){
				callInterface(ShareType.ERROR, mShareFile.getVideoId(), ERROR_CODE_NETWORK, ret == null ? "" : ret.toString());
			}
			cancel();
		}
	};

	protected void setUploadListener(LYCore.Sharer.SharerListener uploadListener){
		this.uploadListener = uploadListener;
	}
	
	/**
	 * Maps the combine outcome to FINISH or ERROR with ERROR_CODE_COMBINE_FAILED, both keyed by
	 * video id, as every event of this task is.
	 */
	protected void completeUpload(boolean combineFile){
		if (combineFile) {
			callInterface(ShareType.FINISH, mShareFile.getVideoId(), 0, "combine file successed.");
		} else {
			callInterface(ShareType.ERROR, mShareFile.getVideoId(), ERROR_CODE_COMBINE_FAILED, "combine file failed.");
		}
	}
	
	/**
	 * Does nothing without a listener. For ERROR, percent carries the error code.
	 */
	private void callInterface(ShareType type, String videoId,int percent,String message){
		if(uploadListener != null){	
			switch (type) {
			case STARTUPLOAD:
				uploadListener.onUploadStarted(videoId);
				break;
			case PROGRESS:
				if (uploadStatus == MODE_NORMAL) {
					uploadListener.onUploadProgress(videoId, percent);
				}
				break;
			case FINISH:
				uploadListener.onUploadCompleted(videoId);
				break;
			case ERROR:
				uploadListener.onUploadFailed(videoId, percent, message);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Cancels mExecutor when one is set.
	 */
	protected synchronized void stopUpload(int mode){
		if (mExecutor != null) {
			mExecutor.cancel();
		}
	}

	/**
	 * The token goes into the Authorizer used by every request header. Params whose key starts
	 * with "x:" are later added to the mkfile URL.
	 */
	protected QiNiuUploadTask(String token, ShareFileInfo uploadingFile, String packageName) {
		this.packageName = packageName;
		this.mShareFile = uploadingFile;

		auth = new Authorizer();

		auth.setUploadToken(token);
		key = mShareFile.getMD5();
		extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		extra.params.put("x:a", "bb");

		// Logs only whether a token exists, never its value.
		LogUtils.d(TAG, "token = "+(auth.getUploadToken() == null ? null : "***"));
		try {
			originIsa = InputStreamAt.fromFile(new File(mShareFile.getVideoPath()));
			mFileSize = originIsa.length();
			// Ceiling division; a 10485760-byte file gives (10485760 + 4194303) / 4194304 = 3
			// blocks, the last one 2097152 bytes.
			mTotalBlkCount = (int) ((mFileSize + BLOCK_SIZE - 1) / BLOCK_SIZE); //ceil
		} catch (FileNotFoundException e) {
			// fromFile threw before assigning, so originIsa stays null and mTotalBlkCount stays 0;
			// initBlocks then returns without uploading.
			mFileSize = 0;
		}
	}

	/**
	 * Order matters: STARTUPLOAD is sent, then the resume record is loaded, then progress is reset
	 * for a fresh start, and finally initBlocks starts the workers. If every block was restored,
	 * combining runs on the caller's thread.
	 */
	protected void startUpload() {
		if (!new File(mShareFile.getVideoPath()).exists()) {
			callInterface(ShareType.ERROR, mShareFile.getVideoId(), ERROR_CODE_FILE_NOT_EXISTS, "file not exists");
			return;
		}

		if(mShareFile != null){
			callInterface(ShareType.STARTUPLOAD, mShareFile.getVideoId(), 0, null);
		}
		
		String md5 = mShareFile.getMD5();
		// The record file is named by the MD5, so resuming depends on file content, not path.
		mBlockRecord = new MyFileBlockRecord(md5);
		List<Block> blks = mBlockRecord.load();
		if (blks != null) {
			String s = "blks.size(): " + blks.size() + " ==> ";
			for (Block blk : blks) {
				s += blk.getIdx() + ", ";
			}
			String pre = s + "\r\n";
			LogUtils.d(TAG, "startUpload pre ="+pre);
			lastUploadBlocks = blks;
		}
		// On a resume, progress is not reset here; initBlocks reports restored bytes through
		// addUpLength instead.
		if (lastUploadBlocks == null || lastUploadBlocks.size() == 0) {
			//从头开始上传，应该把进度清空
			callInterface(ShareType.PROGRESS, mShareFile.getVideoId(), 0, null);
		}
		
		try {
			initBlocks();
		} catch (IOException e1) {
			// Read failures while building the first block are reported as ERROR_CODE_NETWORK,
			// keyed by video id.
			callInterface(ShareType.ERROR, mShareFile.getVideoId(), ERROR_CODE_NETWORK, "IO 异常");
		}
	}
	
	/**
	 * A single POST with the MD5 in the path. Failures and non-200 codes are only logged, with no
	 * retry, and the body is read only on 200.
	 */
	protected void notifyServer(ShareFileInfo fileInfo){
		HttpPost httpPost = new HttpPost(Constants.HOST+"/?s=uploadvideo/updateStatus/md5key/"+fileInfo.getMD5());
		DefaultHttpClient httpClient = new DefaultHttpClient(HttpPostEntity.getHttpParams());
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				int httpcode=httpResponse.getStatusLine().getStatusCode();
				if(httpcode == 200){
					String rs =EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					LogUtils.d(TAG, "notifyServer rs = "+rs);
				} else {
					LogUtils.w(TAG,  "notifyServer failed.  httpcode = "+httpcode);
				}
			} catch (ClientProtocolException e) {
				LogUtils.w(TAG,  "notifyServer failed. "+e.getMessage());
			} catch (IOException e) {
				LogUtils.w(TAG, "notifyServer failed. "+e.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	}

	/**
	 * mkfile and chunk uploads share this client; notifyServer builds its own DefaultHttpClient.
	 */
	protected HttpClient getHttpClient() {
		return Http.getHttpClient();
	}

	/**
	 * 设置取消上传标识，该方法调用后 {@link #isCancelled()} 会返回true
	 */
	public void cancel() {
		mCancel = true;
	}

	public boolean isCancelled() {
		return mCancel;
	}
	
	/**
	 * Read by upload() and uploadChunk() between requests, so workers stop at the next request
	 * boundary rather than mid-request.
	 */
	private boolean mCancel;

	/**
	 * 将未上传的Block放入队列，读取首个Block后启动上传线程
	 * @throws IOException
	 */
	private void initBlocks() throws IOException{
		if(originIsa == null){
			return;
		}		
		for (int i = 0; i < mTotalBlkCount; i++) {
			// The last block is shorter; for 10485760 bytes and i = 2, min(4194304, 10485760 -
			// 8388608) = 2097152.
			int length = (int) Math.min(BLOCK_SIZE, mFileSize - BLOCK_SIZE * i);
			// Restored blocks count toward progress right away; all others are queued in ascending
			// index order for the workers.
			Block blk = getFromLastUploadedBlocks(i);
			if (blk != null) {
				synchronized (lock) {					
					mExistsBlocks.add(blk);
				}
				addUpLength(length);
			} else {
				mUploadBlockQueue.offer(i);
			}
		}
		
		//已经都上传完了
		int needUploadBlockCounts = mTotalBlkCount - mExistsBlocks.size();
		// Everything was restored, so the upload combines directly. The size check keeps a
		// zero-block file from reaching onSuccess here.
		if (needUploadBlockCounts == 0 && mExistsBlocks.size() > 0) {
			callback.onSuccess(null);
			return;
		}
		
		int maxThreads = needUploadBlockCounts > MAX_UPLOAD_THREAD_COUNT ? MAX_UPLOAD_THREAD_COUNT : needUploadBlockCounts;
		maxThreads = 1;
		InputStreamAt.Input data = null;
		// Each started worker gets its first block's bytes read here. The remaining indices stay
		// in mUploadBlockQueue for workers to poll through uploadNextBlock.
		for (int j = 0; j < maxThreads; j++) {
			Integer blkIndex = mUploadBlockQueue.poll();
			if (blkIndex == null) {
				break;
			}
			
			int length = (int) Math.min(BLOCK_SIZE, mFileSize - BLOCK_SIZE * blkIndex);
			synchronized (lock) { //与上传线程共用同一把锁读取数据
				originIsa.setOffset(BLOCK_SIZE * blkIndex);//必须首先装配offset
				data = originIsa.readNext(length);
			}
			UploadBlockThread thread = new UploadBlockThread(data, blkIndex, length);
			mThreadList.add(thread);
		}
		
		synchronized (lock) {
			for (int j = 0; j < mThreadList.size(); j++) {
				//线程需要用lock中的数据，所以加锁防止线程在使用时错误的被更改
				mThreadList.get(j).start();
			}
		}
	}
	
	private CallRet uploadBlocks() throws IOException {
		if(originIsa == null){
			return null;
		}
		InputStreamAt.Input data = null;
		
		for (int i = 0; i < mTotalBlkCount; i++) {
			int length = (int) Math.min(BLOCK_SIZE, mFileSize - BLOCK_SIZE * i);
			Block blk = getFromLastUploadedBlocks(i);
			data = originIsa.readNext(length);
			if (blk != null) {
				synchronized (lock) {					
					mExistsBlocks.add(blk);
				}
				data = null;
				addUpLength(length);
				continue;
			}

			int needUploadBlockCounts = mTotalBlkCount - mExistsBlocks.size();
			int maxThreads = needUploadBlockCounts > MAX_UPLOAD_THREAD_COUNT ? MAX_UPLOAD_THREAD_COUNT : needUploadBlockCounts;
			for (int j = 0; j < maxThreads; j++) {
				UploadBlockThread thread = new UploadBlockThread(data, i, length);
				mThreadList.add(thread);
			}
			data = null;
			break;
		}
		
		synchronized (lock) {
			for (int j = 0; j < mThreadList.size(); j++) {
				//线程需要用lock中的数据，所以加锁防止线程在使用时错误的被更改
				mThreadList.get(j).start();
			}
		}
		
		return null;
	}
	
	/**
	 * Indices not yet taken by any worker; a concurrent queue, so poll needs no extra lock.
	 */
	private Queue<Integer> mUploadBlockQueue = new LinkedBlockingQueue<Integer>();
	/**
	 * Guards the stream offset and read pair, mExistsBlocks, uploadLength and mThreadList.
	 */
	private Object lock = new Object();
	/**
	 * Takes the next queued index, reads that block under lock and uploads it. Returns null when
	 * the queue is empty, which ends a worker's loop.
	 */
	private CallRet uploadNextBlock() throws IOException {
		if(originIsa == null){
			return null;
		}
		InputStreamAt.Input data = null;
		
		Integer blkIndex = mUploadBlockQueue.poll();
		if (blkIndex == null) {
			return null;
		}
		int length = (int) Math.min(BLOCK_SIZE, mFileSize - BLOCK_SIZE * blkIndex);
		synchronized (lock) {
			originIsa.setOffset(BLOCK_SIZE * blkIndex);
			data = originIsa.readNext(length);
		}
		CallRet ret = uploadBlock(data, blkIndex, length);
		data = null;
		return ret;
	}
	
	/**
	 * A block counts as done only after every chunk succeeds. Its Block keeps the ctx and host
	 * from the last chunk response, which mkfile later needs.
	 */
	private CallRet uploadBlock(InputStreamAt.Input data, int index, int length) throws IOException {
		ChunkUploadCallRet chunkRet = upBlock(index, length, data, Conf.CHUNK_TRY_TIMES);
		data = null;
		
		if (!chunkRet.isOk()) {
			return chunkRet;
		}

		Block nblk = new Block(index, chunkRet.getCtx(), length, chunkRet.getHost());
		synchronized (lock) {
			mExistsBlocks.add(nblk);
		}
		callback.onBlockSuccess(nblk);

		return chunkRet;
	}

	/**
	 * On failure, bytes already counted for this block are subtracted from progress. The whole
	 * block is retried, from its bytes read again, only for status 701, and time counts down to
	 * stop the recursion.
	 */
	private ChunkUploadCallRet upBlock(int index, int len, InputStreamAt.Input data, int time) throws IOException {
		ChunkUploadCallRet chunkRet = uploadChunk(index, data, len);

		if (!chunkRet.isOk()) {
			Integer blkIdx = index;
			if (mUploadingBlocks.containsKey(blkIdx)) {
				addUpLength(-mUploadingBlocks.get(blkIdx));
			}
			
			int statusCode = chunkRet.getStatusCode();
			if (statusCode == 701 && time > 0){
				chunkRet = null;
				// the failed try read the block's bytes through: the retry reads them again
				synchronized (lock) {
					originIsa.setOffset(BLOCK_SIZE * index);
					data = originIsa.readNext(len);
				}
				return upBlock(index, len, data, time - 1);
			}
		}		
		return chunkRet;
	}

	/**
	 * len may be negative to roll back progress. The sum is updated under lock, but onProcess is
	 * called outside it.
	 */
	private void addUpLength(long len) {
		synchronized (lock) {
			uploadLength += len;
		}
		callback.onProcess(uploadLength, mFileSize);
	}
	
	/**
	 * Always adds to the overall progress; the per-block count grows only if the index is already
	 * present in mUploadingBlocks.
	 */
	private void addContentLength(int blkIndex, int len) {
		Integer blkIdx = blkIndex;
		if (mUploadingBlocks.containsKey(blkIdx)) {
			long v = mUploadingBlocks.get(blkIdx);
			mUploadingBlocks.put(blkIdx, v + len);
		}
		addUpLength(len);
	}
	
	/**
	 * Linear scan; returns null when nothing was restored or the index is absent.
	 */
	private Block getFromLastUploadedBlocks(int idx) {
		if (lastUploadBlocks == null) {
			return null;
		}
		for (Block blk : lastUploadBlocks) {
			if (idx == blk.getIdx()) {
				return blk;
			}
		}
		return null;
	}

	/**
	 * The combine request goes to the host of the last block in mExistsBlocks.
	 */
	private CallRet mkfile() {
		List<Block> rets = mExistsBlocks;
		String ctx = "";
		String lastHost = "";
		synchronized (lock) {
			ctx = mkCtx(rets);
			lastHost = rets.get(rets.size() - 1).getHost();
		}
		return mkfile(ctx, lastHost, Conf.CHUNK_TRY_TIMES + 1);
	}

	/**
	 * Each context gets a leading comma, then the first is cut; ["a","b","c"] becomes ",a,b,c" and
	 * then "a,b,c".
	 */
	private String mkCtx(List<Block> rets) {
		StringBuffer sb = new StringBuffer();
		for (Block ret : rets) {
			sb.append(",").append(ret.getCtx());
		}
		return sb.substring(1);
	}

	/**
	 * Retries on 5xx other than 579, on 400 and on any exception, each using one from time.
	 * Starting from CHUNK_TRY_TIMES + 1 this allows up to CHUNK_TRY_TIMES + 2 attempts. After
	 * that, an exception is returned as a failed CallRet and any other result is returned.
	 */
	private CallRet mkfile(String ctx, String lastHost, int time) {
		try {
			String url = buildMkfileUrl(lastHost);
			HttpPost post = Util.newPost(url);
			post.setHeader("Authorization", "UpToken " + auth.getUploadToken());
			post.setEntity(new StringEntity(ctx));
			HttpResponse response = getHttpClient().execute(post);
			
			CallRet ret = Util.handleResult(response);
			int statusCode = ret.getStatusCode();
			if (statusCode != 579 && statusCode / 100 == 5 && time > 0) {
				return mkfile(ctx, lastHost, time-1);
			} else if(statusCode == 400 && time > 0){
				//无效的文件大小，重试一次
				return mkfile(ctx, lastHost, time-1);
			} else {
				return ret;
			}
		} catch (Exception e) {
			if(time > 0){
				return mkfile(ctx, lastHost, time-1);
			}
			return new CallRet(0, e);
		} 
	}

	/**
	 * Builds host/mkfile/<size>/key/<b64 key>[/mimeType/<b64>] and then /<name>/<b64 value> for
	 * each "x:" param. Other params are ignored.
	 */
	private String buildMkfileUrl(String lastHost) {
		StringBuilder url = new StringBuilder(lastHost + "/mkfile/" + mFileSize);
		if (key != null) {
			url.append("/key/").append(Util.urlsafeBase64(key));
		}
		if (extra.mimeType != null && extra.mimeType.trim().length() != 0) {
			url.append("/mimeType/").append(Util.urlsafeBase64(extra.mimeType));
		}
		if (extra.params != null) {
			for (Map.Entry<String, String> entry : extra.params.entrySet()) {
				if (entry.getKey().startsWith("x:")) {
					url.append("/").append(entry.getKey()).append("/")
							.append(Util.urlsafeBase64(entry.getValue()));
				}
			}
		}

		return url.toString();
	}

	/**
	 * The first chunk creates the block through mkblk, declaring the full block length. Later
	 * chunks go through bput using the previous response's ctx and offset, and count =
	 * ceil((length - FIRST_CHUNK) / CHUNK_SIZE). Cancellation is checked before each bput.
	 */
	ChunkUploadCallRet uploadChunk(int index, InputStreamAt.Input blkData, int length) throws IOException {
		int FIRST_CHUNK = Conf.FIRST_CHUNK, CHUNK_SIZE = Conf.CHUNK_SIZE;
		// tracked from 0 on each try, so a failed try takes its bytes back out of the progress
		mUploadingBlocks.put(index, 0L);
		int flen = Math.min(length, FIRST_CHUNK);
		ChunkUploadCallRet ret = uploadMkblk(length, blkData.readNext(flen));
		
		if (!ret.isOk()) {
			return ret;
		}
		addContentLength(index, flen);
		if (length > FIRST_CHUNK) {
			int count = (length - FIRST_CHUNK + CHUNK_SIZE - 1) / CHUNK_SIZE;
			for (int i = 0; i < count; i++) {
				if (isCancelled()) {			
					return new ChunkUploadCallRet(-1, "", Conf.PROCESS_MSG);
				}
				int start = (CHUNK_SIZE * i) + FIRST_CHUNK;
				int len = Math.min(length - start, CHUNK_SIZE);
				ret = uploadChunk(ret, blkData.readNext(len));
				if (!ret.isOk()) {
					return ret;
				}
				addContentLength(index, len);
			}
		}
		return ret;
	}
	
	private ChunkUploadCallRet uploadMkblk(long blkLength, byte[] chunkData) {
		return uploadMkblk(blkLength, chunkData, Conf.CHUNK_TRY_TIMES);
	}
	
	/**
	 * Retries are nested: upload() retries internally with the same time, and this method retries
	 * the whole mkblk again. A failure that needs a new address switches originHost before the next
	 * attempt.
	 */
	private ChunkUploadCallRet uploadMkblk(long blkLength, byte[] chunkData, int time) {
		String url = getMkblkUrl(blkLength);
		ChunkUploadCallRet ret =  upload(url, chunkData, time);

		if(!ret.isOk()){
			if(Util.needChangeUpAdress(ret)){
				originHost = Conf.UP_HOST.equals(originHost) ? Conf.UP_HOST2 : Conf.UP_HOST; //切换上传地址
			}
			
			if(time > 0){
				ret=null;
				return uploadMkblk(blkLength,chunkData, time -1);
			}
		}
		return ret;
	}

	/**
	 * Each bput URL comes from the previous response, so chunks of one block must go strictly in
	 * order.
	 */
	private ChunkUploadCallRet uploadChunk(ChunkUploadCallRet ret,
			byte[] chunkData) {
		String url = getBlkUrl(ret);
		return upload(url, chunkData, Conf.CHUNK_TRY_TIMES);
	}

	/**
	 * Returns -1 when cancelled, and a -1 result with a message when ShareConfig disallows
	 * uploading, without sending anything. An exception becomes status -1 if cancelled, otherwise
	 * 0.
	 */
	private ChunkUploadCallRet upload(String url, byte[] chunkData, int time) {
		try {
			if(isCancelled()){
				time = time - Conf.CHUNK_TRY_TIMES * 2;
				return new ChunkUploadCallRet(-1, "", Conf.PROCESS_MSG);
			}
			
			boolean canUpload = ShareConfig.getConfig(packageName).isCanUpload();
			if (!canUpload) {
				return new ChunkUploadCallRet(-1, "", "no wifi not allow upload.");
			}
			
			post = Util.newPost(url);
			post.setHeader("Authorization", "UpToken " + auth.getUploadToken());
			post.setEntity(buildHttpEntity(chunkData));
			HttpResponse response = getHttpClient().execute(post);

			ChunkUploadCallRet ret = new ChunkUploadCallRet(Util.handleResult(response));
			return checkAndRetryUpload(url, chunkData, time, ret);
		} catch (Exception e) {
			int status = isCancelled() ? -1 : 0;
			return new ChunkUploadCallRet(status, e);
		}
	}
	
	private HttpEntity buildHttpEntity(byte[] isa) throws IOException{
		return new ByteArrayEntity(isa);
	}

	/**
	 * 一次分片结束，校验这个分片，如果分片存在错误，会自动重传。
	 * @throws IOException
	 */
	private ChunkUploadCallRet checkAndRetryUpload(String url, byte[] chunkData, int time, ChunkUploadCallRet ret)
			throws IOException {
		// Failed responses are retried only for codes accepted by needPutRetry; any other failure
		// returns at once.
		if (!ret.isOk()) {
			if (time > 0 && needPutRetry(ret)) {
				return upload(url, chunkData, time - 1);
			} else {
				return ret;
			}
		}
		// A success is trusted only if the server's CRC32 matches the bytes sent. A mismatch
		// resends, and once time runs out it becomes a status-0 error.
		long crc32 = Crc32.calc(chunkData);
		if (ret.getCrc32() != crc32) {
			if (time > 0) {
				return upload(url, chunkData, time - 1);
			} else {
				return new ChunkUploadCallRet(0, "", "local's crc32 do not match.");
			}
		}
		return ret;
	}

	private boolean needPutRetry(ChunkUploadCallRet ret) {
		// Status 406, 996 and any 5xx count as retryable.
		if (ret.getStatusCode() == 406 || ret.getStatusCode() == 996 || ret.getStatusCode() / 100 == 5) {
			return true;
		}
		return false;
	}

	
	private String getMkblkUrl(long blkLength) {
		// Format host/mkblk/<blockLength>; the first chunk's bytes are the request body.
		return originHost + "/mkblk/" + blkLength;
	}

	private String getBlkUrl(ChunkUploadCallRet ret) {
		// Format host/bput/<ctx>/<offset>, all taken from the previous chunk's response.
		return ret.getHost() + "/bput/" + ret.getCtx() + "/"
				+ ret.getOffset();
	}
	
	/**
	 * Contract for resume records keyed by id: load gives null when none exists, serialize appends
	 * one finished block, and remove deletes the record.
	 */
	abstract static class BlockRecord {
		protected final String id;

		public BlockRecord(String id) {
			this.id = id;
		}

		public String getId() {
			return this.id;
		}

		public abstract List<Block> load();

		public abstract void serialize(Block blk);

		public abstract void remove();
	}
	
	/**
	 * Keeps one text file per id in a fixed cache folder on external storage, with one
	 * "idx,ctx,length,host" line per finished block.
	 */
	static class MyFileBlockRecord extends BlockRecord {
		private static String split = ",";
		private File file;
		
		public MyFileBlockRecord(String id) {
			super(id);
			initDir();
		}

		private void initDir() {
			File cdir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/youshixiu/");
			file = new File(cdir, "._qn_upload_cache");
			// At this point file is the cache directory, not the record; it is only redirected to
			// the id file below.
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(file, id);
		}

		/**
		 * The record file is created lazily, on the first block written.
		 */
		private void initFile() {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public List<Block> load() {
			if (!file.exists()) {
				return null;
			}
			FileReader freader = null;
			BufferedReader reader = null;
			try {
				ArrayList<Block> blks = new ArrayList<Block>();
				freader = new FileReader(file);
				reader = new BufferedReader(freader);
				String line = null;
				Block b = null;
				while ((line = reader.readLine()) != null) {
					b = fromCsv(line);
					if (b != null) {
						blks.add(b);
					}
					LogUtils.d("File Load", line);
				}
				return blks;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
				if (freader != null) {
					try {
						freader.close();
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		public void serialize(Block blk) {
			initFile();
			String l = toCsv(blk);
			BufferedWriter writer = null;
			try {
				// Opens in append mode, so each finished block adds a line and earlier ones stay.
				writer = new BufferedWriter(new FileWriter(file, true));
				writer.newLine();
				writer.write(l);
				LogUtils.d("File Write", l);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void remove() {
			if (file != null && file.isFile()) {
				file.delete();
			}
		}
		
		/**
		 * Lines with fewer than four fields, or bad numbers, give null; fields after the fourth
		 * are ignored.
		 */
		private Block fromCsv(String csv) {
			String[] s = csv.split(split);
			if (s.length >= 4) {
				try {
					int idx = Integer.parseInt(s[0]);
					String ctx = s[1];
					long length = Long.parseLong(s[2]);
					String host = s[3];
					
					Block block = new Block(idx, ctx, length, host);
					return block;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return null;
		}

		private String toCsv(Block b){
			// Example: Block(2, "c", 2097152, "h") becomes "2,c,2097152,h", the layout fromCsv
			// reads back.
			return b.getIdx() + split + b.getCtx() + split + b.getLength() + split + b.getHost();
		}
	}
	
	/**
	 * Uploads its assigned block and then keeps polling the queue. The thread that finishes last,
	 * with every block present, starts the combine step.
	 */
	class UploadBlockThread extends Thread {
		private InputStreamAt.Input data;
		private final int index, length;
		
		
		
		public UploadBlockThread(InputStreamAt.Input data, int index, int length) {
			super(String.valueOf(index));
			this.data = data;
			this.index = index;
			this.length = length;
		}



		@Override
		public void run() {
			CallRet ret = null;
			try {
				// After the first block succeeds, the loop drains the queue. A failure calls
				// onFailure, which sets the cancel flag, so later blocks fail at once without new
				// events until uploadNextBlock returns null.
				ret = uploadBlock(data, index, length);
				data = null;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				
				LogUtils.d(TAG, "uploadBlock["+index+"] ret = "+(ret == null ? null : ret.toString()));
				if (ret != null && ret.isOk()) {
					if (!isInterrupted()) {						
						
						do {
							try {
								ret = uploadNextBlock();
								if (ret != null && !ret.isOk()) {
									LogUtils.d(TAG, "uploadBlock ret = "+ret.toString());
									callback.onFailure(ret);
								} else {
									LogUtils.d(TAG, "uploadBlock ret = "+(ret == null ? null : ret.toString()));
								}
							} catch (IOException e) {
								// the polled block could not be read: the upload cannot complete
								callback.onFailure(new CallRet(0, e));
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						} while (ret != null);
					}
				} else {
					callback.onFailure(ret);
				}
			} catch (IOException e1) {
				callback.onFailure(new CallRet(0, e1));
			}
			
			// Leaves the thread list before the completion check, so only the last finishing
			// worker sees an empty list.
			synchronized (lock) {
				mThreadList.remove(this);
			}
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}

			// All three conditions must hold: no running workers, every block present, and at
			// least one block.
			if (mThreadList.size() == 0 && mExistsBlocks.size() == mTotalBlkCount && mTotalBlkCount > 0) {
				LogUtils.d(TAG, "UploadBlockThread onSuccess ["+index+"]");
				callback.onSuccess(null);
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + index;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			UploadBlockThread other = (UploadBlockThread) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (index != other.index) {
				return false;
			}
			return true;
		}

		private QiNiuUploadTask getOuterType() {
			return QiNiuUploadTask.this;
		}

	}
	/**
	 * Workers started by initBlocks. Each removes itself under lock when done, and an empty list
	 * is part of the completion check.
	 */
	private List<UploadBlockThread> mThreadList = new ArrayList<UploadBlockThread>();

}
