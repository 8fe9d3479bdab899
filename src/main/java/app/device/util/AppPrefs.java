/*
 * Static accessors over one private SharedPreferences file holding login data, router identity,
 * tour and coach-mark flags, and per-MAC status. Each getter reads with a fixed default: false for
 * most flags, true for the tour and the card, and null for strings. Each setter writes through
 * apply, except setServicesStatus, which uses commit. Some keys are built by appending a MAC or
 * router id to a prefix. saveStoredMac, removeStoredMac and removeStoredMacByRouterId keep a
 * comma-terminated MAC list and a router-id-to-MAC map in step.
 */
package app.device.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * utility to store data in sharedpreferences
 */
public class AppPrefs {
    /**
     * Key for the string stored by setOauth and read by getOauth.
     */
    protected static final String KEY_OAUTH = "oauth";
    /**
     * Key for the string passed to setRouterIv, stored as given.
     */
    protected static final String KEY_ROUTER_IV = "dlink_iv";
    /**
     * Key for a boolean flag, even though the name suggests a string.
     */
    protected static final String KEY_ROUTER_LOGIN = "login_dlink";
    protected static final String KEY_LAST_USER = "last_user";
    protected static final String KEY_APP_VERSION = "app_version";
    protected static final String KEY_ROUTER_NAME = "Router Name";
    protected static final String KEY_MAC = "Mac";
    protected static final String KEY_CALLER_ID = "caller id";
    /**
     * Prefix of the router-id-to-MAC map, followed by the upper-cased router id. For example,
     * router id "ab12" is stored under "MACab12" with the suffix upper-cased to "MACAB12".
     */
    protected static final String KEY_MAC_PREFIX = "MAC";
    protected static final String KEY_COUNTRY = "country";

    protected static final String KEY_DEVICE_SCAN = "device_scan";
    protected static final String KEY_DEVICE_PAUSE = "device_pause";
    protected static final String DEVICE_BLOCK_COACH = "device_block_coach";
    protected static final String KEY_DEVICE_VULNERABILITY = "KEY_DEVICE_VULNERABILITY";
    protected static final String KEY_LIST_VULNERABILITY = "KEY_LIST_VULNERABILITY";
    protected static final String SHOW_TOUR = "show_tour";
    protected static final String DEVICE_DETAIL_COACH = "device_detail_coach";
    protected static final String DEVICE_PROTECTION_COACH = "device_protection_coach";
    protected static final String BLOCKED_DEVICE_COACH = "blocked_device_coach";
    protected static final String DEVICE_EDIT_COACH = "device_edit_coach";
    protected static final String SWIPE_CARD_COACH = "swipe_card_coach";
    protected static final String SHOW_CARD = "show_card";
    protected static final String SHOW_DEFAULT_POLICIES_MSG = "show_default_policies_msg";
    /**
     * Used as a prefix with the MAC appended, giving one flag per MAC. For example, mac "m1" gives
     * key "key_mls_send_statusm1".
     */
    protected static final String KEY_MLS_SEND_STATUS = "key_mls_send_status";

    protected static final String SECURITY_SCORE_COACH = "security_score_coach";
    /**
     * Holds every saved MAC, each followed by a comma, for example "m1,m2,".
     */
    protected static final String STORED_MAC = "storedmac";
    /**
     * Used as a prefix with the MAC appended, giving one status string per MAC.
     */
    protected static final String SERVICES_STATUS_PREFIX = "shp_services_status";

    /**
     * Key strings for the three homeSet flags. Their getters and setters read these fields on
     * every call.
     */
    public static String homeSetOne = "home_set_one";
    public static String homeSetTwo = "home_set_two";
    public static String homeSetThree = "home_set_three";

    public static boolean isDeviceDetailCoach(Context context){
        return getPrefs(context).getBoolean(DEVICE_DETAIL_COACH, false);
    }

    public static boolean isSecurityScoreCoach(Context context){
        return getPrefs(context).getBoolean(SECURITY_SCORE_COACH, false);
    }

    public static boolean isListVulnerability(Context context) {
        return getPrefs(context).getBoolean(KEY_LIST_VULNERABILITY, false);
    }

    /**
     * Only ever writes true. The flag goes back to false only through clearAll.
     */
    public static void markDefaultPoliciesMsgShown(Context context) {
        getPrefs(context).edit().putBoolean(SHOW_DEFAULT_POLICIES_MSG, true).apply();
    }

    /**
     * isShowCard defaults to true, so the card stays shown until this writes false. Only clearAll,
     * by removing the key, brings back the default.
     */
    public static void hideCard(Context context){
        getPrefs(context).edit().putBoolean(SHOW_CARD, false).apply();
    }

    /**
     * Removes every key in the file. Afterwards each flag reads its default and each string getter
     * returns null.
     */
    public static void clearAll(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    /**
     * Appends mac and a comma without checking for an existing entry, so saving the same MAC twice
     * lists it twice. For example, stored "a," plus mac "b" gives "a,b,". When routerId is given,
     * its upper-cased form is also mapped to mac.
     */
    public static void saveStoredMac(Context context, String mac, String routerId) {
        StringBuilder stringBuilder = new StringBuilder();
        String oldMac = getStoredMac(context);
        if(oldMac != null) {
            stringBuilder.append(oldMac);
        }
        stringBuilder.append(mac);
        stringBuilder.append(",");
        Log.d("avrcs aprefs", ""+stringBuilder.toString());
        if (routerId != null) {
            // This edit and the list write below are applied separately, not as one transaction.
            getPrefs(context).edit().putString(KEY_MAC_PREFIX + routerId.toUpperCase(),mac).apply();
        }
        getPrefs(context).edit().putString(STORED_MAC, stringBuilder.toString()).apply();

    }

    public static void setBlockedDeviceCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(BLOCKED_DEVICE_COACH, b).apply();
    }

    /**
     * The flag is stored per MAC, so a different mac string addresses a different entry.
     */
    public static void setMlsSendStatus(Context context, boolean b, String mac) {
        getPrefs(context).edit().putBoolean(KEY_MLS_SEND_STATUS +mac, b).apply();
    }

    /**
     * Returns false for a MAC that has never been set.
     */
    public static boolean isMlsSendStatus(Context context, String mac) {
        return getPrefs(context).getBoolean(KEY_MLS_SEND_STATUS +mac, false);
    }

    /**
     * File name is the package name followed by "AppPrefs". Every
     * accessor in this class shares this one file.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(context.getPackageName().concat(AppPrefs.class.getSimpleName()), Context.MODE_PRIVATE);
    }

    /**
     * Returns null until setServicesStatus has stored a value for this MAC.
     */
    public static String getServicesStatus(Context context, String mac){
        return getPrefs(context).getString(SERVICES_STATUS_PREFIX + mac, null);
    }

    /**
     * commit blocks until the write reaches disk and returns a success flag, which this method
     * does not pass on.
     */
    public static void setServicesStatus(Context context, String mac, String status){
        getPrefs(context).edit().putString(SERVICES_STATUS_PREFIX+mac, status).commit();
    }

    public static void setSwipeCardCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(SWIPE_CARD_COACH, b).apply();
    }

    /**
     * Removes every occurrence of payload_mac followed by a comma. For example, removing "a" from
     * "a,b,a," leaves "b,".
     */
    public static void removeStoredMac(Context context, String payload_mac) {
        Logger.logInfo("removeStoredMac() payload_mac=" + payload_mac);
        String oldMac = getStoredMac(context);
        // Nothing stored yet, so there is nothing to remove
        if (oldMac == null) {
            return;
        }
        // A null payload_mac makes the pattern "null,". That is what removeStoredMacByRouterId
        // passes when it finds no mapping.
        String newMac = oldMac.replace(payload_mac + ",", "");
        Log.d("avrcs rmprefs", ""+newMac);
        getPrefs(context).edit().putString(STORED_MAC, newMac).apply();
    }

    public static void setDeviceBlockCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(DEVICE_BLOCK_COACH, b).apply();
    }

    public static boolean isBlockedDeviceCoach(Context context){
        return getPrefs(context).getBoolean(BLOCKED_DEVICE_COACH, false);
    }

    public static String getCallerId(Context context) {
        return getPrefs(context).getString(KEY_CALLER_ID, null);
    }

    /**
     * Looks up the MAC saved for the upper-cased router id and removes it from the list. The
     * router-id entry itself is kept.
     */
    public static void removeStoredMacByRouterId(Context context, String routerid) {
        Logger.logInfo("removeStoredMacUsingRouterID() routerId=" + routerid);
        // With a null router id nothing is looked up or removed.
        if (routerid != null) {
            String payload_mac = getPrefs(context).getString(KEY_MAC_PREFIX+routerid.toUpperCase(), null);
            removeStoredMac(context, payload_mac);
        }
    }

    public static void setDeviceDetailCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(DEVICE_DETAIL_COACH, b).apply();
    }

    public static String getCountry(Context context) {
        return getPrefs(context).getString(KEY_COUNTRY, null);
    }

    public static void setCallerId(Context context, String callerId) {
        Logger.logInfo("avrcs pref set callerId "+callerId );
        getPrefs(context).edit().putString(KEY_CALLER_ID, callerId).apply();
    }

    public static void setDeviceProtectionCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(DEVICE_PROTECTION_COACH, b).apply();
    }

    public static void setCountry(Context context, String country) {
        getPrefs(context).edit().putString(KEY_COUNTRY, country).apply();
    }

    public static void setDeviceVulnerability(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_DEVICE_VULNERABILITY, b).apply();
    }

    public static boolean isDeviceBlockCoach(Context context){
        return getPrefs(context).getBoolean(DEVICE_BLOCK_COACH, false);
    }

    public static void setRouterIv(Context context, String iv) {
        getPrefs(context).edit().putString(KEY_ROUTER_IV,iv).apply();
    }

    public static void setDeviceEditCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(DEVICE_EDIT_COACH, b).apply();
    }

    public static boolean isDeviceProtectionCoach(Context context){
        return getPrefs(context).getBoolean(DEVICE_PROTECTION_COACH, false);
    }

    public static void setLastUser(Context context, String lastUser) {
        getPrefs(context).edit().putString(KEY_LAST_USER, lastUser).apply();
    }

    public static void setHomeSetOne(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(homeSetOne, b).apply();
    }

    public static boolean isDeviceVulnerability(Context context) {
        return getPrefs(context).getBoolean(KEY_DEVICE_VULNERABILITY, false);
    }

    public static void setMac(Context context, String mac) {
        getPrefs(context).edit().putString(KEY_MAC, mac).apply();
    }

    public static void setHomeSetThree(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(homeSetThree, b).apply();
    }

    public static boolean isDeviceEditCoach(Context context){
        return getPrefs(context).getBoolean(DEVICE_EDIT_COACH, false);
    }

    public static void setOauth(Context context, String oauth) {
        getPrefs(context).edit().putString(KEY_OAUTH, oauth).apply();
    }

    public static void setHomeSetTwo(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(homeSetTwo, b).apply();
    }

    /**
     * Defaults to true, unlike most flags here.
     */
    public static boolean isShowCard(Context context) {
        return getPrefs(context).getBoolean(SHOW_CARD, true);
    }

    public static void setRouterName(Context context, String routerName) {
        getPrefs(context).edit().putString(KEY_ROUTER_NAME, routerName).apply();
    }

    public static void setRouterLogin(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_ROUTER_LOGIN, b).apply();
    }

    /**
     * Reads the key currently held in homeSetOne, defaulting to false.
     */
    public static boolean isHomeSetOne(Context context) {
       return getPrefs(context).getBoolean(homeSetOne, false);
    }

    public static void setAppVersion(Context context, String version) {
        getPrefs(context).edit().putString(KEY_APP_VERSION, version).apply();
    }

    public static void setDevicePause(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_DEVICE_PAUSE, b).apply();
    }

    public static boolean isHomeSetThree(Context context) {
        return getPrefs(context).getBoolean(homeSetThree, false);
    }

    public static void setDeviceScan(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_DEVICE_SCAN, b).apply();
    }

    public static boolean isHomeSetTwo(Context context) {
        return getPrefs(context).getBoolean(homeSetTwo, false);
    }

    public static String getRouterIv(Context context) {
       return getPrefs(context).getString(KEY_ROUTER_IV, null);
    }

    public static void setSecurityScoreCoach(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(SECURITY_SCORE_COACH, b).apply();
    }

    public static String getLastUser(Context context) {
       return getPrefs(context).getString(KEY_LAST_USER, null);
    }

    public static void setShowTour(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(SHOW_TOUR, b).apply();
    }

    public static void setListVulnerability(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_LIST_VULNERABILITY, b).apply();
    }

    public static boolean isRouterLogin(Context context) {
        return getPrefs(context).getBoolean(KEY_ROUTER_LOGIN, false);
    }

    public static String getMac(Context context) {
        return getPrefs(context).getString(KEY_MAC, null);
    }

    public static boolean isDevicePause(Context context){
        return getPrefs(context).getBoolean(KEY_DEVICE_PAUSE, false);
    }

    public static boolean isDeviceScan(Context context){
        return getPrefs(context).getBoolean(KEY_DEVICE_SCAN, false);
    }

    public static String getOauth(Context context) {
        return getPrefs(context).getString(KEY_OAUTH, null);
    }

    public static String getRouterName(Context context) {
       return getPrefs(context).getString(KEY_ROUTER_NAME, null);
    }

    /**
     * Defaults to true, so the tour counts as pending until setShowTour(false).
     */
    public static boolean isShowTour(Context context) {
       return getPrefs(context).getBoolean(SHOW_TOUR, true);
    }

    /**
     * Null until saveStoredMac has run at least once, or after clearAll.
     */
    public static String getStoredMac(Context context) {
        return getPrefs(context).getString(STORED_MAC, null);
    }

    public static boolean isSwipeCardCoach(Context context){
        return getPrefs(context).getBoolean(SWIPE_CARD_COACH, false);
    }

    public static boolean isDefaultPoliciesMsgShown(Context context) {
        return getPrefs(context).getBoolean(SHOW_DEFAULT_POLICIES_MSG, false);
    }

    /** Check if user has completed the following
     * Devices SetUp(Device Block Coach, Device Edit Coach, Device Pause,
     *               Blocked Device Coach, Device Vulnerabilities, Device Protection Coach)
     */
    public static boolean isDeviceSetupComplete(Context context) {
        // True only after all six flags have been set true by their setters. Evaluation stops at
        // the first false flag, and a cleared file gives false.
        return isDeviceBlockCoach(context) && isDeviceEditCoach(context) &&
                isDevicePause(context) && isBlockedDeviceCoach(context) &&
                isDeviceVulnerability(context) && isDeviceProtectionCoach(context);
    }
}
