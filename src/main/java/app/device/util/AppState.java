/*
 * Answers two app-wide questions through static calls. Connectivity is the negation of
 * NetworkUtils.isOffline, and foreground state is a read of the shared SHGApplication.active flag.
 * Every other method is an alias that delegates to one of these two, so a change to isOnline or
 * isActive changes all of its aliases.
 */
package app.device.util;

import android.content.Context;

import com.intel.shg.SHGApplication;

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
     * True while an activity of the app is resumed (SHGApplication.active).
     */
    public static boolean isActive(Context context) {
        // The context argument plays no part here; the answer comes only from the shared flag.
        return SHGApplication.active.get();
    }

    public static boolean isAppActive(Context context) {
        return isActive(context);
    }
}
