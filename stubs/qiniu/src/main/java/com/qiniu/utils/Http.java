/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class Http {

    private static HttpClient client;

    /** One client for all upload threads, with a pooled connection manager. */
    public static synchronized HttpClient getHttpClient() {
        if (client == null) {
            client = HttpClients.custom().setMaxConnTotal(10).setMaxConnPerRoute(10).build();
        }
        return client;
    }
}
