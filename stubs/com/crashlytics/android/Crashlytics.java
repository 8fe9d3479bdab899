// Stand-in for Fabric Crashlytics (not served here; a crash-report service): logs and custom keys
// go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Real Crashlytics attaches custom keys to crash reports; this stub only writes them to the
     * device log.
     */
    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d("Crashlytics", key + "=" + value);
    }
}
