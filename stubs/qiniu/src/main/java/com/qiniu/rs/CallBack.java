/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.rs;

import com.qiniu.resumableio.SliceUploadTask.Block;

public abstract class CallBack {

    public abstract void onSuccess(UploadCallRet ret);

    public abstract void onProcess(long current, long total);

    public abstract void onBlockSuccess(Block blk);

    public abstract void onFailure(CallRet ret);
}
