/*
 * Numeric codes and English messages for failed recording operations: start, stop, parameter
 * setup, pause, resume, unsupported platform and a nonzero error number. Codes run 0 to 4, then 7
 * and 8. Codes 5 and 6 belong to RecordWarningType, so the two sets do not overlap.
 */
package com.dordero.core;

public class RecordErrType {
	
	
	//录屏接口错误类型
	/**
	 * 启动录屏失败
	 */
	public final static int CODE_START_FAIL = 0;

	/**
	 * 停止录屏失败
	 */
	public final static int CODE_STOP_FAIL = 1;

	/**
	 * 录屏参数设置失败
	 */
	public final static int CODE_SET_METADATA_FAIL = 2;
	
	/**
	 * 暂停录屏失败
	 */
	public final static int CODE_PAUSE_FAIL = 3;
	
	/**
	 * 恢复录屏失败
	 */
	public final static int CODE_RESUME_FAIL = 4;
	
	/**
	 * 当前平台不支持
	 */
	public final static int CODE_NO_CALL_SUPPORTED = 7;

	
	
	//录屏接口错误信息
	public final static String CODE_START_FAIL_MSG = "start record fail";

	public final static String CODE_STOP_FAIL_MSG = "stop record fail";

	public final static String CODE_SET_METADATA_FAIL_MSG = "set record args fail";
	
	public final static String CODE_PAUSE_FAIL_MSG = "pause record fail";

	public final static String CODE_RESUME_FAIL_MSG = "resume record fail";
	
	/**
	 * The message directs callers to RecordManager.isSupported.
	 */
	public final static String CODE_NO_CALL_SUPPORTED_MSG = "please call isSupported method";
	
	
	
	/**
	 * 录屏接口抛出的异常
	 */
	public final static int CODE_RECORD_THROW_EXCEPTION = 8;
	
	public final static String CODE_RECORD_THROW_EXCEPTION_MSG = "errorno not eqauls 0";
	
	
}
