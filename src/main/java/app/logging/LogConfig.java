/*
 * Asks the platform whether the CSP tag is loggable at VERBOSE; the context argument plays no
 * part.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

/**
 * Whether verbose SDK logging is on for this device.
 */
public final class LogConfig {

    public static final String TAG = "CSP";

    public static boolean isLogEnabled(Context context) {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }
}
