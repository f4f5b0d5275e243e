/*
 * Wraps a native recording library behind one shared instance. Each wrapper checks the static
 * isLoadSystemLib flag and turns a missing native method (UnsatisfiedLinkError) into
 * LOAD_LIB_FAILED (-6) instead of letting the error escape. The native session is reached through
 * init, start/pause/resume/finish, destroy, status and error queries, and draw bracketing around
 * frame capture. Audio travels through an AudioRecoderThread whose callback pushes each buffer
 * into writeAudioData. Static helpers build a local white-list path and read a cached online white
 * list; when that file is absent, a background HTTP download writes it so a later call can read
 * it.
 */
package com.dordero.core;

import com.dordero.core.utils.AndroidUtils;
import com.dordero.core.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Central control class for LUYOU to control the execution of video recording
 */
public class Recorder {
    private static String TAG = Recorder.class.getSimpleName();

    public static final int MEDIA_RECORD_STATUS_UNINIT    =   0;
    public static final int MEDIA_RECORD_STATUS_UNSTARTED =   1;
    public static final int MEDIA_RECORD_STATUS_STARTED   =   2;
    public static final int MEDIA_RECORD_STATUS_PAUSED    =   3;

    // Returned when the native record library is not loaded or a native method is missing
    private final static int LOAD_LIB_FAILED = -6;

    //audio sample rate
    private int simpleRate = 8000;
    /**
     * Updated only by set when the audio-enable key arrives: any non-zero integer gives true, and
     * text that does not parse (or null) gives false.
     */
    private Boolean hasAudio = true;

    /**
     * Shared instance, created lazily by the first getInstance call.
     */
    private static Recorder mRecordJNI = null;
    /**
     * Replaced on every startAudioRecord call, so stopAudioRecord only reaches the thread from the
     * most recent start.
     */
    private AudioRecoderThread mAudioRecoderThread = null;

    private static BufferedWriter bw;

    /**
     * Nothing in this class sets it, so it has to be set from this package or a subclass before
     * any wrapper will reach native code; while false, the wrappers return LOAD_LIB_FAILED, null
     * or nothing.
     */
    protected static boolean isLoadSystemLib = false;

    /**
     * Every native entry point except writeAudioData is called through a wrapper that catches
     * UnsatisfiedLinkError; writeAudioData is called directly from the audio callback.
     */
    private native int setParam(String key, String value);

    private native int start();

    private native int pause();

    private native int resume();

    private native int finish();

    private native int getStatus();

    private native int getErrno();

    private native int support();

    private native int supportUhd();

    private native int writeAudioData(byte[] data, int len);

    private native int beginDraw();

    private native int endDraw();

    private native int init(int mWidth, int mHeight);

    private native int destroy();

    private native int captureFrame(int textureID);

    /**
     * Private so that instances come only from getInstance.
     */
    private Recorder() {

    }

    /**
     * set config params
     * @param key configs name
     * @param value configs value
     * @return the native result, or LOAD_LIB_FAILED if the native method is missing
     */
    protected int set(String key, String value) {
        LogUtils.i(TAG, "set key = " + key + ",value = " + value);
        // Comparing from the constant side keeps a null key from throwing; for example, value "1"
        // gives true, "0" gives false and "on" fails parsing and gives false.
        if (RecordManager.KEY_AUDIO_ENABLE.equals(key)) {
            try {
                hasAudio = Integer.parseInt(value) != 0;
            } catch (Exception e) {
                hasAudio = false;
            }
        }
        // Unlike the other wrappers, set does not check isLoadSystemLib first, so only this catch
        // keeps a missing library from throwing.
        try {
            return setParam(key, value);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "setParam method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    public static Recorder getInstance() {
        if (mRecordJNI == null) {
            mRecordJNI = new Recorder();
        }
        return mRecordJNI;
    }

    protected int startRecording() {
        LogUtils.i(TAG, "startRecording");
        // Same guard pattern as every wrapper below: refuse early when the library flag is false,
        // then map a missing native symbol to the same -6 code so callers test one value.
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return start();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "start method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int supportRecord() {
        LogUtils.i(TAG, "support");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return support();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "support method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int supportHDRecord() {
        LogUtils.i(TAG, "supportHD");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return supportUhd();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "supportUhd method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }
    /**
     * Behaves like the other wrappers but writes no info log, so pause calls leave no trace unless
     * the guard fails.
     */
    protected int pauseRecording() {
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return pause();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "pause method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int resumeRecording() {
        LogUtils.i(TAG, "resumeRecording");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return resume();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "resume method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int stopRecording() {
        LogUtils.i(TAG, "stopRecording");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }

        try {
            return finish();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "finish method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int getRecordingStatus() {
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return getStatus();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "getStatus method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    /**
     * The native error number is logged before it is returned; a missing library yields -6 here
     * too, so a caller cannot tell that value apart from a native errno of -6.
     */
    protected int getErrorNo() {
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        int errno = 0;
        try {
            errno = getErrno();
            LogUtils.i(TAG, "getErrorNo = " + errno);
            return errno;
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "getErrno method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    /**
     * Public, unlike the lifecycle wrappers, and passes width and height straight to native init
     * without checking their range.
     */
    public int initRecording( int width, int height) {
        LogUtils.i(TAG, "initRecording");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }

        try {
            return init(width, height);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "init[Recording] method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    protected int destroyRecording() {
        LogUtils.i(TAG, "destroyRecording");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }

        try {
            return destroy();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "destroy method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    /**
     * Here and in endDrawData the guard returns -6 without logging, unlike the other wrappers.
     */
    public int beginDrawData() {
        if(!isLoadSystemLib) {
            return LOAD_LIB_FAILED;
        }
        try {
            return beginDraw();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "beginDraw method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    public int endDrawData() {
        if(!isLoadSystemLib) {
            return LOAD_LIB_FAILED;
        }
        try {
            return endDraw();
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "endDraw method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    /**
     * capture a frame from the current Texture
     * @param textureID id of the texture to capture
     * @return the native result, or LOAD_LIB_FAILED if the library is not loaded
     */
    protected int capFrame(int textureID) {
        if (!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return LOAD_LIB_FAILED;
        }
        try {
            return captureFrame(textureID);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, "captureFrame method UnsatisfiedLinkError. " + e.getMessage());
            return LOAD_LIB_FAILED;
        }
    }

    /**
     * Nothing happens while the library flag is false; otherwise a fresh thread is built each time
     * without stopping any earlier one.
     */
    protected void startAudioRecord() {
        LogUtils.i(TAG, "startAudioRecord");
        if(!isLoadSystemLib) {
            LogUtils.e(TAG, "system load lib failed");
            return;
        }

        mAudioRecoderThread = new AudioRecoderThread();
        mAudioRecoderThread.setCallback(new AudioRecoderThread.Callback() {

            @Override
            public int onCallback(byte[] data, int size) {
                // The callback returns the native result for each buffer, so the thread sees -6 or
                // another native code rather than an exception when writing fails.
                return writeAudioData(data, size);
            }
        });
        mAudioRecoderThread.startRecording();

    }

    protected void stopAudioRecord() {
        LogUtils.i(TAG, "stopAudioRecord");
        if(!isLoadSystemLib){
            LogUtils.e(TAG,"system load lib failed");
            return;
        }

        // Calling stop before any start is a harmless no-op because the field is still null.
        if(mAudioRecoderThread != null){
            mAudioRecoderThread.stopRecording();
        }
    }

    /**
     * Returns null while the library flag is false, an empty string when LYCore.context is null,
     * and otherwise a file in the app files directory whose name joins the SDK version and
     * white-list name with an underscore.
     */
    protected static String getConfigPath() {
        if(!isLoadSystemLib){
            LogUtils.e(TAG,"system load lib failed");
            return null;
        }
        String path = "";
        if (LYCore.context != null) {
            path = LYCore.context.getFilesDir().getAbsolutePath() + File.separator
                    + Constants.SDK_VERSION + "_" + RecordConfig.WHITE_LIST_NAME;
        }
        LogUtils.i(TAG, "getConfigPath = " + path);
        return path;
    }

    /**
     * Returns null while the library flag is false, the whole cached file as text when it exists,
     * and an empty string when it is missing or reading fails; a missing file also starts a
     * download thread.
     */
    protected static String getNetConfig(final String sdkVersion, final String mobileModel){
        if(!isLoadSystemLib){
            LogUtils.e(TAG,"system load lib failed");
            return null;
        }
        File file = new File(RecordConfig.DEFAULT_PATH + File.separator + LYCore.PACKAGE_NAME,
                RecordConfig.ONLINE_WHITE_LIST_NAME + "_" + Constants.SDK_VERSION);
        FileReader fr = null;
        try {
            if(file.exists()){
                fr = new FileReader(file);
                char[] data = new char[1024];
                int length = 0;
                int temp = 0;
                // Reads one character at a time into a buffer that starts at 1024 chars; for a
                // 3000-char file the buffer doubles to 2048 and then 4096, and the String is cut
                // to the 3000 chars actually read.
                while((temp = fr.read()) != -1) {
                    // grow the buffer when the file is larger than it
                    if (length == data.length) {
                        data = Arrays.copyOf(data, data.length * 2);
                    }
                    data[length] = (char) temp;
                    length++;
                }

                // Closed here on success; the finally block also closes the reader on the
                // exception paths.
                fr.close();
                return new String(data, 0, length);
            }else{
                // The download runs off the caller's thread and this call still returns an empty
                // string, so the caller only sees the list on a later call after the file is
                // written.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "initialize from server download white list");
                        downloadWhiteList(sdkVersion, mobileModel);
                    }
                });
                thread.start();
            }

        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if(fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    //[-] silent do nothing
                }
            }
        }

        return "";
    }

    /**
     * Runs on the thread started by getNetConfig, builds an engine-specific check URL, fetches it,
     * and writes a non-empty body over the cached white-list file that getNetConfig reads.
     */
    private static void downloadWhiteList(String sdkVersion, String mobileModel){
        LogUtils.i(TAG, "downloadWhiteList sdkVersion=" + sdkVersion + "mobileModel=" + mobileModel);
        if(!isLoadSystemLib){
            LogUtils.e(TAG,"system load lib failed");
            return;
        }
        HttpURLConnection connection = null;
        InputStream is = null;
        String result = "";
        // Used below as both the connect and socket timeout, in milliseconds, so a dead server
        // costs at most about five seconds per phase.
        int CONNECT_TIME_OUT = 5000;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String url;
            // Only Unity3d and Cocos2dx environments get a URL; both parameters are URL-encoded so
            // model names with spaces or slashes stay one path segment.
            if(AndroidUtils.isUnity3d()){
                url = Constants.HOST + "/?s=version/check/engine/unity3d/version/" + URLEncoder.encode(sdkVersion) + "/type/" + URLEncoder.encode(mobileModel);
                LogUtils.i(TAG, "current env is unity3d");
            }else if (AndroidUtils.isCocos2dx()){
                url = Constants.HOST + "/?s=version/check/engine/cocos2dx/version/" + URLEncoder.encode(sdkVersion) + "/type/" + URLEncoder.encode(mobileModel);
                LogUtils.i(TAG, "current env is cocos2dx");
            }else {
                LogUtils.e(TAG, "env is unknown");
                // This early return sits inside the try, so the finally block still shuts down the
                // client before leaving.
                return;
            }
            LogUtils.d(TAG, "downloadWhiteList url = " + url);
            HttpGet httpGet = new HttpGet(url);
            HttpParams httpParameters = httpClient.getParams();
            httpParameters.setParameter("http.connection.timeout", CONNECT_TIME_OUT);
            httpParameters.setParameter("http.socket.timeout", CONNECT_TIME_OUT);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 response with an entity fills result; other statuses are logged and leave
            // result empty.
            if(statusCode == 200){
                HttpEntity httpEntity = response.getEntity();
                if(httpEntity != null){
                    result = EntityUtils.toString(httpEntity);
                }
            }else {
                LogUtils.w(TAG, "downloadWhiteList statusCode = " + statusCode);
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "downloadWhiteList getNetConfig(" + sdkVersion + ", " + mobileModel + ")", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //[-] silent do nothing
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
            // Shut down on every path so the client's connections are released whether the request
            // succeeded, failed or never ran.
            httpClient.getConnectionManager().shutdown();
        }
        LogUtils.d(TAG, "downloadWhiteList result = " + result);
        // a failed download caches nothing, so the next getNetConfig downloads again
        if (result.length() == 0) {
            return;
        }

        FileWriter fw = null;
        try{
            // the white list is stored in a per-package subdirectory
            File directory = new File(RecordConfig.DEFAULT_PATH + File.separator + LYCore.PACKAGE_NAME);
            // mkdirs creates any missing parent folders under the default path as well.
            if(!directory.exists()){
                directory.mkdirs();
            }


            File file = new File(RecordConfig.DEFAULT_PATH + File.separator + LYCore.PACKAGE_NAME,
                RecordConfig.ONLINE_WHITE_LIST_NAME + "_" + Constants.SDK_VERSION);

            if(!file.exists()){
                file.createNewFile();
            }
            // FileWriter truncates the file, so each successful download fully replaces the
            // previous list instead of appending to it.
            fw = new FileWriter(file);
            fw.write(result);
            fw.flush();
        }catch (IOException e){
            LogUtils.e(TAG,"downloadWhiteList write online white list fail " + e.getMessage());
        }finally {
            try {
                if(fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                //[-] silent do nothing
            }
        }
    }
}
