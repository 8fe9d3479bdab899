/*
 * Stores pairs of appid and dllpath in tb_devicecallback, using handles that DbFactory returns for
 * the table's registered database file. getDeviceCallbacks collects one column from every row.
 * saveDeviceCallback updates the row for an appid, or inserts one when none matched. Only the
 * write path takes DB_LOCK, and both methods call isValid on their handle in a finally block.
 */
package csp.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceCallbackStore {
    /*    Writes to the database are serialized with a fair lock. Reads are not locked.
     */

    public Context context;
    /**
     * Static and fair, so writes from every instance of this class are queued in arrival order;
     * NetworkInfoStore has its own separate lock.
     */
    public static final ReentrantLock DB_LOCK = new ReentrantLock(true);
    public static final String TAG = "c";

    public DeviceCallbackStore(Context c) {
        context = c;
    }

    public DbHandle openSession(DatabaseFile primaryType) {
        return DbFactory.getInstance().getHandle(primaryType);
    }

    /**
     * Returns null when the database cannot be opened and an empty list for an empty table. After
     * an exception it returns whatever rows were collected before the failure.
     */
    public ArrayList<String> getDeviceCallbacks() {
        Cursor cursor = null;
        DbHandle store = openSession(DbTableRegistry.getPrimaryType("tb_devicecallback"));
        ArrayList<String> callbackList = new ArrayList<String>();

        try {
            if (store.open(context, true)) {
                cursor = store.rawQuery("SELECT * FROM tb_devicecallback", null);
                if (cursor.moveToFirst()) {
                    do {
                        // Index 1 is the second column of SELECT *, so the result depends on the
                        // table's column order.
                        callbackList.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            } else {
                callbackList = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            store.isValid();
        }
        return callbackList;
    }

    public boolean saveDeviceCallback(String appid, String dllpath) {
        DbHandle store = openSession(DbTableRegistry.getPrimaryType("tb_devicecallback"));
        DB_LOCK.lock();
        try {
            if (store.open(context, true)) {

                ContentValues values = newValues();

                values.put("dllpath", dllpath);
                String constraint = "appid = ?";
                String[] args = new String[] {appid };

                // The update runs first; a count of 0 means no row has this appid, so the appid is
                // added to the same values and a new row is inserted. Either way, id > 0 means
                // success.
                long id = store.update("tb_devicecallback", values, constraint, args);
                if (id <= 0) {
                    values.put("appid", appid);
                    id = store.insert("tb_devicecallback", values);
                }
                return (id > 0);
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in Store : " + e.getMessage());
            return false;
        } finally {
            //Release the LOCK on sucess or failure.
            try {
                store.isValid();
            } finally {
                // The inner finally releases the lock even when isValid throws, so later writers
                // are not left blocked.
                DB_LOCK.unlock();
            }
        }
    }

    // Creates an empty set of row values
    public ContentValues newValues() {
        return new ContentValues();
    }
}
