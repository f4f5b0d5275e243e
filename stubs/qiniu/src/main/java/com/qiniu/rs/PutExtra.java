/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.rs;

import java.util.HashMap;

public class PutExtra {

    /** Parameters; those whose name starts with "x:" go into the mkfile request. */
    public HashMap<String, String> params;

    public String mimeType;
}
