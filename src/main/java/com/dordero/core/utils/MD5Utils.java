/*
 * Turns a file's bytes or a string's UTF-8 bytes into an MD5 digest written as 32 lowercase hex
 * characters. Each failure is logged and gives null instead of an exception.
 */
package com.dordero.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具：文件内容与字符串的16进制MD5值
 */
public class MD5Utils {

	private static final String TAG = MD5Utils.class.getSimpleName();

	/**
	 * 文件内容的MD5，文件不存在或读取失败时返回null
	 */
	public static String getFileMd5(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// A missing path or a directory gives null without opening anything.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// The file is read in 8 KB pieces, so large videos are never held whole in memory.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			LogUtils.e(TAG, "getFileMd5 failed " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(TAG, "getFileMd5 failed " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// This is reached only after an exception has been logged.
		return null;
	}

	/**
	 * 字符串(UTF-8)的MD5
	 */
	public static String getFileNameMd5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// A null text throws inside the try, so the result is null.
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			LogUtils.e(TAG, "getFileNameMd5 failed " + e.getMessage());
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask keeps each byte unsigned: the byte -1 becomes "ff", not "ffffffff", so 16
			// digest bytes always give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
