/*
 * Builds JSON messages for Unity: build() returns a fresh UnityMsgJson, its chained setters fill
 * fields, and create() serializes the object with Gson.
 */
package com.dordero.core;

import com.google.gson.Gson;

public class UnityMsgJsonBuiler {
    private UnityMsgJson msgJson;

    public UnityMsgJson build() {
        return new UnityMsgJson();
    }


    /**
     * The constructor is private, so instances come only from build(); unset numbers stay 0 and
     * unset strings stay null, which Gson omits by default.
     */
    public class UnityMsgJson {
        private String videoId;
        private int errCode;
        private String errMsg;
        private String shareUrl;
        private int seconds;
        private float progress;

        private UnityMsgJson() {
        }

        public UnityMsgJson setVideoId(String videoId) {
            this.videoId = videoId;
            return this;
        }

        public UnityMsgJson setErrCode(int errCode) {
            this.errCode = errCode;
            return this;
        }

        public UnityMsgJson setProgress(float progress) {
            this.progress = progress;
            return this;
        }

        public UnityMsgJson setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        public UnityMsgJson setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public UnityMsgJson setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        /**
         * Serializes the current field values; calling it again after more setters reflects the
         * changes.
         */
        public String create() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
}
