/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.conf;

public class Conf {

    /** The upload host, from the setting qiniu.upHost (a system property). */
    public static String UP_HOST = System.getProperty("qiniu.upHost", "http://localhost");

    /** The second upload host, tried after a failure that asks for another address; qiniu.upHost2. */
    public static String UP_HOST2 = System.getProperty("qiniu.upHost2", UP_HOST);

    /** Bytes sent with mkblk, and then with each bput. */
    public static final int FIRST_CHUNK = 256 * 1024;
    public static final int CHUNK_SIZE = 256 * 1024;

    public static final int CHUNK_TRY_TIMES = 3;

    public static final String PROCESS_MSG = "upload already in process or cancelled";
}
