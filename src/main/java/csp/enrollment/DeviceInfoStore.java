/*
 * Keeps the single tb_deviceinfo row behind an in-memory KeyedEntryCache entry stored under the
 * keys "tb_deviceinfo" and "deviceid". getDeviceInfo checks that entry first, reads the table only
 * on a miss, and caches the row it loads. saveDeviceInfo replaces the table's contents with one
 * row built from an EnrollmentInfo, then drops the cache entry so the next read reloads from the
 * database. It also copies the client id into preferences.
 */
package csp.enrollment;

import android.content.ContentValues;
import android.content.Context;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.cache.db.KeyedEntryCache;
import app.data.PrefsUtils;
import app.logging.Logger;

import java.util.ArrayList;

public class DeviceInfoStore
{
	public Context context;
    public KeyedEntryCache store;
	public static final String TAG = "d";
	public DbHandle openSession(DatabaseFile primaryType){
		return DbFactory.getInstance().getHandle(primaryType);
	}
	public DeviceInfoStore(Context c) {
		context= c;
        store = KeyedEntryCache.getInstance();
	}

	public EnrollmentInfo getDeviceInfo(){
		EnrollmentInfo deviceInfo = null;
		boolean isCached=true;
		DbHandle dbManager = openSession( DbTableRegistry.getPrimaryType("tb_deviceinfo"));
		// A hit skips the database entirely, so the returned data is only as fresh as the last
		// save or load.
		DeviceInfoRow row=  (DeviceInfoRow)store.get("tb_deviceinfo", "deviceid");
        if(row == null) {
            try {
                if(!dbManager.open(context, true)) {
                    Logger.error(TAG, "Unable to open database");
                    return null;
                }
                ArrayList<String> values = dbManager.queryColumn("SELECT deviceid, tempid, ttl,lastEnrollmentTime,enrollstatus FROM tb_deviceinfo", null);
                //parse values
                if (values != null && values.size() == 5) {
                    row = new DeviceInfoRow(values);
                    isCached = false;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception in get : " + e.getMessage());
            } finally {
                dbManager.isValid();
            }
        }
		if(row != null) {
            if(isCached == false){
                store.put("tb_deviceinfo", "deviceid", row);
            }
            // The column order of the SELECT fixes these indexes: 0 client id, 1 nonce, 2 ttl, 3
            // lastEnrollmentTime, 4 enrollstatus. A null ttl or time leaves the default 0. A
            // non-numeric one makes Long.valueOf throw NumberFormatException, outside the try.
            ArrayList<String> values = row.getValues();
            deviceInfo = new EnrollmentInfo();
            EnrollmentToken token = new EnrollmentToken();
            token.setClientId(values.get(0));
            token.setNonce(values.get(1));
            if (values.get(2) != null) {
                token.setTtl(Long.valueOf(values.get(2)));
            }
            deviceInfo.setToken(token);
            if (values.get(3) != null) {
                deviceInfo.setLastEnrollmentTime(Long.valueOf(values.get(3)));
            }
            deviceInfo.setEnrollStatus(values.get(4));
        }

		return deviceInfo;
	}
	public void saveDeviceId(String txt){
		PrefsUtils.setDeviceId(context, txt);
	}
	public boolean saveDeviceInfo(EnrollmentInfo info)
	{
		DbHandle dbManager = openSession( DbTableRegistry.getPrimaryType("tb_deviceinfo"));
		try {
			if(info==null)
			{
				Logger.error(TAG, "cspEnroll info was null in store method");
				return false;
			}

			if(!dbManager.open(context, true)){
				Logger.error(TAG, "Unable to open CspDatabase");
				return false;
			}

			// Deleting with a null where clause removes every row, which keeps the table at one
			// row after the insert. Only a negative count is treated as failure, so an empty table
			// is fine.
			long id = dbManager.delete("tb_deviceinfo", null, null);
			if(id < 0){
				return false;
			}

			EnrollmentToken token = info.getToken();
            ContentValues values = newValues();
			values.put("deviceid", token.getClientId());
			values.put("tempid", token.getNonce());
			values.put("ttl", token.getTtlText());
			values.put("lastEnrollmentTime", String.valueOf(info.getLastEnrollmentTime()));
			values.put("enrollstatus", info.getEnrollStatus());
			id = dbManager.insert("tb_deviceinfo", values);
			if(id > 0){
                // The cache entry is dropped only after a successful insert, so a failed save
                // leaves the old cached row visible.
                store.remove("tb_deviceinfo", "deviceid");
            }else{
				return false;
			}
            // Runs last, so preferences get the new id only after the row is stored.
            saveDeviceId(token.getClientId());
		} catch (Exception e) {
			Logger.error(TAG, "Exception in Store : " + e.getMessage());
			return false;
		} finally {
			dbManager.isValid();
		}
		return true;
	}

    // Creates an empty set of row values
    public ContentValues newValues(){
        return new ContentValues();
    }
}
