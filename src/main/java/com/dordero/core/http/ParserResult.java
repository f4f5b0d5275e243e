/*
 * A plain holder for a reply's code, message, parse success flag and two objects, with one getter
 * and one setter for each field. Until they are set, the fields are 0, null and false.
 */
package com.dordero.core.http;

/**
 * 服务器JSON回复的解析结果
 */
public class ParserResult {

	private int code;
	private String msg;
	private boolean parserSuccess;
	private Object obj;
	private Object hotobj;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isParserSuccess() {
		return parserSuccess;
	}

	public void setParserSuccess(boolean parserSuccess) {
		this.parserSuccess = parserSuccess;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public Object getHotobj() {
		return hotobj;
	}

	public void setHotobj(Object hotobj) {
		this.hotobj = hotobj;
	}
}
