/*
 * Gathers device, OS, network, location, storage, battery, screen, time and app facts as strings
 * or numbers, mostly for reporting. Many methods catch every exception and return a fallback
 * instead of throwing, so callers must expect sentinels. The usual fallback is "NA", but some
 * methods use "Unknown", "0", "-1", 0 or null. Network-identifying values pass through
 * SecurityUtils.hash or toShortId before they are returned. getNetworkDetails chains several
 * helpers: the gateway IP feeds an ARP lookup for the gateway MAC, and the BSSID and SSID are
 * added beside it. The only shared state is the two preference-backed UUIDs, which are created on
 * first use.
 */
package app.data;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.logging.Logger;
import app.security.request.SecurityUtils;
import csp.enrollment.NetworkInfo2;
import sdk.mobile.csp.client.types.NetworkType;

public class DeviceUtils2 {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "DeviceUtils";
    /**
     * Fallback returned by most lookups here when a value cannot be read; other "NA" constants
     * below hold the same text.
     */
    public static final String NA_STRING = "NA";

    public static String getIpAddress() {
        String hostIp = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {
                        hostIp = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return hostIp;
    }

    /**
     * Finds the MAC for remoteIp in the kernel ARP table and shortens it with toShortId. Returns
     * "NA" when getArpMac finds no well-formed entry, including when remoteIp is null.
     */
    public static String getMacForIp(String remoteIp) {
        String macStr = getArpMac(remoteIp);
        if (macStr != null) {
            macStr = toShortId(macStr);
        } else {
            macStr = "NA";
        }
        return macStr;
    }

    /**
     * Hashes a joined list of addresses instead of returning raw IPs. Only site-local addresses
     * are kept, such as the 10.x, 172.16–31.x and 192.168.x ranges for IPv4.
     */
    public static String getLocalIpAddresses() {
        String hostIp;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        // Each address is followed by ", ", so two matches produce "a, b, " and
                        // the trailing separator is hashed too. No match hashes an empty builder
                        // rather than returning "NA".
                        stringBuilder.append(inetAddress.getHostAddress().toString() + ", ");
                    }
                }
            }
            hostIp = SecurityUtils.hash(stringBuilder.toString());
        } catch (Exception e) {
            hostIp = "NA";
        }
        return hostIp;
    }

    public static String getWifiSsid(Context context) {
        String ssid = NA_STRING;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
            // The platform may report the SSID wrapped in double quotes. Stripping them lets
            // "\"Home\"" and "Home" hash to the same value.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);
            ssid = SecurityUtils.hash(ssid);

        } catch (Exception e) {
            ssid = NA_STRING;
        }
        return ssid;
    }

    /**
     * Location fallbacks, compared as the literal "NA" in getLocationString.
     */
    public static final String DEFAULT_ALTITUDE = "NA";
    public static final String DEFAULT_LONGITUDE = "NA";
    public static final String DEFAULT_LATITUDE = "NA";

    public static String getModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            return NA_STRING;
        }
    }

    /**
     * Uses only the network provider's last cached fix and never requests a fresh one. A missing
     * location permission raises SecurityException and yields "NA", as does a null fix.
     */
    public static String getLatitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        double latitude = location.getLatitude();
                        return String.valueOf(latitude);
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return DEFAULT_LATITUDE;
    }

    /**
     * Same lookup as getLatitude but returns the longitude. The fix is fetched again here, so the
     * three coordinate getters can read different cached fixes.
     */
    public static String getLongitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        double latitude = location.getLongitude();
                        return String.valueOf(latitude);
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return DEFAULT_LONGITUDE;
    }

    /**
     * Same lookup as getLatitude but returns altitude in metres. A fix without altitude still
     * returns the platform's value, not "NA".
     */
    public static String getAltitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        double altitude = location.getAltitude();
                        return String.valueOf(altitude);
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return DEFAULT_ALTITUDE;
    }


    public static String getDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            return NA_STRING;
        }
    }

    public static String getManufacturer() {
        try {
            return Build.MANUFACTURER;
        } catch (Exception e) {
            return NA_STRING;
        }
    }

    /**
     * On API 23 (M) and above, reads the wlan0 interface through getWlanMac. Below that, it asks
     * WifiManager. Either branch may return "NA" on its own.
     */
    public static String getMac(Context context) {
        try {
            String strMac;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                strMac = getWlanMac();
            } else {
                strMac = getWifiMac(context);
            }
            return strMac;
        } catch (Exception e) {
            return NA_STRING;
        }
    }

    /**
     * The context parameter is not read. The result is 0 only if reading SDK_INT throws.
     */
    public static int getSdkVersion(Context context) {
        int androidVersion = 0;
        try {
            androidVersion = Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        return androidVersion;
    }


    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Free space is available blocks times block size, divided by 1,048,576 and truncated. For
     * example, 1,000,000 blocks of 4,096 bytes give 4,096,000,000 bytes, which is 3906 MB. It
     * throws if StatFs cannot read the path.
     */
    public static long getFreeSpaceMb(File path) {
        StatFs statFs = new StatFs(path.getPath());
        long bytes, total, blockSize;
        // The long-returning StatFs getters exist only from API 18. Older releases use the int
        // getters, which are widened to long before multiplying so the product cannot overflow
        // int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            total = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            total = statFs.getAvailableBlocks();
        }
        bytes = total * blockSize;
        return bytes / (1024 * 1024);
    }

    /**
     * Same calculation as getFreeSpaceMb, but over all blocks rather than available ones, giving
     * capacity instead of free space.
     */
    public static long getTotalSpaceMb(File path) {
        StatFs statFs = new StatFs(path.getPath());
        long bytes, total, blockSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            total = statFs.getBlockCountLong();
        } else {
            blockSize = statFs.getBlockSize();
            total = statFs.getBlockCount();
        }
        bytes = total * blockSize;
        return bytes / (1024 * 1024);
    }

    /**
     * Returns 0 when external storage is not mounted or StatFs throws, so 0 stands for both "full"
     * and "unavailable".
     */
    public static long getExternalFreeSpaceMb() {
        long externalFree = 0;
        try {
            if (isExternalStorageMounted()) {
                externalFree = getFreeSpaceMb(Environment.getExternalStorageDirectory());
            }
        } catch (Exception e) {
        }
        return externalFree;
    }

    /**
     * Repeats the free-space calculation inline and appends " MB", for example "3906 MB". It
     * returns "NA" on any failure without checking the mount state first.
     */
    public static String getExternalFreeSpaceText() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytes, total, blockSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                total = statFs.getAvailableBlocksLong();
            } else {
                blockSize = statFs.getBlockSize();
                total = statFs.getAvailableBlocks();
            }
            bytes = total * blockSize;
            long megaBytes = bytes / (1024 * 1024);
            return String.valueOf(megaBytes) + " MB";
        } catch (Exception e) {
        }
        return DEFAULT_STRING;
    }

    /**
     * Total external capacity as text. The block-count math matches getTotalSpaceMb.
     */
    public static String getExternalTotalSpaceText() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytes, total, blockSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                total = statFs.getBlockCountLong();
            } else {
                blockSize = statFs.getBlockSize();
                total = statFs.getBlockCount();
            }
            bytes = blockSize * total;
            long megaBytes = bytes / (1024 * 1024);
            return String.valueOf(megaBytes) + " MB";
        } catch (Exception e) {
        }
        return DEFAULT_STRING;
    }


    public static final String ANDROID_ID_NA_STRING = "NA";

    /**
     * Returns whatever Settings.Secure gives for ANDROID_ID, which may be null. "NA" is returned
     * only when the lookup throws.
     */
    public static String getAndroidId(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return ANDROID_ID_NA_STRING;
        }
        return androidId;
    }

    /**
     * The result can be null (no telephony service, or the call threw), "" (the id is one repeated
     * character), or the raw device id. A thrown exception, such as a missing phone-state
     * permission, is logged and leaves deviceId null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        if (DataUtils.isNotEmpty(deviceId)) {
            if (deviceId != null) {
                // an id made of one repeated character is treated as no id
                boolean zeros = true;
                for (int i = 0; i < deviceId.length(); i++) {
                    // Starts comparing at index 1 against the first character. "000000000000000"
                    // therefore ends the loop with zeros still true and becomes "", and a
                    // one-character id is cleared the same way.
                    if (i > 0 && deviceId.charAt(i) != deviceId.charAt(0)) {
                        zeros = false;
                        break;
                    }
                }
                if (zeros) {
                    deviceId = "";
                }
            }
        }
        return deviceId;
    }

    /**
     * Hashes only when DataUtils.isNotEmpty accepts the id. Otherwise it returns getDeviceId's
     * value (null or "") unchanged.
     */
    public static String getHashedDeviceId(Context context) {
        String deviceId = getDeviceId(context);
        return DataUtils.isNotEmpty(deviceId) ? SecurityUtils.hash(deviceId) : deviceId;
    }

    /**
     * Always logs and returns "NA"; nothing is looked up.
     */
    public static String getAdId(Context context) {
        String adId = "NA";
        Logger.debug(TAG, "adId : " + adId);
        return adId;
    }

    /**
     * When isSdkBelow7OrAllowed returns false, the result is true without reading the screen. The
     * configuration check runs only when that helper returns true. Any exception gives false.
     */
    public static boolean isTablet(Context context) {
        boolean isTablet = false;
        try {
            if (!isSdkBelow7OrAllowed(context.getApplicationContext()))
                isTablet = true;
            if (isTablet != true) {
                Configuration configuration = context.getResources().getConfiguration();
                // From API 13, "tablet" means a smallest width of at least 600dp. Earlier releases
                // compare the screen-layout size bucket against LARGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                    isTablet = (configuration.smallestScreenWidthDp >= 600);
                else
                    isTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
        } catch (Exception ex) {
            isTablet = false;
        }
        return isTablet;
    }

    public static String getDeviceType(Context context) {
        if (isTablet(context)) {
            return "tablet";
        }
        return "mobile";
    }

    /**
     * True when the SDK level is below ECLAIR_MR1 or EmulatorCheck reports an emulator. If either
     * check throws, the result is false.
     */
    public static boolean isSdkBelow7OrAllowed(Context context) {
        boolean isValidVersion = false;
        try {
            isValidVersion = (DeviceUtils2.getSdkVersion(context) < Build.VERSION_CODES.ECLAIR_MR1)
                    || (EmulatorCheck.isEmulator(context));
        } catch (Exception e) {
        }
        return isValidVersion;
    }

    /**
     * Fallback for both CPU readers when reading /proc/cpuinfo fails outside the IOException
     * handler.
     */
    public static final String SO_CPU_NA = "NA";

    // parse CPU properties
    public static String getCpuName() {
        // Takes the first line containing "Processor" (case-sensitive) and returns the trimmed
        // text after its first colon. It returns an empty string when the file is missing or no
        // line matches. A failure while closing the reader reaches the outer catch and gives "NA".
        try {
            StringBuilder stringBuilder = new StringBuilder();
            if (new File("/proc/cpuinfo").exists()) {
                BufferedReader localBufferedReader = null;
                try {
                    localBufferedReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

                    while (true) {
                        String str2 = localBufferedReader.readLine();
                        if (str2 == null) {
                            break;
                        }
                        if (str2.contains("Processor")) {
                            int idx = str2.indexOf(":");
                            // idx > 0 excludes lines that start with a colon and lines with no
                            // colon (idx -1). The loop stops at the first usable match.
                            if (idx > 0 && idx < str2.length()) {
                                stringBuilder.append(str2.substring(idx + 1).trim());
                                break;
                            }
                        }
                    }
                } catch (IOException ex) {
                    Logger.error(TAG, ex.getMessage());
                } finally {
                    if (localBufferedReader != null) {
                        localBufferedReader.close();
                    }
                }
            }
            return stringBuilder.toString();
        } catch (Exception ex) {
            return SO_CPU_NA;
        }
    }

    /**
     * Returns the count as text. "0" means the file is absent or no line matched. As in
     * getCpuName, an IOException while reading is only logged, and the count so far is returned.
     */
    public static String getCpuCount() {
        try {
            int count = 0;
            if (new File("/proc/cpuinfo").exists()) {
                BufferedReader localBufferedReader = null;
                try {
                    localBufferedReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

                    while (true) {
                        String str2 = localBufferedReader.readLine();
                        if (str2 == null) {
                            break;
                        }
                        if (str2.contains("processor")) { // each "processor : n" line counts as one CPU
                            int idx = str2.indexOf(":");
                            if (idx > 0 && idx < str2.length()) {
                                count++;
                            }
                        }
                    }
                } catch (IOException ex) {
                    Logger.error(TAG, ex.getMessage());
                } finally {
                    if (localBufferedReader != null) {
                        localBufferedReader.close();
                    }
                }
            }
            return String.valueOf(count);
        } catch (Exception ex) {
            return SO_CPU_NA;
        }
    }

    public static String getOsName() {
        return "android";
    }

    /**
     * getMac never returns null on its own paths. An "NA" result is passed through, and a real MAC
     * is shortened by toShortId.
     */
    public static String getMacAddressFormatted(Context context) {
        try {
            String mac = getMac(context);
            Logger.debug(TAG, "The mac address of the device is: " + mac + ".");
            if (mac.compareTo(NA_STRING) != 0)
                return toShortId(mac);
        } catch (Exception ex) {
        }
        return NA_STRING;
    }

    /**
     * Returns "Unknown" for an empty operator name and when the telephony lookup throws, for
     * example when no TelephonyManager is available.
     */
    public static String getNetworkOperatorName(Context context) {
        String result = "Unknown";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            String networkOperatorName = tm.getNetworkOperatorName();
            result = networkOperatorName.isEmpty() ? "Unknown" : networkOperatorName;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Any failure counts as not CDMA.
     */
    public static boolean isCdmaPhone(Context context) {
        boolean isCdmaNetwork = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                isCdmaNetwork = true;
        } catch (Exception ex) {
        }
        return isCdmaNetwork;
    }

    /**
     * The operator string starts with a three-digit MCC followed by the MNC. Both parts are parsed
     * as ints, which drops leading zeros. For example, "310260" gives 310 and 260, returned as
     * "310260", while "23401" gives 234 and 1, returned as "2341".
     */
    public static String getMccMnc(Context context) {
        String mccMnc = "Unknown";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                int mnc = Integer.parseInt(networkOperator.substring(3));
                mccMnc = mcc + "" + mnc;
            }
        } catch (Exception ex) {
        }
        return mccMnc;
    }


    /**
     * General fallback text; some methods here return it and others return NA_STRING, which holds
     * the same text.
     */
    public static final String DEFAULT_STRING = "NA";


    /**
     * Builds language-country, for example "en-US". When the default locale has no country, only
     * the language, such as "en", is returned.
     */
    public static String getLocale() {
        String locale = DEFAULT_STRING;
        try {
            locale = java.util.Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            if (country.length() > 0)
                locale = locale + "-" + country;
        } catch (Exception ex) {
        }
        return locale;
    }

    public static String getBatteryStatus(Context context) {
        String status = DEFAULT_STRING;
        int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        try {
            IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns its last Intent
            // without subscribing, so nothing has to be unregistered.
            Intent batteryStatusIntent = context.registerReceiver(null, intentfilter);
            if (batteryStatusIntent != null) {
                // An Intent without EXTRA_STATUS yields -1, which falls to "Unknown". "NA" is
                // returned only when no Intent comes back or the call throws.
                batteryStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                switch (batteryStatus) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        status = "Charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        status = "Discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        status = "Full";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        status = "Not charging";
                        break;
                    default:
                        status = "Unknown";
                        break;
                }
            }
        } catch (Exception e) {
            status = NA_STRING;
        }
        return status;
    }

    /**
     * Returns the raw EXTRA_LEVEL without dividing by EXTRA_SCALE, so it is a percentage only when
     * the scale is 100. Returns -1 when the battery Intent or the extra is missing.
     */
    public static int getBatteryLevel(Context context) {
        int level = -1;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
        } catch (Exception e) {
        }
        return level;
    }

    /**
     * Strictly greater than api: isSdkAbove(M) is false on API 23 itself.
     */
    public static boolean isSdkAbove(int api) {
        return Build.VERSION.SDK_INT > api;
    }

    /**
     * Returns "0" only when background-data restriction is reported as disabled, and "1"
     * otherwise. If the lookup throws, status keeps its initial 0, which is not the DISABLED
     * constant, so the result is "1".
     */
    public static String getBackgroundDataStatus(Context context) {
        String backgroundDataStatus = "1";
        int status = 0;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Because isSdkAbove is strict, API 23 takes the compat branch and the platform call
            // is used from API 24 upward.
            if (isSdkAbove(Build.VERSION_CODES.M)) {
                status = connectivityManager.getRestrictBackgroundStatus();
            } else {
                status = androidx.core.net.ConnectivityManagerCompat.getRestrictBackgroundStatus(connectivityManager);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
            backgroundDataStatus = "0";
        }
        return backgroundDataStatus;
    }

    /**
     * Looks for an installed accessibility service whose package is this app. Returns "1" if that
     * service is in the enabled list and "0" if not. Returns "NA" when no installed service
     * belongs to the app, the manager is missing, or a call throws.
     */
    public static String getAccessibilityServiceEnabled(Context context) {
        try {
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager == null) {
                return DEFAULT_STRING;
            }
            String packageName = context.getPackageName();
            List<AccessibilityServiceInfo> enabledServices =
                    accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo serviceInfo : accessibilityManager.getInstalledAccessibilityServiceList()) {
                if (packageName.equals(serviceInfo.getResolveInfo().serviceInfo.packageName)) {
                    // Only the first service from this package is checked; any later service from
                    // the same package is never examined.
                    return enabledServices.contains(serviceInfo) ? "1" : "0";
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return DEFAULT_STRING;
    }

    /**
     * Formats the hardware address of the interface named wlan0, compared case-insensitively. It
     * returns "NA" if there is no such interface, it has no hardware address, or enumeration
     * throws.
     */
    public static String getWlanMac() {
        String macSerial = "NA";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "NA";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits followed by a colon, and the
                        // last colon is removed next. Six bytes give "AA:BB:CC:DD:EE:FF".
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return macSerial;
    }
    /**
     * Lists every app that can open a plain web URL. Each entry is "package - versionName, ". A
     * package whose info lookup fails adds only its name, with no separator after it. The result
     * is "" when no app matches and "NA" when the query throws.
     */
    public static String getBrowserPackages(Context context) {
        String packages = DEFAULT_STRING;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com"));
            final PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            StringBuilder sb = new StringBuilder();
            for (ResolveInfo rInfo : list) {
                sb.append(rInfo.activityInfo.packageName);
                try {
                    PackageInfo pInfo = pm.getPackageInfo(rInfo.activityInfo.packageName, 0);
                    sb.append(" - ");
                    sb.append(pInfo.versionName);
                    sb.append(", ");
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            packages = sb.toString();
        } catch (Exception ex) {
        }
        return packages;
    }

    /**
     * Resolves the handler for an http VIEW intent and returns "label-versionName". It stays "NA"
     * if nothing resolves, the package cannot be found, or a call throws.
     */
    public static String getDefaultBrowser(Context context) {
        String browserName = DEFAULT_STRING;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            final PackageManager pm = context.getPackageManager();
            final ResolveInfo rInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rInfo != null) {
                try {
                    PackageInfo pInfo = pm.getPackageInfo(rInfo.activityInfo.packageName, 0);
                    String ver = pInfo.versionName;
                    browserName = rInfo.loadLabel(pm) + "-" + ver;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } catch (Exception ex) {
        }
        return browserName;
    }

    /**
     * toShortId turns a null or empty BSSID into "NA". Any exception also leaves "NA".
     */
    public static String getWifiBssid(Context context) {
        String bssid = NA_STRING;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            bssid = wifiManager.getConnectionInfo().getBSSID();
            bssid = toShortId(bssid);
        } catch (Exception ignored) {
        }
        return bssid;
    }

    /**
     * May return null if the connection info reports no MAC. "NA" is returned only on an
     * exception.
     */
    public static String getWifiMac(Context context) {
        String strMac = "NA";
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            strMac = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }
        return strMac;
    }

    /**
     * Replaces each colon with a dash and upper-cases the result, so "aa:bb:cc:dd:ee:ff" becomes
     * "AA-BB-CC-DD-EE-FF". Null or empty input gives "NA".
     */
    public static String formatMacAddress(String mac) {
        try {
            if (mac == null || mac.isEmpty())
                return DeviceUtils2.NA_STRING;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mac.length(); i++) {
                char str = mac.charAt(i);
                if (str == ':')
                    builder.append('-');
                else
                    builder.append(str);
            }
            String result = builder.toString();
            result = result.toUpperCase();
            return result;
        } catch (Exception e) {
        }
        return DeviceUtils2.NA_STRING;
    }

    /**
     * Keeps the first nine characters of the dashed form and appends a hash of the whole dashed
     * string. "AA-BB-CC-DD-EE-FF" (17 characters) becomes "AA-BB-CC-" plus the hash, so the first
     * three octets stay readable. Strings of nine characters or fewer are returned only dashed and
     * upper-cased.
     */
    public static String toShortId(String mac) {
        String result = NA_STRING;
        try {
            if (mac == null || mac.isEmpty())
                return result;
            String formattedMac = formatMacAddress(mac);
            if (formattedMac.length() > 9) {
                return formattedMac.substring(0, 9) + SecurityUtils.hash(formattedMac);
            } else {
                return formattedMac;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String getOsVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
        }
        return NA_STRING;
    }

    /**
     * Splits RELEASE on dots. "8.1.0" gives major "8", minor "1" and micro "0". "11" gives major
     * "11", minor "-1" and micro "0", because the fallbacks differ: "-1" for major and minor, "0"
     * for micro.
     */
    public static String getOsMajorVersion() {
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 0 && parts[0] != null)
                    return parts[0];
            }
        } catch (Exception e) {
        }
        return "-1";
    }

    public static String getOsMinorVersion() {
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 1 && parts[1] != null) {
                    return parts[1];
                }
            }
        } catch (Exception e) {
        }
        return "-1";
    }

    public static String getOsMicroVersion() {
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] parts = version.split("\\.");
                if (parts.length > 2 && parts[2] != null)
                    return parts[2];
            }
        } catch (Exception e) {
        }
        return "0";
    }


    /**
     * Formats the current instant in UTC as year/month/day hour:minute:second.milliseconds.
     * Setting the zone on the formatter is what makes the output UTC; the Calendar's zone alone
     * does not affect the formatting.
     */
    public static String getUtcTime() {
        String utcTime = DEFAULT_STRING;
        try {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(timeZone);
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            simpleDateFormat.setTimeZone(timeZone);
            utcTime = simpleDateFormat.format(calendar.getTime());
        } catch (Exception e) {
        }
        return utcTime;
    }

    /**
     * Returns 0 when the data partition cannot be read, as does getDataFreeSpaceMb.
     */
    public static long getDataTotalSpaceMb() {
        long dataDirectoryTotal = 0;
        try {
            dataDirectoryTotal = getTotalSpaceMb(Environment.getDataDirectory());
        } catch (Exception e) {
        }
        return dataDirectoryTotal;
    }

    public static long getDataFreeSpaceMb() {
        long dataDirectoryFree = 0;
        try {
            dataDirectoryFree = getFreeSpaceMb(Environment.getDataDirectory());
        } catch (Exception e) {
        }
        return dataDirectoryFree;
    }

    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns "NA" when there is no LocationManager, and "1" or "0" for whether the GPS provider
     * is on. Any exception is logged and gives "0".
     */
    public static String getGpsEnabled(Context context) {
        boolean enabled = false;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return DEFAULT_STRING;
            if (locationManager != null) {
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return enabled ? "1" : "0";
    }

    public static String getPackageName(Context context) {
        String packageName = DEFAULT_STRING;
        try {
            packageName = context.getPackageName();
        } catch (Exception ex) {
        }
        return packageName;
    }

    /**
     * Returns null when the package manager does not know this app's package. Other exceptions are
     * not caught here.
     */
    public static String getAppVersionName(Context context) {
        String packageName = getPackageName(context);
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage());
            versionName = null;
        }
        return versionName;
    }


    /**
     * Returns the country part of the default locale, which can be empty.
     */
    public static String getCountryCode() {
        String locale = DEFAULT_STRING;
        try {
            Locale currentLocale = Locale.getDefault();
            locale = currentLocale.getCountry();
        } catch (Exception ex) {
        }
        return locale;
    }

    /**
     * The getDefault* methods return the fallback constant, so callers can fill fields without
     * querying anything.
     */
    public static String getDefaultAndroidId() {
        return DEFAULT_STRING;
    }

    public static String getDefaultAdId() {
        return DEFAULT_STRING;
    }

    public static String getDefaultAltitude() {
        return DEFAULT_STRING;
    }

    public static String getDefaultValue() {
        return DEFAULT_STRING;
    }

    /**
     * Longitude and altitude are added only after a real latitude. For example, all three present
     * gives "12.5,45.1,30.0", while a missing longitude gives "12.5,30.0". No latitude gives "NA"
     * even if the other two exist.
     */
    public static String getLocationString(Context context) {
        String latitude = getLatitude(context);
        String longitude = getLongitude(context);
        String altitude = getAltitude(context);
        StringBuilder stringBuilder = new StringBuilder();
        if (!latitude.equals("NA")) {
            stringBuilder.append(latitude);
            if (!longitude.equals("NA")) {
                stringBuilder.append(",");
                stringBuilder.append(longitude);
            }
            if (!altitude.equals("NA")) {
                stringBuilder.append(",");
                stringBuilder.append(altitude);

            }
        } else {
            stringBuilder.append("NA");
        }

        return stringBuilder.toString();
    }

    /**
     * Writes height first, then width. A 1080-wide, 2400-tall display gives "2400x1080". Any
     * failure gives "NA".
     */
    public static String getScreenResolution(Context context) {
        String resolution = "NA";
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int bottom = dm.heightPixels;
            int top = dm.widthPixels;
            resolution = bottom + "x" + top;
        } catch (Exception ex) {
        }
        return resolution;
    }

    /**
     * Converts each side to inches by dividing pixels by that axis's dpi, takes the hypotenuse,
     * and rounds to one decimal place by scaling by ten. For example, 1080/400 = 2.7 and 2400/400
     * = 6.0 give sqrt(43.29) ≈ 6.58, which is ×10 = 65.8, rounded to 66, so "6.6".
     */
    public static String getScreenDiagonalInches(Context context) {
        String diagonalInches = "NA";
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            long screenInchesRounded = Math.round(Math.sqrt(
                    Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2)) * 10);
            double screenInches = screenInchesRounded / 10.0;
            diagonalInches = String.valueOf(screenInches);
        } catch (Exception | NoSuchFieldError ex) {
        }
        return diagonalInches;
    }

    /**
     * Seconds since the epoch as text, or "0" on failure.
     */
    public static String getTimestamp() {
        String timeStamp = "0";
        try {
            long utc = getCurrentTimeSeconds();
            timeStamp = String.valueOf(utc);
        } catch (Exception ex) {
        }
        return timeStamp;
    }

    public static String getTimeZoneName() {
        String ansName = DEFAULT_STRING;
        try {
            ansName = TimeZone.getDefault().getDisplayName();
        } catch (Exception ex) {
        }
        return ansName;
    }

    /**
     * Offset of the default zone from UTC, in seconds, at the current time, so daylight saving is
     * included. UTC+2 gives 7,200,000 ms, returned as "7200".
     */
    public static String getTimeZoneOffset() {
        String offset = "0";
        try {
            long milliseconds = getCurrentTimeSeconds() * 1000;
            int javaOffset = 0;
            javaOffset = TimeZone.getDefault().getOffset(milliseconds);
            offset = String.valueOf(javaOffset / 1000);

        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Adds the zone offset to the UTC seconds. A UTC value of 1000 in a UTC+1 zone gives "4600".
     * Both parts are re-parsed from their string forms.
     */
    public static String getLocalTimestamp() {
        String localTimestamp = "0";
        try {
            String strUtcTimestamp = getTimestamp();
            long utcTimestamp = Long.parseLong(strUtcTimestamp);
            String strOffset = getTimeZoneOffset();
            long offset = Long.parseLong(strOffset);
            Long localTime = utcTimestamp + offset;

            localTimestamp = localTime.toString();
        } catch (Exception ex) {

        }
        return localTimestamp;
    }

    /**
     * Calls Build's non-public static getString through reflection to read the hostname property,
     * then hashes it. Any failure, including the method being absent or inaccessible, gives "NA".
     */
    public static String getHostname() {
        String hostname = NA_STRING;
        try {
            Method getString = Build.class.getDeclaredMethod("getString", new Class[]
                    {
                            String.class
                    });
            getString.setAccessible(true);

            hostname = getString.invoke(null, "net.hostname").toString();
            hostname = SecurityUtils.hash(hostname);
        } catch (final Exception e) {
            hostname = NA_STRING;
        }
        return hostname;
    }

    /**
     * DhcpInfo.gateway is an int whose lowest byte is the first octet, so it is unpacked with
     * intToBytes before building the address. "NA" is returned if Wi-Fi info cannot be read.
     */
    public static String getGatewayIp(Context context) {
        String gatewayIpAddress = NA_STRING;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            int ip = dhcpInfo.gateway;
            gatewayIpAddress = InetAddress.getByAddress(DeviceUtils2.intToBytes(ip)).getHostAddress();
        } catch (Exception ignored) {
        }
        return gatewayIpAddress;
    }

    /**
     * Scans /proc/net/arp, splitting each line on runs of spaces. Field 0 is the IP and field 3
     * the hardware address. The header row never equals an IP.
     */
    public static String getArpMac(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    String device = splitted[0];
                    String mac = splitted[3];
                    // The first row for this IP decides the result: its MAC is returned only if it
                    // fits six colon-separated pairs, otherwise null. If no row matches or reading
                    // fails, the method also returns null.
                    if (ip.equals(device)) {
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Packs the int lowest byte first. For example, 0x0101A8C0 gives C0, A8, 01, 01, which
     * InetAddress reads as 192.168.1.1.
     */
    public static byte[] intToBytes(int i) {
        return new byte[]
                {
                        (byte) (i & 0xFF), (byte) ((i >>> 8) & 0xFF), (byte) ((i >>> 16) & 0xFF),
                        (byte) ((i >>> 24) & 0xFF)
                };
    }

    /**
     * Lazily creates a random UUID, stores it with PrefsUtils and returns it. Later calls return
     * the stored value until the preference is cleared. A null context returns null and stores
     * nothing.
     */
    public static String getStoredUuid(Context context) {
        if (context == null) {
            return null;
        }
        String uuid = PrefsUtils.getSoftwareGuid(context);
        if (!DataUtils.isNotEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsUtils.setSoftwareGuid(context, uuid);
        }
        return uuid;
    }

    /**
     * Same lazy create-and-store pattern as getStoredUuid, but it is kept under the hardware-guid
     * preference, so the two UUIDs are independent.
     */
    public static String getPersistentUuid(Context context) {
        if (context == null) {
            return null;
        }
        String compositeId = PrefsUtils.getHardwareGuid(context);
        if (!DataUtils.isNotEmpty(compositeId)) {
            compositeId = UUID.randomUUID().toString();
            PrefsUtils.setHardwareGuid(context, compositeId);
        }
        return compositeId;
    }

    /**
     * Fills a NetworkInfo2 only for an active connection. No ConnectivityManager or no
     * connected-or-connecting network returns the object with no setters called.
     */
    public static NetworkInfo2 getNetworkDetails(Context context) {
        String routerMac = "";
        String gatewayMac = "";
        String gatewayIp = "";
        String wifiSsid = "";
        NetworkType networkType;
        NetworkInfo2 networkInfo = new NetworkInfo2();

        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (null == connManager) {
                return networkInfo;
            }
            android.net.NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            boolean isConnected = (netInfo != null && netInfo.isConnectedOrConnecting());

            if (!isConnected) {
                return networkInfo;
            } else if (ConnectivityManager.TYPE_WIFI == netInfo.getType() && netInfo.isConnected()) {
                networkType = NetworkType.WIFI;

                gatewayIp = getGatewayIp(context);
                gatewayMac = getMacForIp(gatewayIp);
                routerMac = getWifiBssid(context);
                wifiSsid = getWifiSsid(context);
            } else {
                networkType = NetworkType.DIRECT;
            }

            // An exception from any step before these setters leaves the object partly filled or
            // empty rather than failing the call.
            networkInfo.setGatewayMac(gatewayMac);
            networkInfo.setIgnored(gatewayIp);
            networkInfo.setRouterMac(routerMac);
            networkInfo.setSsid(wifiSsid);
            networkInfo.setNetworkType(networkType);

        } catch (Exception ignored) {
        }

        return networkInfo;
    }
}
