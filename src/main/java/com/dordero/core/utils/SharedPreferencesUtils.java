/*
 * Reads and writes three flags in the app's default SharedPreferences: whether the first
 * registration and the first login have happened, and which side the floating view sits on.
 * getInstance lazily creates a single instance and hands it out. The preferences object is a
 * static field, filled from the first non-null Context passed to any method and reused by all
 * later calls. Each write is committed synchronously. A null Context skips writes and makes reads
 * return their defaults.
 */
package com.dordero.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtils {

    private static final String TAG = SharedPreferencesUtils.class.getSimpleName();
    
    private static final String USER_NAME = "user_name";
    private static final String USER_PWD = "user_pwd";
    private static final String NICK_NAME = "user_nick";
    private static final String IS_FIRST_REGISTER = "is_first_register";
    private static final String IS_FIRST_LOGIN = "is_first_login";
    
    private static final String FLOAT_VIEW_LOCATION = "float_view_location";

    /**
     * Set once and shared by all methods; later contexts have no effect on which preferences are
     * used.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferencesUtils mSharedPreferencesUtils;
    private static Context mContext;

    
    public static SharedPreferencesUtils getInstance() {
        if (mSharedPreferencesUtils == null) {
            mSharedPreferencesUtils = new SharedPreferencesUtils();
        }
        return mSharedPreferencesUtils;
    }

    /**
     * 第一次注册
     * @param context
     */
    public void firstRegister(Context context) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            SharedPreferences.Editor mEditor = sharedPreferences.edit();
            // Storing false marks registration as done, so isFirstRegister returns false from then
            // on; until this runs it returns true.
            mEditor.putBoolean(IS_FIRST_REGISTER, false);
            mEditor.commit();
        }
    }
    
    public boolean isFirstRegister(Context context) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Defaults to true when the key was never written or the context is null.
            return sharedPreferences.getBoolean(IS_FIRST_REGISTER, true);
        }
        return true;
    }
    
    /**
     * 第一次登录
     * @param context
     */
    public void firstLogin(Context context) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            SharedPreferences.Editor mEditor = sharedPreferences.edit();
            // Same pattern as firstRegister: false means the first login has already happened.
            mEditor.putBoolean(IS_FIRST_LOGIN, false);
            mEditor.commit();
        }
    }
    
    public boolean isFirstLogin(Context context) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            return sharedPreferences.getBoolean(IS_FIRST_LOGIN, true);
        }
        return true;
    }
    
    /**
     * 保存logo位置
     * @param context
     * @param isLeft
     */
    public void saveFloatViewLocation(Context context, boolean isLeft) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            SharedPreferences.Editor mEditor = sharedPreferences.edit();
            // Stores isLeft as given; getFloatViewLocation returns false when nothing was saved or
            // the context is null.
            mEditor.putBoolean(FLOAT_VIEW_LOCATION, isLeft);
            mEditor.commit();
        }
    }
    
    public boolean getFloatViewLocation(Context context) {
        if (context != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            return sharedPreferences.getBoolean(FLOAT_VIEW_LOCATION, false);
        }
        return false;
    }
}
