/*
 * Writes shared client ids into tb_sharedcid. A static fair lock serializes the writes, and each
 * write is an update by packagename that falls back to an insert.
 */
package csp.enrollment2;

import android.content.ContentValues;
import android.content.Context;

import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DeviceUtils2;
import app.logging.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Client ids that other apps of the family shared with this one, one row per package in
 * tb_sharedcid.
 */
public class SharedCidStore
{
	/**
	 * Static, so writes from every instance in the process are serialized; fairness grants the
	 * lock in request order.
	 */
	public static final ReentrantLock lock = new ReentrantLock(true);
	public Context context;

	public SharedCidStore(Context context)
	{
		this.context = context;
	}

	/**
	 * Upserts the package's row: the update runs first and the insert only if no row changed.
	 * Returns true when a row was written.
	 */
	public boolean putSharedCid(String cid, String packageName, String value)
	{
		boolean returnValue = false;
		// The handle is taken before locking; only opening and writing run under the lock.
		DbHandle dbHandle = DbFactory.getInstance().getHandle(DbTableRegistry.getPrimaryType("tb_sharedcid"));
		lock.lock();
		try
		{
			// If the handle does not open, the method returns false from inside try, and finally
			// still releases the lock.
			if (!dbHandle.open(context, true)) return false;
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			values.put("value", value);
			values.put("lastupdated", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
			// The packagename only selects the row in the update; it is added to the values just
			// before the insert, which creates it.
			long rows = dbHandle.update("tb_sharedcid", values, "packagename = ?", new String[] { packageName });
			if (rows <= 0)
			{
				values.put("packagename", packageName);
				rows = dbHandle.insert("tb_sharedcid", values);
			}
			returnValue = rows > 0;
		}
		catch (Exception ex)
		{
			// Any exception is logged and leaves the result false.
			Logger.error("SharedCidStore", "Exception in putSharedCid : " + ex.getMessage());
		}
		finally
		{
			try
			{
				dbHandle.isValid();
			}
			finally
			{
				lock.unlock();
			}
		}
		return returnValue;
	}
}
