/*
 * Warning codes 5 and 6, with their messages, for a recording stop that falls below the minimum or
 * above the maximum recording time.
 */
package com.dordero.core;

public class RecordWarningType {

	// 因停止录制时间小于最小录制时间
	public final static int CODE_STOP_LESS_MINTIME = 5;

	// 因停止录制时间大于最大录制时间
	public final static int CODE_STOP_GT_MAXTIME = 6;

	public final static String CODE_STOP_LESS_MINTIME_MSG = "stop recording fail,less than minimum record time";

	public final static String CODE_STOP_GT_MAXTIME_MSG = "stop recording fail,gt maximum recording time";

}
