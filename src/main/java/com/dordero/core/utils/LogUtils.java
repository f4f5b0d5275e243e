/*
 * Each call sends the message to android.util.Log and then, once setPath has chosen a file,
 * appends it as a line with a millisecond timestamp and level letter. The overloads without a tag
 * use the tag luyou. The file is opened and closed for each line.
 */
package com.dordero.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具：写入android.util.Log，设置路径后同时追加到日志文件
 */
public class LogUtils {

	private static final String DEFAULT_TAG = "luyou";

	/**
	 * This stays null until setPath is called, and while it is null write returns at once, so
	 * logging goes only to Log.
	 */
	private static File logFile;

	/**
	 * 设置日志文件，文件名为name.extension，位于folder中
	 */
	public static synchronized void setPath(String folder, String name, String extension) {
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// An empty name gives a hidden file: setPath(folder, "", "log") writes to folder/.log, the
		// file LYCoreTest reads.
		logFile = new File(dir, name + "." + extension);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		write("V", tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void i(String msg) {
		i(DEFAULT_TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		write("W", tag, msg);
	}

	public static void w(String msg) {
		w(DEFAULT_TAG, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
		// The stack trace follows the message on new lines in the file.
		write("W", tag, msg + "\n" + stackTrace(tr));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		write("E", tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		write("E", tag, msg + "\n" + stackTrace(tr));
	}

	public static void e(String msg, Throwable tr) {
		e(DEFAULT_TAG, msg, tr);
	}

	private static String stackTrace(Throwable tr) {
		StringWriter sw = new StringWriter();
		// A null throwable gives an empty trace and no exception.
		if (tr != null) {
			tr.printStackTrace(new PrintWriter(sw));
		}
		return sw.toString();
	}

	/**
	 * Synchronized on the class, as setPath is, so lines from different threads are not mixed and
	 * a change of file takes effect between whole lines.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		if (logFile == null) {
			return;
		}
		FileWriter fw = null;
		try {
			// Opened in append mode, so earlier lines are kept.
			fw = new FileWriter(logFile, true);
			String time = DateUtil.getNowDate("yyyy-MM-dd HH:mm:ss.SSS");
			fw.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// A failure is reported to Log only, so a broken file never stops the caller or makes
			// this method call itself.
			Log.w(DEFAULT_TAG, "write log file failed " + e.getMessage());
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
