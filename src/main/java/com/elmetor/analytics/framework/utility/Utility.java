/*
 * Static helpers over private SharedPreferences files named by prefsName, plus id, clock and
 * reflective construction helpers. The class keeps no state and cannot be instantiated.
 */
package com.elmetor.analytics.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shared preference, id, time and reflection helpers of the analytics library.
 */
public final class Utility {

  private Utility() {
  }

  /**
   * Returns null when the key is not stored.
   */
  public static String getStringDataFromSharedPref(Context context, String prefsName, String key) {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
  }

  /**
   * A null value removes the key.
   */
  public static void saveStringDataFromSharedPref(Context context, String prefsName, String key, String value) {
    // apply updates memory at once and writes to disk asynchronously, so an immediate read sees
    // the new value.
    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    if (value == null) {
      editor.remove(key);
    } else {
      editor.putString(key, value);
    }
    editor.apply();
  }

  /**
   * Returns a new, modifiable map of every string entry in the store.
   */
  public static Map<String, String> getAllDataFromSharedPref(Context context, String prefsName) {
    Map<String, String> data = new HashMap<>();
    for (Map.Entry<String, ?> entry : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet()) {
      // Non-string entries in the same file, such as ints or booleans, are skipped rather than
      // converted.
      if (entry.getValue() instanceof String) {
        data.put(entry.getKey(), (String) entry.getValue());
      }
    }
    return data;
  }

  public static String generateGuid() {
    // A random version 4 UUID in its 36-character hyphenated form.
    return UUID.randomUUID().toString();
  }

  /**
   * Current time in milliseconds.
   */
  public static long getCurrentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Builds className through its (Context, IConfiguration) constructor. A failing constructor
   * comes out as InvocationTargetException, whose cause is the constructor's own exception.
   */
  public static Object createObject(String className, Context context, IConfiguration configuration) throws Exception {
    // The class needs a public constructor taking exactly Context and IConfiguration, or this
    // throws ClassNotFoundException or NoSuchMethodException.
    return Class.forName(className).getConstructor(Context.class, IConfiguration.class).newInstance(context, configuration);
  }
}
