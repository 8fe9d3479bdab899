/*
 * Answers an emulator query from two signals: a device model equal, ignoring case, to sdk or
 * google_sdk returns true, and otherwise the result is the package manager's answer for the
 * telephony feature; a null context gives false.
 */
package app.data;

import android.content.Context;
import android.content.pm.PackageManager;

public class EmulatorCheck {
    public static boolean isEmulator(Context context) {
        if (context == null) {
            return false;
        }

        String model = DeviceUtils2.getDeviceModel();
        if (model != null && (model.equalsIgnoreCase("sdk") || model.equalsIgnoreCase("google_sdk"))) {
            return true;
        }

        return hasSystemFeature(context, "android.hardware.telephony");
    }

    /**
     * Needs a non-null context, since it calls getPackageManager directly.
     */
    public static boolean hasSystemFeature(Context context, String feature){
        PackageManager pm = context.getPackageManager();
        if(pm.hasSystemFeature(feature)){
            return true;
        } else {
            return false;
        }
    }
}
