/*
 * Reads and writes small pieces of app state in one private SharedPreferences file: per-profile
 * service status and vulnerability scan state, plus the global app version, last user and scan id.
 * Per-profile keys are the profile id, a colon and a fixed suffix, so several profiles share the
 * file without clashing.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    public static String getServicesStatus(Context context, String profileId) {
        return getPrefs(context).getString( profileId + ":shp_services_status", null);
    }

    public static void clearAll(Context context) {
        // Removes every key in the file, including the values of all profiles and the global ones.
        getPrefs(context).edit().clear().apply();
    }

    public static void setServicesStatus(Context context, String profileId, String status) {
        // Uses commit, which writes synchronously and blocks until the value is stored; the other
        // setters use apply, which writes in the background.
        getPrefs(context).edit().putString(profileId + ":shp_services_status", status).commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        // The file name is the package name with the class simple name appended and no separator,
        // so package "a.b" gives "a.bAppPrefs".
        return context.getSharedPreferences(context.getPackageName().concat(AppPrefs.class.getSimpleName()), Context.MODE_PRIVATE);
    }

    public static String getVulScanState(Context context, String profileId) {
        // Defaults to "COMPLETED" when nothing has been stored for this profile.
        return getPrefs(context).getString( profileId + ":vul_scan_state", "COMPLETED");
    }

    public static void setVulScanState(Context context, String profileId, String vulScanState) {
        getPrefs(context).edit().putString(profileId + ":vul_scan_state", vulScanState).apply();
    }

    public static String getAppVersion(Context context){
        return getPrefs(context).getString( "app_version", "0.0");
    }

    public static void setLastUser(Context context, String email){
        getPrefs(context).edit().putString("last_user", email).apply();
    }

    public static String getScanId(Context context){
        return getPrefs(context).getString( "scan_id", null);
    }

    public static void setScanId(Context context, String scanId){
        getPrefs(context).edit().putString("scan_id", scanId).apply();
    }

    public static void setAppVersion(Context context, String version){
        getPrefs(context).edit().putString("app_version", version).apply();
    }

}
