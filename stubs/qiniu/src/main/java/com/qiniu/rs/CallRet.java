/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.rs;

/** The outcome of one request: the HTTP status (0 or less when none came), the body, or an error. */
public class CallRet {

    protected final int statusCode;
    protected final String response;
    protected final Exception exception;

    public CallRet(int statusCode, String response) {
        this(statusCode, response, (Exception) null);
    }

    public CallRet(int statusCode, String response, String errorMessage) {
        this(statusCode, response, new Exception(errorMessage));
    }

    public CallRet(int statusCode, Exception exception) {
        this(statusCode, "", exception);
    }

    public CallRet(CallRet ret) {
        this(ret.statusCode, ret.response, ret.exception);
    }

    private CallRet(int statusCode, String response, Exception exception) {
        this.statusCode = statusCode;
        this.response = response;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isOk() {
        return statusCode / 100 == 2 && exception == null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [statusCode=" + statusCode + ", response=" + response
                + (exception == null ? "" : ", exception=" + exception.getMessage()) + "]";
    }
}
