/*
 * Stand-in for the Baidu statistics SDK: nothing is sent anywhere. Each call is printed, and the
 * events are kept in EVENTS, in order, as "eventId:label".
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatService {

    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    private static void print(String call) {
        System.out.println("StatService." + call);
    }

    public static void setAppKey(String key) {
        // The key is ignored here, while Baidu's SDK keeps it as the app key its reports are sent
        // under.
        print("setAppKey");
    }

    public static void setAppChannel(Context context, String channel, boolean save) {
        print("setAppChannel(" + channel + ", " + save + ")");
    }

    public static void setOn(Context context, int flag) {
        print("setOn(" + flag + ")");
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
        print("setSendLogStrategy(" + strategy + ", " + interval + ", " + onlyWifi + ")");
    }

    public static void setDebugOn(boolean on) {
        print("setDebugOn(" + on + ")");
    }

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add(eventId + ":" + label);
        print("onEvent(" + eventId + ", " + label + ")");
    }

    public static void onResume(Context context) {
        print("onResume");
    }

    public static void onPause(Context context) {
        print("onPause");
    }
}
