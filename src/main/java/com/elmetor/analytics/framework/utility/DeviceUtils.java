/*
 * Gathers descriptive strings about the app, device, locale, screen and mobile network from
 * Android system services, meant to be reached through the shared instance from getInstance. The
 * label, locale, model and resolution are looked up once and then kept in instance fields, so
 * later calls return the first result even if the device state changes. The other values are read
 * fresh on every call. On failure, methods return "Not Found", an empty string or null, depending
 * on the method, so callers must handle all three.
 */
package com.elmetor.analytics.framework.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class to get device information.
 */

public class DeviceUtils {

  /**
   * Each of these stays null until its getter succeeds once; a null here means the next call
   * retries the lookup.
   */
  public String mDeviceLocale = null;
  public String mDeviceResolution = null;
  public String mApplicationLabel = null;
  public String mDeviceModel = null;
  public static DeviceUtils mDeviceUtils = new DeviceUtils();

  /**
   * Uppercases only the first character and leaves the rest unchanged, so "foo bar" becomes "Foo
   * bar"; null or empty input gives "".
   */
  private String capitalize(final String line) {
    if(line == null || line.length() == 0)
      return  "";

    char first = line.charAt(0);
    if (Character.isUpperCase(first))
      return line;
    else
      return Character.toUpperCase(first) + line.substring(1);
  }

  public static DeviceUtils getInstance() {
    return mDeviceUtils;
  }

  /**
   * Returns null if the package is not found or any lookup fails, and such a failure is not
   * cached, so the next call tries again.
   */
  public String applicationLabel(final Context context) {
    if (mApplicationLabel == null) {
      try {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
          ai = pm.getApplicationInfo(getPackageId(context), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        if (ai != null) {
          mApplicationLabel = pm.getApplicationLabel(ai).toString();
        }
      } catch (Exception e) { // NOSONAR
      }
    }
    return mApplicationLabel;
  }

  /**
   * Not cached; a missing package yields the empty string set before the lookup.
   */
  public String getApplicationVersion(Context context) {
    String appVersionName = "";
    try {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      appVersionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      //do nothing
    }
    return appVersionName;
  }

  public String getDeviceLocale() {
    if (mDeviceLocale == null) {
      try {
        final String lang = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        // With language "en" and country "GB" this gives "en-GB"; an empty country leaves just
        // "en".
        mDeviceLocale = (country.length() > 0) ? lang + "-" + country : lang;
      } catch (Exception e) { // NOSONAR
      }
    }
    return mDeviceLocale;
  }

  /**
   * Unlike the other cached getters, an exception here returns "Not Found" without storing it, so
   * it is retried on the next call.
   */
  public String getDeviceModel() {
    try {
      if (mDeviceModel == null) {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, compared
        // case-insensitively: maker "foo" with model "foo Z1" gives "Foo Z1", while model "Z1"
        // gives "Foo Z1" through the else branch.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
          mDeviceModel = capitalize(model);
        } else {
          mDeviceModel = capitalize(manufacturer) + " " + model;
        }
      }
    } catch (Exception e) { // NOSONAR
      return "Not Found";
    }
    return mDeviceModel;
  }

  public String getPackageId(Context context) {
    return context.getPackageName();
  }

  public String getResolution(final Context context) {
    if (mDeviceResolution == null) {
      try {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
          .getSystemService(Context.WINDOW_SERVICE);
        // These early returns skip caching, so a later call can still succeed.
        if (wm == null) {
          return "Not Found";
        }
        Display display = wm.getDefaultDisplay();
        if (display == null) {
          return "Not Found";
        }
        display.getMetrics(dm);
        // Height comes first, so a portrait screen 1080 wide and 1920 high gives "1920x1080".
        mDeviceResolution = dm.heightPixels + "x" + dm.widthPixels;
      } catch (Exception e) { // NOSONAR
      }
    }
    return mDeviceResolution;
  }

  public String getUserAgent() {
    try {
      return System.getProperty("http.agent");
    } catch (Exception e) { // NOSONAR
      return "Not Found";
    }
  }

  /**
   * Without READ_PHONE_STATE granted, this returns "Not Found" before touching the telephony
   * service; the same guard opens the next two methods.
   */
  public String networkMCCMNC(final Context context) {
    try {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        return ("Not Found");
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null) {
        return ("Not Found");
      }
      return tm.getNetworkOperator();
    } catch (Exception e) { // NOSONAR
      return ("Not Found");
    }
  }

  public String networkOperatorName(final Context context) {
    try {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        return ("Not Found");
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null) {
        return ("Not Found");
      }
      return tm.getNetworkOperatorName();
    } catch (Exception e) { // NOSONAR
      return ("Not Found");
    }
  }

  public String networkType(final Context context) {
    try {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        return ("Not Found");
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Differs from the sibling methods, which return "Not Found" when the telephony service is
      // missing.
      if (tm == null) {
        return ("");
      }
      switch (tm.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          return ("1xRTT");
        case TelephonyManager.NETWORK_TYPE_CDMA:
          return ("CDMA");
        case TelephonyManager.NETWORK_TYPE_EDGE:
          return ("EDGE");
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          return ("eHRPD");
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
          return ("EVDO rev. 0");
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          return ("EVDO rev. A");
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
          return ("EVDO rev. B");
        case TelephonyManager.NETWORK_TYPE_GPRS:
          return ("GPRS");
        case TelephonyManager.NETWORK_TYPE_HSDPA:
          return ("HSDPA");
        case TelephonyManager.NETWORK_TYPE_HSPA:
          return ("HSPA");
        case TelephonyManager.NETWORK_TYPE_HSPAP:
          return ("HSPA+");
        case TelephonyManager.NETWORK_TYPE_HSUPA:
          return ("HSUPA");
        case TelephonyManager.NETWORK_TYPE_IDEN:
          return ("iDen");
        case TelephonyManager.NETWORK_TYPE_LTE:
          return ("LTE");
        case TelephonyManager.NETWORK_TYPE_UMTS:
          return ("UMTS");
        case TelephonyManager.NETWORK_TYPE_GSM:
          return ("GSM");
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
          return ("SCDMA");
        case TelephonyManager.NETWORK_TYPE_IWLAN:
          return ("iWLAN");
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
          return ("Unknown");
      }
      // Any network type code not listed above ends up here as an empty string.
      return ("");
    } catch (Exception e) { // NOSONAR
      return ("Not Found");
    }
  }

  public String osVersion() {
    try {
      return Build.VERSION.RELEASE;
    } catch (Exception e) { // NOSONAR
      return "Not Found";
    }
  }

  /**
   * Both names ignore daylight saving time and are joined with " | ", giving the short name, the
   * separator, then the long name.
   */
  public String timeZone() {
    return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + " | "
      + TimeZone.getDefault().getDisplayName(false, TimeZone.LONG);
  }
}
