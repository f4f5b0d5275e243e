/*
 * Uploads one video file to a server in fixed-size parts over several worker threads, then asks
 * the server to combine them. startUpload builds the HTTP settings, counts the parts and queues
 * every part index the server does not already hold, then starts up to maxThread workers. Each
 * worker takes the next index from the shared queue under a lock, reads that slice from the shared
 * RandomAccessFile and posts it, retrying a set number of times. The last worker to end sends the
 * combine request if the queue is empty and reports the result to the listener. Any failed part or
 * a disabled upload setting goes through stopUpload instead, which interrupts every worker,
 * empties the queue, closes the file and reports one error.
 */
package com.dordero.core.share;

import com.dordero.core.Constants;
import com.dordero.core.LYCore;
import com.dordero.core.http.HttpJsonParser;
import com.dordero.core.http.ParserResult;
import com.dordero.core.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Equality and hash depend only on videoId, so two tasks for the same video id count as the same
 * task in any collection.
 */
public class UploadTask {
    private static final String TAG = UploadTask.class.getSimpleName();
    public boolean DEBUG = true;

    // 默认网络上传错误
    public static final int ERROR_CODE_NETWORK = -1;
    // 上传文件不存在
    public static final int ERROR_CODE_FILE_NOT_EXISTS = -2;
    // 合并视频失败
    public static final int ERROR_CODE_COMBINE_FAILED = -3;


    private static final int MODE_NORMAL = 0; // 正常模式
    private static final int MODE_NETWORK_CHANGE = 1; // 网络切换
    private static final int MODE_NETWORK_ERROR = 2; // 网络错误模式
    private static final int MODE_FINISHED = 3; // 上传已完成，不再上传

    private String videoId;
    private String md5;
    /**
     * Bytes per part; every part but the last is this size, and the last holds the remainder.
     */
    private int partSize = Constants.MAX_PARTS_LENGTH;
    private int connectionTimeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
    private int uploadTimeout = Constants.DEFAULT_UPLOAD_TIMEOUT;
    /**
     * Upper bound on workers; startUpload forces it to 1 in single-thread mode and never starts
     * more workers than there are queued parts.
     */
    private int maxThread = Constants.MAX_THREAD;
    /**
     * The live workers. Each worker removes itself in onEnd, and an empty list after that removal
     * marks the last worker, which finishes the task. The list also serves as the monitor for
     * starting, stopping and ending workers.
     */
    private List<UploadChildThread> threadList = new ArrayList<UploadChildThread>();
    private boolean isSingleThreadUpload = false;
    /**
     * Queue of part indices not yet taken, built by initParts and drained from the head by
     * getNextPart under lock. Empty at the end means every part was handed out, or the server
     * reported all parts present.
     */
    private List<Integer> parts;
    /**
     * Indices the server already holds, as given to the constructor; initParts leaves them out of
     * the queue.
     */
    private List<Integer> existsParts;
    /**
     * Built in startUpload and shared by every worker's client and the combine client, so
     * startUpload must run before any of them is created.
     */
    private BasicHttpParams params;
    /**
     * lock guards the queue and successPart; partLock keeps seek and read on the shared file
     * pointer together, so two workers cannot interleave and read each other's bytes.
     */
    private Object lock = new Object();
    private Object partLock = new Object();

    private File videoFile;
    private RandomAccessFile accessFile;

    private LYCore.Sharer.SharerListener uploadListener;

    private Callback callback = new Callback() {
        @Override
        public void onNetworkError() {
            stopUpload(MODE_NETWORK_ERROR);
        }

        @Override
        public void onEnd(Thread thread) {

            // Reached with the ending worker, or with null from startUpload when no worker was
            // started.
            if (null == threadList) {
                return;
            }
            boolean isLastThread;
            synchronized (threadList) {
                if (threadList.contains(thread)) {
                    if (!thread.isInterrupted()) {
                        thread.interrupt();
                    }
                    threadList.remove(thread);
                }
                // The size is read with the removal, so only the last thread to end goes on. The
                // combine request is made only when no threads remain and every queued part has
                // been taken.
                isLastThread = threadList.size() == 0;
            }

            if (isLastThread) {
                // A non-empty queue here means workers ended while parts were still waiting, so
                // the combine is not attempted.
                if (null != parts && parts.size() == 0) {
                    LogUtils.d(TAG, "upload finished.");
                    boolean isCombineSuccessful = combineFile(mShareFile);
                    completeUpload(isCombineSuccessful);
                } else {
                    LogUtils.d(TAG, "upload failed.");
                    callInterface(
                            ShareType.ERROR,
                            mShareFile.getVideoId(),
                            ERROR_CODE_NETWORK, "等待上传的数据与上传完成的数据不匹配，请重新上传");
                }
                // Runs on both paths, so the file is closed once the last worker has finished.
                clearPartsAndFile();
            }
        }
    };

    /**
     * Must be set before startUpload for the start, progress and end events to reach anyone.
     */
    protected void setUploadListener(LYCore.Sharer.SharerListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Reports FINISH with code 0 when the combine worked, else ERROR with
     * ERROR_CODE_COMBINE_FAILED.
     */
    protected void completeUpload(boolean isCombineSuccessful) {
        if (isCombineSuccessful) {
            callInterface(ShareType.FINISH, mShareFile.getVideoId(),
                    0, "combine file successed.");
        } else {
            callInterface(ShareType.ERROR, mShareFile.getVideoId(),
                    ERROR_CODE_COMBINE_FAILED, "combine file failed.");
        }
    }

    /**
     * Maps each event type to one listener method; for PROGRESS the code argument carries the
     * percent. Nothing happens while no listener is set.
     */
    private void callInterface(ShareType type, String videoId, int code, String msg) {
        if (null != uploadListener) {
            switch (type) {
                case STARTUPLOAD:
                    uploadListener.onUploadStarted(videoId);
                    break;
                case PROGRESS:
                    // Progress is reported only while the status is normal, so no progress event
                    // follows a stop.
                    if (uploadStatus == MODE_NORMAL) {
                        uploadListener.onUploadProgress(videoId, code);
                    }
                    break;
                case FINISH:
                    uploadListener.onUploadCompleted(videoId);
                    break;
                case ERROR:
                    uploadListener.onUploadFailed(videoId, code, msg);
                    break;
            }
        }
    }

    private interface Callback {
        void onNetworkError();
        void onEnd(Thread thread);
    }

    /**
     * stopUpload maps both network modes to MODE_NETWORK_ERROR, so this only ever holds
     * MODE_NORMAL, MODE_NETWORK_ERROR or MODE_FINISHED.
     */
    private int uploadStatus = MODE_NORMAL;
    private String packageName;

    private Integer partCount = 0;
    /**
     * Starts at the number of parts already on the server and grows as workers finish parts; the
     * progress percent is taken from it.
     */
    private Integer successPart = 0;

    /**
     * A null file info returns at once and leaves every field unset. A missing file returns before
     * accessFile is opened.
     */
    protected UploadTask(String videoId, String packageName, ShareFileInfo uploadingFile, List<Integer> existsParts) {
        if (null == uploadingFile) {
            LogUtils.d(TAG, "uploadingFile is null");
            return;
        }
        this.packageName = packageName;
        String videoUrl = uploadingFile.getVideoPath();
        videoFile = new File(videoUrl);
        this.videoId = videoId;
        this.existsParts = existsParts;
        mShareFile = uploadingFile;
        if (!videoFile.exists()) {
            callInterface(ShareType.ERROR, mShareFile.getVideoId(),
                    ERROR_CODE_FILE_NOT_EXISTS, "file not exists");
            return;
        }

        try {
            md5 = uploadingFile.getMD5();
            // The file is only read, so it is opened in "r" mode. Any FileNotFoundException is
            // swallowed, which leaves accessFile null.
            accessFile = new RandomAccessFile(videoUrl, "r");
        } catch (FileNotFoundException e) {
        }

    }

    private ShareFileInfo mShareFile;

    protected ShareFileInfo getUploadingFile() {
        return mShareFile;
    }

    protected String getVideoId() {
        return videoId;
    }

    protected int getPartCount() {
        return partCount;
    }

    protected void setSingleThreadUpload(boolean isSingleThreadUpload) {
        this.isSingleThreadUpload = isSingleThreadUpload;
    }

    protected void setParts(List<String> parts) {
    }

    /**
     * Counts the indices still queued; parts is built by startUpload, so this needs startUpload to
     * have run.
     */
    protected int getPart() {
        int part;
        synchronized (parts) {
            part = parts.size();
        }
        return part;
    }

    protected void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    protected String getMD5() {
        return md5;
    }

    protected void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    protected void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    protected void setUploadTimeout(int uploadTimeout) {
        this.uploadTimeout = uploadTimeout;
    }

    /**
     * 停止上传文件，
     *
     * @param mode 传入上次上传模式
     * @see #MODE_NORMAL 正常模式
     * @see #MODE_NETWORK_CHANGE 网络变化造成
     * @see #MODE_NETWORK_ERROR 网络错误模式
     * @see #MODE_FINISHED 上传已经完成模式
     */
    protected synchronized void stopUpload(int mode) {
        if (null == threadList) {
            return;
        }
        if (threadList.size() == 0) {
            return;
        }
        if (mode == MODE_NETWORK_ERROR) {
            uploadStatus = MODE_NETWORK_ERROR;
        } else if (mode == MODE_NETWORK_CHANGE) {
            uploadStatus = MODE_NETWORK_ERROR;
        } else if (mode == MODE_FINISHED) {
            uploadStatus = MODE_FINISHED;
            return;
        }
        // The list is locked as onEnd locks it, so an ending thread does not remove itself mid-loop.
        synchronized (threadList) {
            for (Thread thread : threadList) {
                if (!thread.isInterrupted()) {
                    thread.interrupt();
                }
            }
            threadList.clear();
        }
        clearPartsAndFile();
        // The error code passed on is the mode itself, 1 for a network change or 2 for a network
        // error, not one of the ERROR_CODE constants.
        callInterface(ShareType.ERROR, mShareFile.getVideoId(),
                mode, "upload file failed mode = " + mode);
    }

    protected void startUpload() {
        params = new BasicHttpParams();
        // Waits at most 1000 ms for a connection from the connection manager.
        ConnManagerParams.setTimeout(params, 1000);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, uploadTimeout);
        partCount = getPartsCount(videoFile.length());
        int waitUploadParts = initParts();
        // Example: 10 parts with 3 already on the server leaves 7 queued, so successPart starts at
        // 3 and the first progress event is 30.
        successPart = partCount - waitUploadParts;
        LogUtils.i(TAG, "waitUploadParts = " + waitUploadParts);
        if (null != mShareFile) {
            callInterface(ShareType.STARTUPLOAD,
                    mShareFile.getVideoId(), 0, null);
            callInterface(ShareType.PROGRESS,
                    mShareFile.getVideoId(), calculateProgress(), null);
        }
        if (isSingleThreadUpload) {
            maxThread = 1;
        }
        // Example: maxThread 3 with 2 queued parts starts 2 workers; with 0 queued parts none
        // start.
        for (int i = 0; i < maxThread; i++) {
            if (i >= partCount || i >= parts.size()) {
                // 没有更多待上传的分片
                break;
            }

            UploadChildThread childThread = new UploadChildThread(callback, "threadName " + i);
            threadList.add(childThread);
        }
        synchronized (threadList) {
            // Workers refuse to send a part unless the status is normal, so it is set before any
            // of them starts.
            uploadStatus = MODE_NORMAL;
            for (UploadChildThread uploadChildThread : threadList) {
                if (null != uploadChildThread && !uploadChildThread.isInterrupted()) {
                    uploadChildThread.start();
                }
            }
        }
        // No part to send (all on the server, or an empty file): no thread ends, so the task ends here.
        if (threadList.isEmpty()) {
            callback.onEnd(null);
        }
    }

    private int calculateProgress(){
        // A zero part count gives 0 rather than dividing by zero; 4 of 4 parts gives 100.
        return partCount == 0 ? 0 : successPart * 100 / partCount;
    }

    /**
     * Queues 0 to partCount-1 in order, then drops each existing index. remove(Integer) removes by
     * value, not by position, and indices outside the range are ignored. Example: 5 parts with [1,
     * 3] present gives [0, 2, 4] and returns 3.
     */
    private int initParts() {
        parts = new ArrayList<Integer>();
        for (int i = 0; i < partCount; i++) {
            parts.add(i);
        }
        if (null != existsParts) {
            for (Integer existsPart : existsParts) {
                if (parts.contains(existsPart)) {
                    parts.remove(existsPart);
                }
            }
        }
        return parts.size();
    }

    /**
     * Returns the bytes of one part, or null if seeking or reading fails; the caller turns null
     * into result -2, which is retried.
     */
    private byte[] getPartData(int part) {
        byte[] data;
        synchronized (partLock) {
            try {
                // The offset is computed in long, so parts past Integer.MAX_VALUE bytes are found.
                accessFile.seek((long) part * partSize);
                int size;
                // Example: a 2500-byte file with 1000-byte parts has 3 parts, and part 2 reads the
                // last 500 bytes.
                if ((partCount - 1) == part) {
                    long over = videoFile.length() % partSize;
                    // 文件长度正好是分片大小的整数倍时，最后一片为完整分片
                    size = over == 0 ? partSize : (int) over;
                    data = new byte[size];
                } else {
                    size = partSize;
                    data = new byte[size];
                }
                accessFile.read(data);
            } catch (IOException e) {
                LogUtils.e(TAG, "getPartData failed", e);
                return null;
            }
        }
        return data;
    }

    /**
     * Ceiling division: 2500 bytes with 1000-byte parts gives 3, 3000 gives 3, and an empty file
     * gives 0.
     */
    private int getPartsCount(long fileSize) {
        return (int) (fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1);
    }

    /**
     * Takes the head index under lock, so no two workers get the same part and parts go out in
     * ascending order. Returns -1 when the queue is empty, which ends the worker's loop.
     */
    private Integer getNextPart(String name) {
        int next = -1;
        synchronized (lock) {
            if (parts.size() > 0) {
                next = parts.get(0);
                parts.remove(0);
            }
        }
        return next;
    }

    /**
     * Runs under lock so no worker takes an index while the queue is cleared. The file is closed
     * only when the queue exists, that is after startUpload.
     */
    private void clearPartsAndFile() {
        synchronized (lock) {
            if (null != parts) {
                parts.clear();
                if (null != accessFile) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "accessFile close failed " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Asks the server to join the parts stored under the file's MD5. Returns true only for HTTP
     * 200 with a parsed result whose code is 1; any other status, code or exception gives false.
     * The client is shut down on every path.
     */
    protected boolean combineFile(ShareFileInfo fileInfo) {

        HttpPost postRequest = new HttpPost(Constants.HOST + "/?s=uploadvideo/coalition/key/" + fileInfo.getMD5());
        DefaultHttpClient http = new DefaultHttpClient(params);
        try {
            HttpResponse result = http.execute(postRequest);

            int code = result.getStatusLine().getStatusCode();
            if (code == 200) {
                String rs = EntityUtils.toString(result.getEntity(), "utf-8");
                LogUtils.d(TAG, "combineFile rs = " + rs);
                ParserResult parserResult = HttpJsonParser.parseUploadResult(rs);
                if (parserResult.isParserSuccess() && parserResult.getCode() == 1) {
                    return true;
                }else{
                	LogUtils.w(TAG, "combineFile failed. [code = "+parserResult.getCode()+", "+parserResult.isParserSuccess()+"]");
                }
            }
            LogUtils.w(TAG, "combineFile failed.  httpcode = " + code);
        } catch (ClientProtocolException e) {
        	LogUtils.w(TAG, "combineFile failed. "+e.getMessage());
        } catch (IOException e) {
        	LogUtils.w(TAG, "combineFile failed. "+e.getMessage());
        } finally {
            http.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * One upload worker with its own HTTP client, built from the shared params, so clients are not
     * shared between threads.
     */
    private class UploadChildThread extends Thread {
        private Callback uploadCallback;
        private HttpClient httpClient;
        private String threadName;

        public UploadChildThread(Callback callback, String name) {
            this.uploadCallback = callback;
            this.httpClient = new DefaultHttpClient(params);
            this.threadName = name;
        }

        @Override
        public void run() {
            int part = 0;
            // Loops until the queue returns -1 or the thread is found interrupted.
            while ((part = getNextPart(threadName)) != -1) {
                if (isInterrupted()) {
                    break;
                }
                LogUtils.i(TAG, "part start upload part = " + part);
                // Before each part, the package's upload setting is read; when uploading is not
                // allowed, the whole task stops as a network change.
                boolean isCanUpload = ShareConfig.getConfig(packageName).isCanUpload();
                LogUtils.i(TAG, "network change = " + isCanUpload);
                if (!isCanUpload) {
                    LogUtils.i(TAG, "network change stop upload thread");
                    // 退出上传，清除本地分片数据
                    stopUpload(MODE_NETWORK_CHANGE);
                    httpClient.getConnectionManager().shutdown();
                    return;
                }

                HttpPost httpPost = new HttpPost(Constants.HOST + "/?s=uploadvideo/upload");
                try {
                    LogUtils.d(TAG, httpPost.getURI().toString());
                    boolean isUploadSuccessed = uploadFile(httpPost, part, Constants.UPLOAD_FAILED_TRY_COUNT);
                    if (!isUploadSuccessed) {
                        LogUtils.e(TAG, "uploadFile isUploadSuccessed = false call stopUpload");
                        // A part that fails after all retries stops the whole task, not just this
                        // worker.
                        stopUpload(MODE_NETWORK_ERROR);
                    } else {
                        synchronized (lock) {
                            // Several workers finish parts at once, so the count is raised under
                            // the queue lock.
                            successPart++;
                        }
                        callInterface(ShareType.PROGRESS,
                                mShareFile.getVideoId(),
                                calculateProgress(),
                                null);
                    }
                } finally {
                    // A new request is built for each part, and it is aborted afterwards so it
                    // holds nothing once the part is done.
                    if (!httpPost.isAborted()) {
                        httpPost.abort();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
            httpClient.getConnectionManager().shutdown();
            // After a stop, stopUpload has already cleared the list and reported the error, so
            // only a normal end reports to onEnd and may lead to the combine.
            if (uploadStatus == MODE_NORMAL) {
                uploadCallback.onEnd(this);
            }
        }

        /**
         * Retries by recursion, lowering tryCount after each failed attempt. With a count of 3,
         * attempts run at 3, 2 and 1, and the call at 0 stops the task and returns false. An
         * interrupt returns false without a retry.
         */
        private boolean uploadFile(HttpPost httpPost, int part, int tryCount) {
            if (uploadStatus == MODE_FINISHED) {
                LogUtils.e(TAG, "uploadFile uploadStatus == MODE_FINISHED stopUpload part = " + part);
                return false;
            }
            if (tryCount == 0) {
                LogUtils.e(TAG, "uploadFile tryCount == 0 stopUpload part = " + part);
                // The caller then calls stopUpload again on false, but that call finds the worker
                // list empty and returns at once.
                stopUpload(MODE_NETWORK_ERROR);
                return false;
            }
            if (uploadStatus != MODE_NORMAL) {
                LogUtils.e(TAG, "uploadFile uploadStatus != MODE_NORMAL stopUpload part = " + part);
                return false;
            }
            try {
                int rs = uploadFile(httpPost, part);
                switch (rs) {
                // Per the log lines, 1 means the part was stored and 2 means the server already
                // had it; both count as success.
                case 1:
                case 2:
                    if (rs == 1) {
                        LogUtils.d(TAG, "part : " + part + " uploaded");
                    } else {
                        LogUtils.i(TAG, "already uploaded part : " + part);
                    }
                    return true;
                // Code 3 means every part is on the server. The queue is cleared, so the other
                // threads find no more work; the file is closed when the last of them ends.
                case 3:
                    synchronized (lock) {
                        parts.clear();
                    }
                    LogUtils.i(TAG, "all part uploaded.");
                    return true;
                // Any other code is retried with the same request: -1 for a non-200 status or an
                // unparsed body, -2 for an unreadable part, or an unknown server code.
                default:
                    tryCount--;
                    LogUtils.d(TAG, "part = " + part + "tryCount = " + tryCount);
                    return uploadFile(httpPost, part, tryCount);
                }
            } catch (UnsupportedEncodingException e) {
                LogUtils.w(TAG, "upload UnsupportedEncodingException [part = " + part + "]" + e.getMessage());
                tryCount--;
                LogUtils.d(TAG, "part = " + part + "tryCount = " + tryCount);
                return uploadFile(httpPost, part, tryCount);
            } catch (ClientProtocolException e) {
                LogUtils.w(TAG, "upload ClientProtocolException [part = " + part + "]" + e.getMessage());
                tryCount--;
                LogUtils.d(TAG, "part = " + part + "tryCount = " + tryCount);
                return uploadFile(httpPost, part, tryCount);
            } catch (IOException e) {
                LogUtils.w(TAG, "upload IOException [part = " + part + "]" + e.getMessage());
                tryCount--;
                LogUtils.d(TAG, "part = " + part + "tryCount = " + tryCount);
                return uploadFile(httpPost, part, tryCount);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "upload InterruptedException [part = " + part + "]" + e.getMessage());
                return false;
            }

        }

        /**
         * Sends the MD5 as "key" and the bytes as "file1", named partCount_part.tmp, for example
         * 3_2.tmp for the last of 3 parts. Returns the parsed server code for a parsed HTTP 200
         * reply, -2 when the part could not be read, and -1 otherwise.
         */
        private int uploadFile(HttpPost httpPost, int part)
                throws UnsupportedEncodingException, IOException, ClientProtocolException,
                InterruptedException {
            byte[] data = getPartData(part);
            if (null == data) {
                return -2;
            }
            ByteArrayBody bab = new ByteArrayBody(data, String.valueOf(partCount) + "_" + part + ".tmp");
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("key", new StringBody(md5));
            multipartEntity.addPart("file1", bab);
            httpPost.setEntity(multipartEntity);

            HttpResponse result = httpClient.execute(httpPost);

            int code = result.getStatusLine().getStatusCode();
            if (code == 200) {
                String rs = EntityUtils.toString(result.getEntity(), "utf-8");
                ParserResult parserResult = HttpJsonParser.parseUploadResult(rs);
                if (parserResult.isParserSuccess()) {
                    return parserResult.getCode();
                }
            } else {
                LogUtils.w(TAG, "uploadFile [part = " + part + "] statusCode = " + code);
            }
            return -1;
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // videoId, the field equals compares, so equal tasks share a hash.
        result = prime * result + ((videoId == null) ? 0 : videoId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UploadTask other = (UploadTask) obj;
        if (videoId == null) {
            if (other.videoId != null)
                return false;
        } else if (!videoId.equals(other.videoId))
            return false;
        return true;
    }

    protected interface RemoveCallback {
        void removeTask(UploadTask task);
    }
}
