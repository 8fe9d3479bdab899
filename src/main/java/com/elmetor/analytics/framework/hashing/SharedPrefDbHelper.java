/*
 * Keeps a map from hashed values to original values, loaded in full from the
 * ANALYTICS_SHARED_PREF_DB shared preferences when constructed. Lookups read only this in-memory
 * copy, while setAttribute writes each new pair to both the copy and the stored preferences.
 */
package com.elmetor.analytics.framework.hashing;

import android.content.Context;

import com.elmetor.analytics.framework.utility.Utility;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefDbHelper {
    public Context mContext;
    public Map<String, String> localCache;

    public static final String ANALYTICS_SHARED_PREF_DB = "ANALYTICS_SHARED_PREF_DB";

    public SharedPrefDbHelper(Context context) {
        this.mContext = context;
        initailizeCache(context);
    }

    private void initailizeCache(Context context) {
        localCache = Utility.getAllDataFromSharedPref(context, ANALYTICS_SHARED_PREF_DB);
    }

    public String getAttribute(String key) {
        return localCache != null ? String.valueOf(localCache.get(key)) : null;
    }

    public boolean isExist(String key) {
        return localCache == null ? false : localCache.containsKey(key);
    }

    public void setAttribute(String key, String value) {
        // The cache is created on the first write if loading returned null, so isExist reports
        // false until then.
        if (localCache == null) {
            localCache = new HashMap<String, String>();
        }
        localCache.put(key, value);
        Utility.saveStringDataFromSharedPref(mContext, ANALYTICS_SHARED_PREF_DB, key, value);
    }
}
