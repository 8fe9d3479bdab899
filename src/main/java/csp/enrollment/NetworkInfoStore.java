/*
 * Persists NetworkInfo2 records in tb_networkinfo, keyed by the string from getNetworkKey.
 * getAllNetworks reads every row into a map from networkid to a rebuilt NetworkInfo2. The stored
 * lastEnrollmentTime becomes that object's lastSeenTime. saveNetwork stamps the current time on an
 * existing row or inserts a full new one, with writes serialized by this class's own DB_LOCK. Both
 * methods get their handle from DbFactory and call isValid on it in a finally block.
 */
package csp.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DeviceUtils2;
import app.logging.Logger;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkInfoStore
{
	 /*    Writes to the database are serialized with a fair lock. Reads are not locked.
     */
	public static final String TAG = "j";
    /**
     * Shared by every instance of this class but separate from DeviceCallbackStore's lock, so the
     * two stores do not block each other.
     */
    public static final ReentrantLock DB_LOCK = new ReentrantLock(true);
    public Context context;

	public NetworkInfoStore(Context context)
	{
		super();

		this.context = context;
	}
	public DbHandle openSession(DatabaseFile primaryType){
		return DbFactory.getInstance().getHandle(primaryType);
	}

	/**
	 * Returns null if the database cannot be opened, and a partial map if an exception interrupts
	 * the loop. Rows sharing a networkid overwrite earlier ones.
	 */
	public HashMap<String, NetworkInfo2> getAllNetworks()
	{
		Cursor cursor = null;
		DbHandle store = openSession( DbTableRegistry.getPrimaryType("tb_networkinfo"));
		HashMap<String,NetworkInfo2> networkInfoMap = new HashMap<String, NetworkInfo2>();
		try {
			if(store.open(context, true)){
				cursor= store.rawQuery("SELECT networkid,gatewaymac,routermac,ssid,type,lastEnrollmentTime from tb_networkinfo", null);
				if (cursor.moveToFirst()) {
					do {
						String networkId=cursor.getString(0);
						NetworkInfo2 networkInfo = new NetworkInfo2();
						networkInfo.setGatewayMac(cursor.getString(1));
						networkInfo.setRouterMac(cursor.getString(2));
						networkInfo.setSsid(cursor.getString(3));
						networkInfo.setNetworkType(NetworkInfo2.parseNetworkType(cursor.getString(4)));
						networkInfo.setLastSeenTime(cursor.getString(5));
						networkInfoMap.put(networkId,networkInfo);
					} while (cursor.moveToNext());
				}
			}else{
				networkInfoMap = null;
			}
		} catch(Exception e)
		{
			Logger.error(TAG, "Exception in get : " + e.getMessage());
		}
		finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			store.isValid();
		}
		return networkInfoMap;
	}

	public boolean saveNetwork(NetworkInfo2 networkInfo)
	{
		DbHandle store = openSession( DbTableRegistry.getPrimaryType("tb_networkinfo"));
        DB_LOCK.lock();
        try
		{
			if(store.open(context, true))
            {
                ContentValues values = newValues();
				// Only the timestamp is updated for a known network, so a saved network keeps its
				// original MAC, SSID and type columns.
				values.put("lastEnrollmentTime",String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
                String id = networkInfo.getNetworkKey();
                String constraint = "networkid = ?";
                String[] args = new String[] { id };

                // A count of 0 means the key is new, so the identity columns are added to the same
                // values and a full row is inserted.
                long rc = store.update("tb_networkinfo", values, constraint, args);
                if( rc <= 0 )
                {
                    // No existing row to update so have to insert new one.
                    values.put("networkid", id);
                    values.put("gatewaymac", networkInfo.getGatewayMac());
                    values.put("routermac", networkInfo.getRouterMac());
                    values.put("ssid", networkInfo.getSsid());
                    values.put("type", networkInfo.getNetworkType().getValue());
                    rc = store.insert("tb_networkinfo", values);
                }

				return (rc > 0);
			}
		}catch (Exception e) {
			Logger.error(TAG, "Exception in Store : " + e.getMessage());
		} finally {
			try {
				store.isValid();
			} finally {
				DB_LOCK.unlock();
			}
		}

		// Reached when the database cannot be opened or an exception was caught and logged.
		return false;
	}

	// Creates an empty set of row values
	public ContentValues newValues(){
		return new ContentValues();
	}
}
