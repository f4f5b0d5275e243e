/*
 * Persists one package's screen-recording settings (quality, frame rate, bit rate, output path,
 * audio flag, support flags, app id, package name) as a Java-serialized object in a hidden file
 * under DEFAULT_PATH followed by that package name. getConfig reads the file through a stream that
 * accepts only this class. It falls back to built-in defaults when the file is absent or
 * unreadable. saveConfig creates the directory and file if needed and overwrites them with the
 * current object. Setters return this, so a read, change and save can chain as
 * getConfig(p).setVideoQuality(q).saveConfig(p).
 */
package com.dordero.core;

import android.os.Environment;

import com.dordero.core.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class RecordConfig implements Serializable {

	private static final String TAG = RecordConfig.class.getSimpleName();
	/**
	 * Keep this value fixed, because files already on disk carry it. A different value makes
	 * readObject throw InvalidClassException, which getConfig catches as an IOException and
	 * answers with defaults.
	 */
	private static final long serialVersionUID = -2837541788266852445L;
	/**
	 * sd:清晰;hd:高清
	 */
	public static final String VIDEO_QUALITY_SD = "sd", VIDEO_QUALITY_HD = "hd", VIDEO_QUALITY_UHD = "uhd";
	public static final String DEFAULT_VIDEO_QUALITY = VIDEO_QUALITY_SD;
	// 默认录屏时是否录制声音，1：是；0：否
	public static final String DEFAULT_AUDIO_ENABLE = "1";
	// 默认录屏帧率
	public static final String DEFAULT_FRAME_RATE = "20";
	// 默认录屏码率
	public static final String DEFAULT_BIT_RATE = "";

	public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/youshixiu/";

	public static final String APK_NAME = "r.apk";

	/**
	 * 配置文件
	 * 
	 */
	private static final String DEFAULT_SAVE_NAME = "/.record.cfg";

	public static final String LIB_LUYOU = "luyou";

	public static final String LUYOU_UI = "luyou_ui";

	public static final String WHITE_LIST_NAME = "white_list";

	public static final String ONLINE_WHITE_LIST_NAME = ".o";

	/**
	 * Instance fields are serialized by name, so renaming one loses its stored value when older
	 * files are read. The quality getter and setter read and write this field.
	 */
	private String videoDefinition;

	private String frameRate;

	private String bitRate;

	private String videoPath;

	private String audioEnable;

	// 支持状态
	private int isSupport = Integer.MAX_VALUE;

	private boolean isHDSupport = false;

	private String appId;

	private String packageName;

	public String getPackageName() {
		return packageName;
	}

	public RecordConfig setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public RecordConfig setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public RecordConfig setSupport(int isSupport) {
		this.isSupport = isSupport;
		return this;
	}

	public RecordConfig setHDSupport(boolean isHDSupport) {
		this.isHDSupport = isHDSupport;
		return this;
	}

	public boolean isHDSupport() {
		return isHDSupport;
	}

	public int isSupport() {
		return isSupport;
	}

	public String getVideoQuality() {
		return videoDefinition;
	}

	public RecordConfig setVideoQuality(String videoQuality) {
		this.videoDefinition = videoQuality;
		return this;
	}

	public String getFrameRate() {
		return frameRate;
	}

	public RecordConfig setFrameRate(String frameRate) {
		this.frameRate = frameRate;
		return this;
	}

	protected String getBitRate() {
		return bitRate;
	}

	protected RecordConfig setBitRate(String bitRate) {
		this.bitRate = bitRate;
		return this;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public RecordConfig setVideoPath(String videoPath) {
		this.videoPath = videoPath;
		return this;
	}

	public String getAudioEnable() {
		return audioEnable;
	}

	public RecordConfig setAudioEnable(String audioEnable) {
		this.audioEnable = audioEnable;
		return this;
	}

	@Override
	public String toString() {
		return "RecordConfig [videoDefinition=" + videoDefinition + ", frameRate=" + frameRate + ", bitRate=" + bitRate + ", videoPath=" + videoPath + ", audioEnable=" + audioEnable + ", isSupport=" + isSupport + ", isHDSupport=" + isHDSupport + "]";
	}

	/**
	 * Deserializes the package's config file when it exists and otherwise returns
	 * getDefaultConfig(). Defaults are never written here, so they are rebuilt on every call until
	 * saveConfig runs. Returns null if the file holds a serialized null.
	 */
	public static RecordConfig getConfig(String packageName) {
		String path = DEFAULT_PATH + packageName + File.separator + DEFAULT_SAVE_NAME;
		LogUtils.i(TAG, "getConfig start packageName = " + packageName + ",path = " + path);
		ObjectInputStream oin = null;
		RecordConfig config = null;
		FileInputStream fis = null;
		File file = new File(path);
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				// resolveClass rejects any class descriptor other than RecordConfig, so the stream
				// can only produce this type. The rejection is an InvalidClassException and ends
				// in the IOException branch.
				oin = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!RecordConfig.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in config file");
						}
						return super.resolveClass(desc);
					}
				};
				config = (RecordConfig) oin.readObject();
				if(null!=config){
					LogUtils.i(TAG, "getConfig file exists config = " + config.toString());
				}else{
					LogUtils.i(TAG, "getConfig file exists but value = null");
				}
			} else {
				config = getDefaultConfig();
			}
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "getConfig FileNotFoundException"+e.getMessage());
			config = getDefaultConfig();
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "getConfig StreamCorruptedException"+e.getMessage());
			config = getDefaultConfig();
		} catch (IOException e) {
			LogUtils.e(TAG, "getConfig IOException"+e.getMessage());
			config = getDefaultConfig();
		} catch (ClassNotFoundException e) {
			LogUtils.e(TAG, "getConfig ClassNotFoundException"+e.getMessage());
			config = getDefaultConfig();
		} finally {
			try {
				if (null != fis)
					fis.close();
				if (null != oin)
					oin.close();
			} catch (Exception e) {
				LogUtils.e(TAG, "getConfig close stream Exception"+e.getMessage());
				e.printStackTrace();
			}
		}
		return config;
	}

	/**
	 * Sets only quality sd, frame rate 20, audio on, bit rate and an output path under
	 * LYCore.PACKAGE_NAME. appId and packageName stay null, isSupport stays Integer.MAX_VALUE and
	 * isHDSupport stays false.
	 */
	private static RecordConfig getDefaultConfig() {
		RecordConfig config = new RecordConfig();
		config.videoDefinition = VIDEO_QUALITY_SD;
		config.frameRate = DEFAULT_FRAME_RATE;
		config.audioEnable = DEFAULT_AUDIO_ENABLE;
		config.videoPath = DEFAULT_PATH + File.separator + LYCore.PACKAGE_NAME+ File.separator; 
		config.bitRate = DEFAULT_BIT_RATE;
		LogUtils.i(TAG, "getConfig file not exists default config = " + config.toString());
		return config;
	}

	/**
	 * Writes this whole object, support flags included, to the same file getConfig reads. An
	 * IOException is only logged, so the caller cannot tell whether the save happened.
	 */
	public void saveConfig(String packageName) {
		String path = DEFAULT_PATH + packageName + File.separator;
		File file = new File(path);
		LogUtils.i(TAG, "saveConfig start packageName= "+packageName+" , path ="+path + ",value = " + toString());
		FileOutputStream out = null;
		ObjectOutputStream oup = null;
		if (!file.exists()) {
			file.mkdirs();
		}

		try {
			file = new File(file, DEFAULT_SAVE_NAME);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opening a FileOutputStream truncates the file, so it holds only the latest object.
			out = new FileOutputStream(file);
			oup = new ObjectOutputStream(out);
			oup.writeObject(this);
			LogUtils.i(TAG, "saveConfig is done");
		} catch (IOException e) {
			LogUtils.e(TAG, "saveConfig ClassNotFoundException"+e.getMessage());
		} finally {
			try {
				if (null != out)
					out.close();
				if (null != oup)
					oup.close();
			} catch (Exception e) {
				LogUtils.e(TAG, "saveConfig ClassNotFoundException"+e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
