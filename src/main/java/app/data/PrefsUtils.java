/*
 * Reads and writes small persisted values through SharedPreferences. Most accessors use a
 * preferences file named after the PrefKey and store the value under that same key. getLongPref
 * and setLongPref share the single csp_persistent_pref file, and the boolean helpers use the
 * caller's key as both file and entry name. Writes use commit, so they are synchronous. The stored
 * SDK version code drives isNewVersion, which CspSetup uses to decide whether a database upgrade
 * runs.
 */
package app.data;

import app.common.PrefKey;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    /**
     * Pending until markFirstDataCollectionTriggered stores a value; a missing entry reads as an
     * empty string and is judged by DataUtils.isNotEmpty.
     */
    public static boolean isFirstDataCollectionPending(Context context) {
        String firstCollection = context.getSharedPreferences(PrefKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), Context.MODE_PRIVATE).
                getString(PrefKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), "");

        return !DataUtils.isNotEmpty(firstCollection);
    }

    /**
     * The stored value is the key's own string, which only needs to be non-empty for the pending
     * check.
     */
    public static void markFirstDataCollectionTriggered(Context context) {
        context.getSharedPreferences(PrefKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), Context.MODE_PRIVATE).edit().
                putString(PrefKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(),
                        PrefKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString()).commit();
    }

    /**
     * True only when the stored code is strictly lower. On first run the stored default 0 against
     * a current 12103 gives true, and once runUpgrade stores 12103 it gives false. A current code
     * of -1 from a failed parse never counts as new.
     */
    public static boolean isNewVersion(Context context) {
        int storedVersion = getSdkVersion(context);
        int currentVersion = CspSetup.getVersionCode(context);

        if (storedVersion < currentVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by CspSetup.runUpgrade after the upgrade steps, which ends the isNewVersion condition
     * for this library version.
     */
    public static void setSdkVersion(Context context, int versionCode) {
        context.getSharedPreferences(PrefKey.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).
                edit().putInt(PrefKey.KEY_SDK_VERSION.toString(), versionCode).commit();
    }

    /**
     * Gives 0 when nothing has been stored.
     */
    public static long getLifecycleEventUploaded(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_LIFECYCLE_EVENT_UPLOADED.toString(), Context.MODE_PRIVATE).
                getLong(PrefKey.KEY_LIFECYCLE_EVENT_UPLOADED.toString(), 0L);
    }

    public static void setLifecycleEventUploaded(Context context, long time) {
        context.getSharedPreferences(PrefKey.KEY_LIFECYCLE_EVENT_UPLOADED.toString(), Context.MODE_PRIVATE).
                edit().putLong(PrefKey.KEY_LIFECYCLE_EVENT_UPLOADED.toString(), time).commit();
    }

    public static String getCookieStore(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_COOKIE_STORE.toString(), Context.MODE_PRIVATE).
                getString(PrefKey.KEY_COOKIE_STORE.toString(), "");
    }

    public static void setCookieStore(Context context, String cookieString) {
        context.getSharedPreferences(PrefKey.KEY_COOKIE_STORE.toString(), Context.MODE_PRIVATE).
                edit().putString(PrefKey.KEY_COOKIE_STORE.toString(), cookieString).commit();
    }

    public static int getSdkVersion(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).
                getInt(PrefKey.KEY_SDK_VERSION.toString(), 0);
    }

    /**
     * Unlike most accessors, these share one preferences file, so key names must not clash across
     * callers.
     */
    public static long getLongPref(Context context, String key, long defaultValue) {
        SharedPreferences persistentPrefs = getPersistentPrefs(context);
        return persistentPrefs.getLong(key, defaultValue);
    }

    public static void setLongPref(Context context, String key, long value) {
        SharedPreferences persistentPrefs = getPersistentPrefs(context);
        persistentPrefs.edit().putLong(key, value).commit();
    }

    /**
     * The key names both the preferences file and the entry; getBoolPref returns false for a key
     * never set.
     */
    public static void setBoolPref(Context context, String prefKey, boolean prefValue) {
        SharedPreferences persistentPrefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        persistentPrefs.edit().putBoolean(prefKey, prefValue).commit();
    }

    public static boolean getBoolPref(Context context, String prefKey) {
        SharedPreferences persistentPrefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        return persistentPrefs.getBoolean(prefKey, false);
    }

    public static SharedPreferences getPersistentPrefs(Context context) {
        return context.getSharedPreferences("csp_persistent_pref", Context.MODE_PRIVATE);
    }

    /**
     * The device ID and GUID getters return an empty string when no value has been stored.
     */
    public static String getDeviceId(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_DEVICE_ID.toString(), Context.MODE_PRIVATE).
                getString(PrefKey.KEY_DEVICE_ID.toString(), "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        context.getSharedPreferences(PrefKey.KEY_DEVICE_ID.toString(), Context.MODE_PRIVATE).
                edit().putString(PrefKey.KEY_DEVICE_ID.toString(), deviceId).commit();
    }

    public static String getHardwareGuid(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_HARDWARE_GUID.toString(), Context.MODE_PRIVATE).
                getString(PrefKey.KEY_HARDWARE_GUID.toString(), "");
    }

    public static void setHardwareGuid(Context context, String hardwareGuid) {
        context.getSharedPreferences(PrefKey.KEY_HARDWARE_GUID.toString(), Context.MODE_PRIVATE).
                edit().putString(PrefKey.KEY_HARDWARE_GUID.toString(), hardwareGuid).commit();
    }

    public static String getSoftwareGuid(Context context) {
        return context.getSharedPreferences(PrefKey.KEY_SOFTWARE_GUID.toString(), Context.MODE_PRIVATE).
                getString(PrefKey.KEY_SOFTWARE_GUID.toString(), "");

    }

    public static void setSoftwareGuid(Context context, String softwareGuid) {
        context.getSharedPreferences(PrefKey.KEY_SOFTWARE_GUID.toString(), Context.MODE_PRIVATE).
                edit().putString(PrefKey.KEY_SOFTWARE_GUID.toString(), softwareGuid).commit();
    }
}
