/*
 * Loads one properties file and caches it for the process; get reads a single key and falls back
 * to a default when the properties are null or empty.
 */
package com.dordero.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private static Properties mProp = null;
	
	public static Properties getProperties(String filepath) {
		// After the first call, the cached object is returned whatever filepath is passed.
		if (mProp != null) {
			return mProp;
		}

		InputStream in = null;
		Properties props = new Properties();
		try {
			in = new FileInputStream(filepath);
			props.load(in);
		} catch (Exception e) {
			LogUtils.w("getProperties["+filepath+"] failed. "+e.getMessage());
		} finally {
            if (in != null) {
                try {
					in.close();
				} catch (IOException e) {
				}
            }
        }

		// The result is cached even when loading failed, so later calls get the same empty
		// Properties and get returns defaults.
		mProp = props;
		return mProp;
	}
	
	public static String get(Properties properties, String key, String defValue) {
		if (properties == null || properties.isEmpty()) {
			return defValue;
		}
		
		return properties.getProperty(key, defValue);
	}
}
