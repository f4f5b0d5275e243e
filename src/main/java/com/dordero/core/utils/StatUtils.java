/*
 * Wraps Baidu mobile statistics calls so they run only when that library is on the classpath and
 * LYCore.USE_BAIDU_STAT allows it. A static initializer checks for the StatService class once,
 * when this class loads, and stores the result in isStatLoad. Each method checks that flag and
 * either passes its arguments to StatService or only logs that statistics are off.
 */
package com.dordero.core.utils;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.dordero.core.LYCore;

public class StatUtils {
    
    /**
     * Assigned only in the static block, so a later change to LYCore.USE_BAIDU_STAT does not
     * affect it.
     */
    private static boolean isStatLoad = false;
    
    private static final String TAG = StatUtils.class.getSimpleName();

    static {
        try {
            // Looking the class up by name turns a missing library into a caught
            // ClassNotFoundException. The flag then stays false, and the guarded StatService calls
            // below are never reached.
            Class.forName("com.baidu.mobstat.StatService");
            isStatLoad = true;
        } catch (ClassNotFoundException e) {
            LogUtils.d(TAG, "ClassNotFoundException : e = " + e.getMessage());
            isStatLoad = false;
        }
        
        isStatLoad = isStatLoad && LYCore.USE_BAIDU_STAT;
        
        LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
    }
    
    public static void setAppKey(String key) {
        if (isStatLoad) {
            // The key is masked in the log line instead of being printed.
            LogUtils.d(TAG, "setAppKey : key = ******");
            StatService.setAppKey(key);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void setAppChannel(Context context, String Channel, boolean isSave) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setAppChannel : Channel = " + Channel + ", isSave == " + isSave);
            StatService.setAppChannel(context, Channel, isSave);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void setException(Context context) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setException !");
            StatService.setOn(context, 1);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void setSendLogStrategy(Context context) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setException !");
            StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1, false);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void setLog(Context context) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setLog !");
            StatService.setDebugOn(true);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void onEvent(Context context, String event_id, String label) {
        if (isStatLoad) {
            LogUtils.d(TAG, "onEvent !");
            StatService.onEvent(context, event_id, label);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void onResume(Context context) {
        if (isStatLoad) {            
            StatService.onResume(context);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
    
    public static void onPause(Context context) {
        if (isStatLoad) {            
            StatService.onPause(context);
        } else {            
            LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
        }
    }
}
