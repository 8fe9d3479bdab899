/*
 * Stores and reads service discovery results per application id in the tb_servicediscovery table,
 * with a process-wide KeyedEntryCache in front of it. loadServerInfo checks that memory cache
 * first, then queries the primary database file, and rebuilds a CspConfig from the four stored
 * columns. storeServerInfo writes the same four values to every database file registered for the
 * table and then drops the memory entry, so the next load rereads the new row. Writes are
 * serialized across all instances by the static fair lock.
 */
package app.servicediscovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.cache.db.DatabaseFile;
import app.cache.db.KeyedEntryCache;
import app.data.DataUtils;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Database-backed cache of service discovery responses.
 */
public class ServiceDiscoveryCache {
	/**
	 * Taken from the KeyedEntryCache singleton, so every instance shares one memory cache, keyed
	 * by table name and app id.
	 */
	public KeyedEntryCache database;
	public static final String TAG = "k";
	/**
	 * Static and fair: one writer at a time across all instances, served in arrival order. Only
	 * storeToDatabase takes it; reads are not locked.
	 */
	public static final ReentrantLock lock = new ReentrantLock(true);
	// Context used for this object
	public Context context;
	
	/** Creates a cache backed by the service discovery table
	 * @param context
	 */
	public ServiceDiscoveryCache (Context context)
	{
		this.context = context;
		this.database = getDatabase();
	}

	public KeyedEntryCache getDatabase() {
		return KeyedEntryCache.getInstance();
	}

	public CspConfig loadServerInfo( String appId )
	{
		DatabaseFile typ = DbTableRegistry.getPrimaryType("tb_servicediscovery");
		// The handle is obtained even on a memory hit but opened only when the memory cache
		// misses.
		DbHandle handle = openDatabase(typ);
		
		// Get from cache first
		boolean cacheAdd = false;
		StringListHolder config = (StringListHolder) getDatabase().get("tb_servicediscovery", appId );
		if ( config == null ) {
			cacheAdd = true;

			try {
				if( !handle.open( this.context, true ) )
				{
					Logger.warn(TAG, "Unable to open database");
					return null;
				}
				String query = "SELECT sdjson, ttl, routing_params,etag FROM tb_servicediscovery WHERE appid=?";
				ArrayList<String>cols = handle.queryColumn(query, new String[]{ appId });
				// A row counts only when all four columns come back; otherwise config stays null
				// and the method returns null without caching anything.
				if(cols!=null  && cols.size()==4)
					config = new StringListHolder(cols);
			} catch( Exception ex ) {
				Logger.warn(TAG, "Exception in get : " + ex.getMessage() );
				config = null;
			} finally {
				handle.isValid();
			}
		}
		
		if ( config != null ) {
			// Add to cache
			if ( cacheAdd )
				this.database.put( "tb_servicediscovery", appId, config );

			//
			// Return a CSP Server Info
			//
			ArrayList<String> result = config.getValues();
			// JSON value
			String json = result.get( 0 );
			// Indexes follow the SELECT column order: 0 sdjson, 1 ttl, 2 routing_params, 3 etag.
			String ttl = result.get( 1 );
			String routingParamsJson = result.get( 2 );
			String oldEtag = result.get ( 3 );
			CspConfig info = createServerInfo();
			if ( info.load(json) ) {
				info.setTtl( ttl );
				info.setRoutingParams(DataUtils.jsonToMap(routingParamsJson));
				// The stored etag becomes the extra id that fetchFromServer sends as
				// If-None-Match.
				info.setExtraId(oldEtag);
				return info;
			}
		}
		
		return null;
	}

	/**
	 * Every app id with a stored service discovery row, mapped to itself. Empty when the database
	 * can't be opened or the query fails.
	 */
	public HashMap<String, String> getAppIdMap() {
		HashMap<String, String> appIds = new HashMap<String, String>();
		DbHandle handle = openDatabase(DbTableRegistry.getPrimaryType("tb_servicediscovery"));
		Cursor cursor = null;
		try {
			if (!handle.open(this.context, true))
				return appIds;
			cursor = handle.rawQuery("SELECT appid FROM tb_servicediscovery", null);
			if (cursor.moveToFirst()) {
				do {
					// Duplicate app ids collapse into one entry.
					appIds.put(cursor.getString(0), cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Logger.warn(TAG, "Exception in getAppIdMap : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			handle.isValid();
		}
		return appIds;
	}

	public DbHandle openDatabase(DatabaseFile typ) {
		return DbFactory.getInstance().getHandle(typ);		
	}

	public ContentValues createContentValues() {
		return new ContentValues();
	}
	
	/**
	 * Upsert per database file: update the appid row, and insert only when no row changed. Returns
	 * true when at least one file stored the row. A file that fails to open is skipped, and an
	 * exception in one file is logged without stopping the loop.
	 */
	public final boolean storeToDatabase(String appid, ContentValues contentValues) {
		boolean didstore = false;

		for (DatabaseFile dtyp : DbTableRegistry
				.getTypesForTable("tb_servicediscovery")) {
			DbHandle handle = openDatabase(dtyp);
			// Taken per file. A continue inside the try still runs the finally, and the nested
			// finally unlocks even if isValid throws.
			lock.lock();
			try {
				if (!handle.open(context, true)) {
					continue;
				}
				String whereclause = "appid= ?";
				String[] whereargs = { appid };

				long update = handle.update(
						"tb_servicediscovery", contentValues,
						whereclause, whereargs);
				if (update <= 0) {
					// This mutates the caller's ContentValues, so later files in the loop update
					// with the appid column too, holding the same value.
					contentValues.put("appid",
							appid);
					update = handle.insert(
							"tb_servicediscovery", contentValues);
				}

				if (update > 0)
					didstore = true;

			} catch (Exception ex) {
				Logger.warn(
						TAG,
						"Exception in storeToCoreDatabase : "
								+ ex.getMessage());
			} finally {
				try {
					handle.isValid();
				} finally {
					lock.unlock();
				}
			}
		}
		return didstore;
	}

	public boolean storeServerInfo(String appid, String sdjson, String timetolive, String routingParams,String etag) {
		ContentValues contentValues = createContentValues();
		contentValues.put( "sdjson", sdjson );
		contentValues.put( "ttl", timetolive );
		contentValues.put("routing_params", routingParams);
		contentValues.put("etag",etag);
		
		boolean result = storeToDatabase(appid, contentValues); 
		if(result)
		{
			// Evicts the memory entry only after a successful write, so loadServerInfo rereads the
			// row and sees the new ttl and etag.
			this.database.remove("tb_servicediscovery", appid );
					
			return true;
		}
		return false;
		
	}

	
	
	
	
	public CspConfig createServerInfo() {
		return new CspConfig();
	}
}
