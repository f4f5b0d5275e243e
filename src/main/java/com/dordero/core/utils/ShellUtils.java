/*
 * Starts sh, or su when root is asked for, writes the command to its input followed by exit, and
 * waits for it to end. The exit code and, on request, the output are returned in a CommandResult;
 * if starting or waiting fails, the code stays -1.
 */
package com.dordero.core.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行shell命令
 */
public class ShellUtils {

	private static final String TAG = ShellUtils.class.getSimpleName();

	/**
	 * @param command 命令
	 * @param isRoot 是否以root(su)执行
	 * @param isNeedResultMsg 是否需要返回输出内容，各行以"\r\n"连接
	 */
	public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
		// This stays -1 if exec, the write or waitFor throws.
		int result = -1;
		StringBuilder successMsg = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.write(command.getBytes());
			// Without exit the shell would keep waiting for input and waitFor would never return.
			os.writeBytes("\nexit\n");
			os.flush();
			os.close();
			if (isNeedResultMsg) {
				// Output is read before waitFor, so a command that prints much cannot block on a
				// full pipe while this thread waits for it.
				successMsg = readAll(new BufferedReader(new InputStreamReader(process.getInputStream())));
			}
			result = process.waitFor();
		} catch (Exception e) {
			LogUtils.e(TAG, "execCommand failed " + e.getMessage());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		// successMsg is null whenever output was not asked for or reading failed.
		return new CommandResult(result, successMsg == null ? null : successMsg.toString());
	}

	private static StringBuilder readAll(BufferedReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Each line, the last one too, is followed by "\r\n".
			sb.append(line).append("\r\n");
		}
		reader.close();
		return sb;
	}

	public static class CommandResult {
		/** 命令退出码，0表示正常 **/
		public int result;
		public String successMsg;

		public CommandResult(int result, String successMsg) {
			this.result = result;
			this.successMsg = successMsg;
		}
	}
}
