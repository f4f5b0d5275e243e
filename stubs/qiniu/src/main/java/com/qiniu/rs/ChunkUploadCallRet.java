/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.rs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The answer to mkblk or bput: the block context, the chunk's CRC32, the next offset and the host. */
public class ChunkUploadCallRet extends CallRet {

    private String ctx;
    private long crc32;
    private long offset;
    private String host;

    public ChunkUploadCallRet(CallRet ret) {
        super(ret);
        if (ret.isOk()) {
            try {
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                ctx = json.get("ctx").getAsString();
                crc32 = json.get("crc32").getAsLong();
                offset = json.get("offset").getAsLong();
                host = json.get("host").getAsString();
            } catch (RuntimeException e) {
                ctx = null;
            }
        }
    }

    public ChunkUploadCallRet(int statusCode, String response, String errorMessage) {
        super(statusCode, response, errorMessage);
    }

    public ChunkUploadCallRet(int statusCode, Exception e) {
        super(statusCode, e);
    }

    @Override
    public boolean isOk() {
        return super.isOk() && ctx != null;
    }

    public String getCtx() {
        return ctx;
    }

    public long getCrc32() {
        return crc32;
    }

    public long getOffset() {
        return offset;
    }

    public String getHost() {
        return host;
    }
}
