/*
 * Holds a single url string; nothing in this class sets it, so it is filled from outside, and
 * getUrl returns null until then.
 */
package com.dordero.core.share;

/**
 * 分享链接，由Gson从getShareUrl的result_data填充
 */
public class ShareUrl {

	private String url;

	public String getUrl() {
		return url;
	}
}
