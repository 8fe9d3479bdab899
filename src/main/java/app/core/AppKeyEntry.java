/*
 * Loads one app's signing row from tb_keystore into a plain holder. getInstance opens the
 * database, runs a single query by app id and copies the four columns into fields. It returns null
 * on any failure, and the getters then return the fields as read.
 */
package app.core;

import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.logging.Logger;

import android.content.Context;

import java.util.ArrayList;

/**
 * One row of tb_keystore: the keys an app signs its requests with.
 */
public class AppKeyEntry {
    public static final String TAG = "AppKeyEntry";

    public String appId;
    public String key;
    public String token;
    public int timeout;

    /**
     * Null when the app has no row, the database cannot be opened or the row cannot be read.
     */
    public static AppKeyEntry getInstance(Context context, String appId) {
        DbHandle dbHandle = DbFactory.getInstance().getHandle(DbTableRegistry.getPrimaryType("tb_keystore"));
        try {
            if (!dbHandle.open(context, true)) {
                return null;
            }
            ArrayList<String> row = dbHandle.queryColumn("SELECT app_id, app_key, shared_key, hash_iterations FROM tb_keystore WHERE app_id = ?", new String[]{appId});
            // The query selects four columns, so a result with anything other than exactly four
            // values is treated as no row.
            if (row == null || row.size() != 4) {
                return null;
            }
            AppKeyEntry entry = new AppKeyEntry();
            entry.appId = row.get(0);
            entry.key = row.get(1);
            entry.token = row.get(2);
            // A hash_iterations value that is not a number throws here, and the catch turns that
            // into null.
            entry.timeout = Integer.parseInt(row.get(3));
            return entry;
        } catch (Exception e) {
            // Only the message is logged; the caller sees a null like any other failure.
            Logger.error(TAG, "Exception in getInstance : " + e.getMessage());
            return null;
        } finally {
            dbHandle.isValid();
        }
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The app key (app_key).
     */
    public String getKey() {
        return key;
    }

    /**
     * The shared secret (shared_key).
     */
    public String getToken() {
        return token;
    }

    /**
     * The hash iteration count (hash_iterations) the token derivation runs.
     */
    public int getTimeout() {
        return timeout;
    }
}
