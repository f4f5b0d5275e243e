/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.rs;

public class UploadTaskExecutor {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
