package app.analytics.crashlytics;

import android.content.Context;
import android.util.Log;

import app.logging.Logger;

/**
 * Optional bridge to Crashlytics: logging and custom keys are forwarded only when the library is
 * present at runtime.
 */
public class CrashlyticsLogger {

    /**
     * TAG string for CrashlyticsLogger
     */
    public static final String TAG = "a";

    /**
     * For Singleton instantiation.
     */
    public static volatile CrashlyticsLogger instance = null;

    /**
     * boolean flag for check Crashlytics is available or not.
     */
    public boolean crashlyticsAvailable = false;


    /**
     * To get the same singleton instance of CrashlyticsLogger
     *
     * @param context : Application context
     * @return instance : Instance of this CrashlyticsLogger
     */
    public static CrashlyticsLogger getInstance(Context context) {
        // Double check locking pattern
        if (instance == null) { // Check for the first time

            // Only the first caller's context reaches the constructor; later calls return the
            // existing instance whatever context they pass.
            synchronized (CrashlyticsLogger.class) {   // Check for the second time.
                // if there is no instance available... create new one
                if (instance == null) {
                    instance = new CrashlyticsLogger(context);
                    instance.initialize();
                }
            }

        }

        return instance;
    }


    /**
     * Use CrashlyticsLogger.getInstance(Context) to get the shared instance.
     *
     * @param context : Application context
     */
    public CrashlyticsLogger(Context context) {

    }

    /**
     * This method is used to initialize Crashlytics class.
     */
    public final void initialize() {
        String className = "com.crashlytics.android.Crashlytics";

        try {
            // The Crashlytics class is probed by reflection so the app still runs without that
            // library; on any caught exception crashlyticsAvailable stays false.
            Class<?> classS = Class.forName(className);
            classS.newInstance();
            crashlyticsAvailable = true;

        } catch (IllegalAccessException e) {
            Logger.error(TAG, e.getMessage());
        } catch (InstantiationException e) {
            Logger.error(TAG, e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * Wrapper function to log a debug message to Crashlytics
     *
     * @param key   : Log tag.
     * @param value : Log message.
     */
    public void log(String key, String value) {
        // Each wrapper checks the flag first, so the Crashlytics class is touched only after the
        // probe in initialize succeeded; otherwise the call does nothing.
        if (crashlyticsAvailable) {
            com.crashlytics.android.Crashlytics.log(Log.DEBUG, key, value);
        }
    }

    /**
     * Wrapper function to set Crashlytics Custom Keys
     *
     * @param key   : Key name.
     * @param value : Value name.
     */
    public void setString(String key, String value) {
        if (crashlyticsAvailable) {
            com.crashlytics.android.Crashlytics.setString(key, value);
        }
    }

    /**
     * Wrapper function to set Crashlytics Custom Keys
     * @param key   Key name.
     * @param value Value name.
     */
    public void setBoolean(String key, boolean value) {
        if (crashlyticsAvailable) {
            com.crashlytics.android.Crashlytics.setBool(key, value);
        }

    }
}
