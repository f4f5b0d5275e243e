/*
 * Holds one HTTP call's outcome: the status code, or NETWORK_ERROR (-1) when the request threw,
 * and the reply body text.
 */
package com.dordero.core.http;

public class HttpResult {
	private String result;
	private int StatusCode;
	public static final int NETWORK_ERROR = -1;
	
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public int getStatusCode() {
		return StatusCode;
	}
	public void setStatusCode(int StatusCode) {
		this.StatusCode = StatusCode;
	}
	
}
