/*
 * Decides from manufacturer, model and API level whether keystore-backed key storage may be used,
 * checking a static exclusion table before a general API-level rule.
 */
package app.security;

import android.os.Build;

import app.telemetry.AppLogger;

import java.util.HashMap;
import java.util.Map;

public final class DeviceExclusion {

    /**
     * Maps a lowercase manufacturer to a map of lowercase model to API level. A null model key
     * covers every model, and a listed device counts as supported only above that level.
     */
    public static final Map<String, Map<String, Integer>> exclusionList;
    static {
        exclusionList = new HashMap<>();

        // All huawei devices up to M are excluded
        Map<String, Integer> huaweiDevices = new HashMap<>();
        huaweiDevices.put(null, Build.VERSION_CODES.M);
        exclusionList.put("huawei", huaweiDevices);
    }

    public static boolean isSupportedDevice() {
        final String manufacturer = Build.MANUFACTURER.toLowerCase();
        final String deviceName = Build.MODEL.toLowerCase();
        final int sdkInt = Build.VERSION.SDK_INT;
        AppLogger.logWarning("Manufacturer = " + manufacturer + ", Model = " + deviceName + ", SdkInt = " + sdkInt);

        Map<String, Integer> deviceMap = exclusionList.get(manufacturer);
        if (deviceMap != null) {
            // The whole-manufacturer entry is checked first, so while it is positive no model
            // entry is consulted. Example: Huawei at API 23 gives 23 <= 23, so unsupported; at API
            // 24, supported.
            Integer minApiLevel = deviceMap.get(null);
            if (minApiLevel != null && minApiLevel > 0) {
                AppLogger.logWarning("This device part of generic exclusion list");
                return (sdkInt <= minApiLevel) ? false : true;
            }

            minApiLevel = deviceMap.get(deviceName);
            if (minApiLevel != null && minApiLevel > 0) {
                AppLogger.logWarning("This device part of specific exclusion list");
                return (sdkInt <= minApiLevel) ? false : true;
            }
        }

        AppLogger.logWarning("This device not part of exclusion list");
        // Unlisted devices count as supported from API 23 (M) on.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? false : true;
    }

}
