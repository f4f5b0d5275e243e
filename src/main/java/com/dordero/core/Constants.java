/*
 * Holds string keys, timeouts, limits, status codes and error codes, plus two values set once by
 * the static initializer when the class is first loaded. HOST starts from a built-in URL and is
 * replaced by whatever PropertiesUtil returns for the "host" key of test.properties at the root of
 * external storage. DEFAULT_CACHE_FOLDER is built under that same storage root.
 */
package com.dordero.core;

import android.os.Environment;

import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.PropertiesUtil;

import java.io.File;

/**
 * @ClassName: Constants
 * @Description: 常量
 */
public class Constants {

    /**
     * The path is resolved once at class load from the external storage root, so a later change of
     * that root is not picked up.
     */
    public final static String TEST_PROPERTIES = Environment
            .getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "test.properties";// sdcard/test.properties

    /**
     * HOST is not final because the static block below overwrites it with the properties lookup.
     */
    public static String HOST = "http://www.videohost.example";

    public final static String SDK_VERSION = "v1.0.15";

    public final static String USER_NAME = "username";

    public final static String USER_PWD = "userpwd";

    public final static String IS_PHONE = "isphone";

    public final static String UID = "id";

    public final static String MAIL = "email";

    public final static String NICKNAME = "nickname";

    public final static String OLD_PWD = "old_userpwd";

    /** 网络请求连接默认超时时间 */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
    /** 上传文件超时时间 */
    public static final int DEFAULT_UPLOAD_TIMEOUT = 40 * 1000;
    /** 网络请求默认超时时间 */
    public static final int DEFAULT_REQUEST_TIMEOUT = 15 * 1000;
    /** 最大线程数 */
    public final static int MAX_THREAD = 5;
    /** 每段最大长度 */
    public final static int MAX_PARTS_LENGTH = 32 * 1024;
    /** 上传失败后尝试次数 */
    public static final int UPLOAD_FAILED_TRY_COUNT = 3;
    /** 文件已存在标志 */
    public static final int FILE_ALREADY_EXISTS = 1;
    /** 文件段已存在标志 */
    public static final int FILES_SECTION_EXISTS = 2;
    /** 文件段不存在标志 */
    public static final int FILE_NOT_EXIST = 3;
    /** 文件需要合并 */
    public static final int FILE_NEED_COMBINE = 4;

    /** 网络错误 */
    public static final int NETWORK_ERROR = -1;
    /** 系统不支持 */
    public static final int PLATFORM_NOT_SUPPORT = -2;
    /** Android系统版本太低 */
    public static final int VERSION_TOO_LOW = -3;
    /** 未检测到SD卡 */
    public static final int NOT_MOUNTED_SDCARD = -4;
    /** 不支持v7或neon */
    public static final int CPU_NOT_SUPPORT_V7_OR_NEON = -5;
    /** sdk加载失败 */
    public static final int SDK_LOAD_FAILED = -6;
    /** 视频与相册缓存路径 */
    public static String DEFAULT_CACHE_FOLDER = "";

    static {
        // The built-in HOST is passed as the fallback argument, and the returned value replaces
        // HOST for the rest of the process.
        HOST = PropertiesUtil.get(PropertiesUtil
                .getProperties(TEST_PROPERTIES), "host", HOST);
        LogUtils.i("host = " + HOST);

        // Names a hidden ".cache" folder inside "youshixiu" on external storage. Nothing here
        // creates the folder.
        DEFAULT_CACHE_FOLDER = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "youshixiu"
                + File.separator
                + ".cache";
    }
}
