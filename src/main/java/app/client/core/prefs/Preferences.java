/*
 * Process-wide wrapper around one private SharedPreferences file named by NAME, reached through
 * getInstance or its alias get; every write is committed at once.
 */
package app.client.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain settings store: selected router, login state and user, dismissed messages.
 * Cleared on logout and reset.
 */
public class Preferences {

    public static final String NAME = "app_preferences";

    public static Preferences instance;

    public final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, and only its application context is kept,
            // so no activity is held.
            instance = new Preferences(context);
        }
        return instance;
    }

    public static Preferences get(Context context) {
        return getInstance(context);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.edit().putString(key, value).commit();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
