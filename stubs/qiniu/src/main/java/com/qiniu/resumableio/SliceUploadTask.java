/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.resumableio;

public class SliceUploadTask {

    /** A block stored on the upload host: its index in the file, its context, length and host. */
    public static class Block {
        private final int idx;
        private final String ctx;
        private final long length;
        private final String host;

        public Block(int idx, String ctx, long length, String host) {
            this.idx = idx;
            this.ctx = ctx;
            this.length = length;
            this.host = host;
        }

        public int getIdx() {
            return idx;
        }

        public String getCtx() {
            return ctx;
        }

        public long getLength() {
            return length;
        }

        public String getHost() {
            return host;
        }
    }
}
