/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.utils;

import com.qiniu.rs.CallRet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class Util {

    public static HttpPost newPost(String url) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/octet-stream");
        return post;
    }

    /** The status and body of a response, the body read whole. */
    public static CallRet handleResult(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        try {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
            return new CallRet(status, body);
        } catch (IOException e) {
            return new CallRet(status, e);
        }
    }

    public static String urlsafeBase64(String data) {
        return Base64.getUrlEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /** No answer at all, or a server error: the other upload host may do better. */
    public static boolean needChangeUpAdress(CallRet ret) {
        int status = ret.getStatusCode();
        return status <= 0 || status / 100 == 5;
    }
}
