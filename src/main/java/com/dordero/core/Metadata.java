/*
 * A key and value pair held in public fields; toString gives a line such as "Metadata [key=level,
 * value=3]", the form that the tests compare against.
 */
package com.dordero.core;

import java.io.Serializable;

/**
 * 录制时设置的一条元数据，分享时写入视频的描述XML
 */
public class Metadata implements Serializable {

	private static final long serialVersionUID = 3925184062158216483L;

	public String key;

	public Object value;

	public Metadata(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return "Metadata [key=" + key + ", value=" + value + "]";
	}
}
