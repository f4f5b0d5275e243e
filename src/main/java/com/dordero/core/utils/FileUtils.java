/*
 * Static file helpers: making directories, formatting timestamps, building an XML summary for a
 * shared recording and appending it to a file, Java serialization of objects to and from files,
 * sorting file lists, and copying bundled files into the app's private files directory.
 * writeXMLfile opens its target in append mode, so a summary lands in an empty file only if
 * createFile has just deleted and recreated that same path. The two copy methods share
 * generateDstFile, so both resolve the same version-prefixed target and skip the copy when it
 * already holds data. Most I/O failures are caught inside and surface only as log lines, an empty
 * or null result, or false.
 */
package com.dordero.core.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.dordero.core.Constants;
import com.dordero.core.LYCore;
import com.dordero.core.Metadata;
import com.dordero.core.RecordConfig;
import com.dordero.core.share.ShareFileInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();
	/**
	 * message1 through message7 are fragments joined in order by writeXMLfile, with a value placed
	 * between each pair, so renaming a tag means editing both its opening and its closing
	 * fragment.
	 */
	private static String message1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Summary>\r\n<Name>";
	private static String message2 = "</Name>\r\n<Category>";
	private static String message3 = "</Category>\r\n<Player>";
	private static String message3_1 = "</Player>\r\n<Description>";
	private static String message4 = "</Description>\r\n<PhoneInfo>";
	private static String message5 = "</PhoneInfo>\r\n";
	private static String metadataStart = "<MetaData>";
	/**
	 * Two %s slots, filled with a metadata key and then its value, one item element per entry.
	 */
	private static String metadata_Str = "\r\n<item>\r\n<name>%s</name>\r\n<value>%s</value>\r\n</item>\r\n";
	private static String metadataEnd = "</MetaData>";
	private static String message6 = "\r\n<AndroidVersion>";
	private static String message7 = "</AndroidVersion>\r\n</Summary>";

	/**
	 * mkdirs also creates missing parents, and its boolean result is ignored, so a failure goes
	 * unnoticed here.
	 */
	public static void makeFile(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * An invalid or null pattern makes SimpleDateFormat throw, and the catch turns that into an
	 * empty string rather than an exception.
	 */
	public static String getTimeFileName(long time, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(new Date(time));
		} catch (Exception e) {
			return "";
		}
	}

	public static void createFile(String filepath, String name) {
		// The suffix is added to the given path with no separator, so the caller's path decides
		// whether .sys.xml is a child directory or part of the last name.
		filepath = filepath + ".sys.xml";
		File file = new File(filepath);
		// The .sys.xml path is made as a directory, and the XML file goes inside it.
		if (!file.exists()) {
			file.mkdirs();
		}
		File xml = new File(filepath + "/" + name + ".xml");
		if (!xml.exists()) {
			LogUtils.d("FileUtils", "CreateFile, xml is not existed!");
			try {
				xml.createNewFile();
			} catch (IOException e) {
			}
		} else {
			LogUtils.d("FileUtils", "CreateFile, xml is existed! delete and recreate");
			// An existing file is deleted and recreated, so the result is always an empty file; an
			// IOException from createNewFile is swallowed.
			xml.delete();
			try {
				xml.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Matches a file from createFile when that call got DEFAULT_PATH plus a slash and the item's
	 * path ID as the name.
	 */
	public static void writeXMLfile(ShareFileInfo item, String gameId, List<Metadata> metaDatas) {
		BufferedWriter bw = null;
		try {
			LogUtils.d("FileUtils", "writeXMLfile,gameId = " + gameId + ", pathID ==== " + item.getPathID());
			StringBuilder sb = new StringBuilder();
			sb.append(message1);
			sb.append(item.getTitle());
			sb.append(message2);
			sb.append(gameId);
			sb.append(message3);
			sb.append(item.getUsername());
			sb.append(message3_1);
			sb.append(item.getDescription());
			sb.append(message4);
			sb.append(AndroidUtils.getPhoneInfo());
			sb.append(message5);
			// The MetaData block is left out entirely when the list is null or empty, and the
			// AndroidVersion element still follows.
			if (metaDatas != null && metaDatas.size() > 0) {
				sb.append(metadataStart);
				for (Metadata metaData : metaDatas) {
					String meta = String.format(metadata_Str, metaData.key,
							metaData.value);
					sb.append(meta);
				}
				sb.append(metadataEnd);
			}
			sb.append(message6);
			sb.append(AndroidUtils.getAndroidVersion());
			sb.append(message7);
			// write to file
			LogUtils.d(TAG, "writeXMLfile str = " + sb.toString());
			// The true flag opens in append mode, so calling this twice on the same ID writes two
			// summaries one after the other.
			bw = new BufferedWriter(new FileWriter(RecordConfig.DEFAULT_PATH + "/.sys.xml/"
					+ item.getPathID() + ".xml", true));
			bw.append(sb.toString());
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// bw belongs to this call, so concurrent callers each close their own writer.
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Write failures are only logged, so the caller cannot tell from this void method whether the
	 * object was saved.
	 */
	public static void objectToFile(String path, String fileName, Object object) {
		LogUtils.d(TAG, "saveObjectToFile start");
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(path + File.separator + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				// If the file cannot be created, the method returns silently without logging.
				return;
			}
		}
		try {
			// FileOutputStream truncates any existing file, so each call replaces the earlier
			// serialized object.
			fileOut = new FileOutputStream(file);
			out = new ObjectOutputStream(fileOut);
			out.writeObject(object);
			out.flush();
			LogUtils.d(TAG, "objectToFile is done");
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "objectToFile " + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "objectToFile " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "objectToFile " + e.getMessage());
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
				if (out != null) {
					out.close();
				}
			} catch(IOException e) {
				LogUtils.e(TAG, "objectToFile " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns null both when the file is missing and when any read or class lookup fails, so
	 * callers must null-check before casting.
	 */
	public static Object fileToObject(String path) {
		Object object = null;
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			object = in.readObject();
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "fileToObject FileNotFoundException " + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "fileToObject StreamCorruptedException" + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "fileToObject IOException" + e.getMessage());
		} catch (ClassNotFoundException e) {
			LogUtils.e(TAG, "fileToObject ClassNotFoundException" + e.getMessage());
		} finally {
			try {
				if (fileIn != null) {
					fileIn.close();
				}
				if (in != null) {
					in.close();
				}
			} catch(IOException e) {
				LogUtils.e(TAG, "fileToObject close stream IOException" + e.getMessage());
			}
		}
		return object;
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	public static List<File> sortFileByTime(List<File> files) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Directories come before files; within the same kind, the decimal text of
				// lastModified is compared with the arguments swapped, so the larger text sorts
				// first.
				if (f1.isDirectory() && f2.isFile())
					return -1;
				if (f1.isFile() && f2.isDirectory())
					return 1;
				return String.valueOf(f2.lastModified()).compareTo(String.valueOf(f1.lastModified()));
			}
		});
		return files;
	}

	public static boolean moveAssetsFile(Context context, String filename) {
		FileOutputStream fos = null;
		InputStream input = null;
		try {
			File dstFile = generateDstFile(context, filename);
			// A non-empty target counts as already copied, so a file from an earlier run is reused
			// and not refreshed.
			if (dstFile.exists() && dstFile.length() > 0) {
				LogUtils.d(TAG, filename + " already exist.");
				return true;
			}
			fos = new FileOutputStream(dstFile);
			AssetManager am = context.getAssets();// 获得该应用程序的assets
			// Assets are read from the resource folder inside the app's assets, in 1 KB chunks
			// until read returns -1.
			input = am.open("resource/" + filename);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = input.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, length);
				fos.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, " move " + filename + " failed. " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, " move " + filename + " failed. " + e.getMessage());
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}
	
	public static boolean moveFileFormResource(Context context, String filename) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File dstFile = generateDstFile(context, filename);
			if (dstFile.exists() && dstFile.length() > 0) {
				LogUtils.d(TAG, filename + " already exist.");
				return true;
			}
			is = LYCore.class.getResourceAsStream("/resource/" + filename);
			if (is == null) {
				LogUtils.e(TAG, " move " + filename + " failed.[file not found]");
				return false;
			}
			fos = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = is.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, length);
				fos.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, " move " + filename + " failed. " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, " move " + filename + " failed. " + e.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * Targets live in the app's files directory with the SDK version and an underscore as prefix,
	 * so after a version change the existence check misses and the file is copied again.
	 */
	private static File generateDstFile(Context context, String filename) {
		File dstFile = null;
		if (RecordConfig.WHITE_LIST_NAME.equals(filename)) {
			dstFile = new File(context.getFilesDir(), Constants.SDK_VERSION + "_" + filename);
		} else if (RecordConfig.LUYOU_UI.equals(filename)) {
			// Only the LUYOU_UI name gets an .apk extension; the white-list name and every other
			// name keep the prefixed name unchanged.
			dstFile = new File(context.getFilesDir(), Constants.SDK_VERSION + "_" + filename + ".apk");
		} else {
			dstFile = new File(context.getFilesDir(), Constants.SDK_VERSION + "_" + filename);
		}
		return dstFile;
	}
	

}
