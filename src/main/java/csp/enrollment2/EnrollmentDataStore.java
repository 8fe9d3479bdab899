/*
 * Reads two database tables into string maps through a DbHandle that DbFactory supplies for each
 * table's registered database. readAppData maps each appid to its data, and readAppRegistrations
 * maps each channel name to its token. Both close the cursor in finally. On an exception while
 * reading, they log it and return the rows read so far.
 */
package csp.enrollment2;

import android.content.Context;
import android.database.Cursor;

import app.logging.Logger;
import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import java.util.HashMap;

public class EnrollmentDataStore {
    public static final String TAG = "j";

    public Context context;

    public EnrollmentDataStore(Context context) {
        this.context = context;
    }

    public DbHandle openTable(DatabaseFile primaryResource) {
        return DbFactory.getInstance().getHandle(primaryResource);
    }

    public HashMap<String, String> readAppData() {
        DbHandle table = openTable(DbTableRegistry.getPrimaryType("tb_appData"));
        HashMap<String, String> data = new HashMap<String, String>();
        Cursor c = null;
        try {
            if (!table.open(context, true)) {
                // Unlike readAppRegistrations, which returns an empty map here, this returns null
                // when the table cannot be opened, so callers must check for null.
                return null;
            }
            c = table.rawQuery("SELECT appid, data from tb_appData", null);
            if (c.moveToFirst()) {
                do {
                    // Rows with the same appid overwrite each other, so only the last one returned
                    // by the query is kept.
                    data.put(c.getString(0), c.getString(1));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in CspEnrollmentDataStore get : " + e.getMessage());
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            table.isValid();
        }
        return data;
    }

    public HashMap<String, String> readAppRegistrations() {
        DbHandle table = openTable(DbTableRegistry.getPrimaryType("tb_appregistration"));
        HashMap<String, String> data = new HashMap<String, String>();
        Cursor c = null;
        try {
            if (!table.open(context, true)) {
                return data;
            }
            c = table.rawQuery("SELECT channelname, token, appid  from tb_appregistration", null);
            if (c.moveToFirst()) {
                do {
                    //tb_registration column position as 0: channelName, 1: token, 2: appid
                    //Adding channel and token to data
                    data.put(c.getString(0), c.getString(1));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            table.isValid();
        }
        return data;
    }
}
