/*
 * Records pairs of temporary ids in tb_devicenonceinfo and looks up every tempid2 linked to a
 * given tempid1. The class has three operations: insert one pair, fetch by tempid1, and delete all
 * rows. Each one opens a handle from DbFactory for the table's registered database file and calls
 * isValid on it in a finally block. Unlike the other stores in this package, it takes no lock
 * around its writes.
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

public class DeviceNonceStore {

    public Context context;
    public static final String TAG = "e";
    public DbHandle openSession(DatabaseFile primaryType){
        return DbFactory.getInstance().getHandle(primaryType);
    }
    public DeviceNonceStore(Context context) {
        this.context = context;
    }
    /**
     * Never returns null. The list is empty when the database cannot be opened, when no row
     * matches, or when an exception happens before the first row is read.
     */
    public ArrayList<String> getTempIds(String tempId) {
        Cursor cursor = null;
        DbHandle store = openSession(DbTableRegistry.getPrimaryType("tb_devicenonceinfo"));
        ArrayList<String> idlist = new ArrayList<String>();
        try {
            if(store.open(context, true)) {
                cursor = store.rawQuery("SELECT tempid2 FROM tb_devicenonceinfo where tempid1=?", new String[]{tempId});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        idlist.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch(Exception e)
        {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        }
        finally {
            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
            store.isValid();
        }
        return idlist;
    }

    public boolean deleteNonceInfo() {

        boolean result = true;

        DbHandle store = openSession(DbTableRegistry.getPrimaryType("tb_devicenonceinfo"));

        try {
            if (store.open(context, true)) {
                long id = store.delete("tb_devicenonceinfo", null, null);
                // Success means at least one row was deleted, so clearing a table that is already
                // empty returns false.
                result = (id > 0);
            } else {
                result = false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in delete : " + e.getMessage());
            return false;
        } finally {
            store.isValid();
        }


        return result;
    }
    public boolean saveNonceInfo(String tid1,String tid2){
        boolean result=true;
        DbHandle store = openSession(DbTableRegistry.getPrimaryType("tb_devicenonceinfo"));

        try
        {
            if (store.open(context, true))
            {
                ContentValues values = newValues();
                values.put("tempid1",tid1);
                values.put("tempid2", tid2);
                // Inserts without checking for an existing pair, so any repeated or duplicate rows
                // come only from the table's own constraints.
                long id = store.insert("tb_devicenonceinfo", values);
                result = (id > 0);
            }
            else
            {
                result = false;
            }
        }catch (Exception e){
            Logger.error(TAG, "Exception in CspDeviceIdStore Store : " + e.getMessage());
            result = false;
        }finally {
            store.isValid();
        }
        return result;
    }

    // Creates an empty set of row values
    public ContentValues newValues(){
        return new ContentValues();
    }
}
