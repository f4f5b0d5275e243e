/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class Http {

    private static HttpClient client;

    /**
     * One client for all upload threads, with a thread-safe connection manager; the old API, as the
     * SDK's own requests use it, so that it also runs where Android's own copy of it is present.
     */
    public static synchronized HttpClient getHttpClient() {
        if (client == null) {
            client = new DefaultHttpClient(new ThreadSafeClientConnManager());
        }
        return client;
    }
}
