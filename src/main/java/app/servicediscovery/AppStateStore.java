/*
 * Stores a per-app state string and a metering-data string in one tb_appid row per app id. Each
 * method gets a DbHandle from DbFactory, opens it, runs one query or write, and calls isValid on
 * the handle in a finally block, so that call happens on success, failure and early return alike.
 * Writes are serialized through the shared static DB_LOCK, while reads run without it. Both
 * setters update first and insert only when no row matched, giving the other column a default so
 * the new row is complete.
 */
package app.servicediscovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.logging.Logger;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class AppStateStore {
    public static final String TAG = "b";

    // Database lock.
    public static final ReentrantLock DB_LOCK = new ReentrantLock(true);

    public Context context;

    public AppStateStore(Context ctx) {
        this.context = ctx;
    }

    public DbHandle getDatabase(DatabaseFile databaseFile) {
        return DbFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Returns "0" when the handle cannot be opened, no row matches, the query throws, or the
     * stored state is null or empty; otherwise returns the stored string.
     */
    public String getState(String appId) {
        String value = "0";
        Cursor c = null;
        DbHandle database = getDatabase(DbTableRegistry.getPrimaryType("tb_appid"));

        try {
            if (!database.open(context, true)) {
                return value;
            }

            String query = "SELECT state FROM tb_appid where app_id=?";

            c = database.rawQuery(query, new String[] { appId });

            if (c.moveToFirst()) {
                value = c.getString(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            database.isValid();
        }

        // Folds a null or empty stored state into the same "0" default used when no row exists.
        if (value == null || value.isEmpty()) {
            value = "0";
        }

        return value;
    }

    /**
     * Returns an empty map when the handle cannot be opened; if a read fails mid-scan, the rows
     * read so far are kept.
     */
    public HashMap<String, String> getAllStates() {
        HashMap<String, String> states = new HashMap<String, String>();
        Cursor c = null;
        DbHandle database = getDatabase(DbTableRegistry.getPrimaryType("tb_appid"));

        try {
            if (!database.open(context, true)) {
                return states;
            }

            String query = "SELECT * FROM tb_appid";

            c = database.rawQuery(query, null);

            if (c.moveToFirst()) {
                do {
                    // Maps column 0 to column 1 of each row of SELECT *, so the result depends on
                    // the table's column order; a repeated key keeps the last row read.
                    states.put(c.getString(0), c.getString(1));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            database.isValid();
        }

        return states;
    }

    public boolean setState(String appId, String state) {
        DbHandle database = getDatabase(DbTableRegistry.getPrimaryType("tb_appid"));

        // Taken before the try so the finally below always has a held lock to release, including
        // on the early return when open fails.
        DB_LOCK.lock();

        boolean success = false;
        long numRows = 0;

        try {
            if (!database.open(context, true)) {
                return false;
            }

            // Create a ContentValues object, and insert the object string
            ContentValues values = newContentValues();
            values.put("app_id", appId);
            values.put("state", state);

            String where = "app_id=?";

            String[] args = { appId };

            // numRows is the count of rows changed; zero means no row exists for appId yet.
            numRows = database.update("tb_appid", values, where, args);

            if (numRows <= 0) {
                // no row updated, insert a new one
                values.put("ppMeteringData", "");
                // The inserted row carries an empty ppMeteringData, so getPpMeteringData later
                // returns "" rather than null for it.
                numRows = database.insert("tb_appid", values);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            // success is true only when the update or the insert touched at least one row; for
            // example, an update of 0 rows followed by an insert that throws leaves numRows at 0
            // and returns false.
            if (numRows > 0) {
                success = true;
            }

            // The nested finally releases DB_LOCK even if isValid throws.
            try {
                database.isValid();
            } finally {
                DB_LOCK.unlock();
            }
        }

        return success;
    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }

    /**
     * Unlike getState there is no default: null comes back when open fails, no row matches, or the
     * query throws.
     */
    public String getPpMeteringData(String appId) {
        String value = null;
        Cursor c = null;
        DbHandle database = getDatabase(DbTableRegistry.getPrimaryType("tb_appid"));

        try {
            if (!database.open(context, true)) {
                return null;
            }

            String query = "SELECT ppMeteringData FROM tb_appid where app_id=?";

            c = database.rawQuery(query, new String[] { appId });

            if (c.moveToFirst()) {
                value = c.getString(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in getPPVersion : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            database.isValid();
        }

        return value;
    }

    public boolean setPpMeteringData(String appId, String ppMeteringData) {
        DbHandle database = getDatabase(DbTableRegistry.getPrimaryType("tb_appid"));

        DB_LOCK.lock();

        boolean success = false;
        long numRows = 0;

        try {
            if (!database.open(context, true)) {
                return false;
            }

            // Create a ContentValues object, and insert the data
            ContentValues values = newContentValues();
            values.put("app_id", appId);
            values.put("ppMeteringData", ppMeteringData);

            String where = "app_id=?";

            String[] args = { appId };

            numRows = database.update("tb_appid", values, where, args);

            if (numRows <= 0) {
                // A new row gets state "0", the same value getState reports for a missing row.
                values.put("state", "0");
                numRows = database.insert("tb_appid", values);
            }
        }

        catch (Exception e) {
            Logger.error(TAG, "Exception in storePPVersion : " + e.getMessage());
        } finally {
            if (numRows > 0) {
                success = true;
            }

            try {
                database.isValid();
            } finally {
                DB_LOCK.unlock();
            }
        }

        return success;

    }
}
