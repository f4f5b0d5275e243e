/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.auth;

/** Holds the upload token that every request carries as "UpToken <token>". */
public class Authorizer {

    private String uploadToken;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
