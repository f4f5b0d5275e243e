package com.dordero.core.http;

/**
 * Raw HTTP outcome. StatusCode is either an HTTP status or NETWORK_ERROR.
 */
public class HttpResult {
	private String reslut;
	private int StatusCode;
	/**
	 * -1 cannot clash with any real HTTP status.
	 */
	public static final int NETWORK_ERROR = -1;
	
	public String getReslut() {
		return reslut;
	}
	public void setReslut(String reslut) {
		this.reslut = reslut;
	}
	public int getStatusCode() {
		return StatusCode;
	}
	public void setStatusCode(int StatusCode) {
		this.StatusCode = StatusCode;
	}
	
}
