package app.device.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import app.telemetry.NetworkUtils;

/**
 * Static checks of the app's state: network connectivity and whether the app is in the foreground.
 */
public final class AppState {

    private AppState() {
    }

    public static boolean isOnline(Context context) {
        return !NetworkUtils.isOffline(context);
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isOnline(context);
    }

    /**
     * True while the app's process is in the foreground.
     */
    public static boolean isActive(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppActive(Context context) {
        return isActive(context);
    }
}
