/*
 * Stores string properties by name in the tb_cdcproperties table, stamping each write with a
 * last-updated time in seconds. Reads and writes each open the table's primary database handle.
 * Writes are serialised across all instances by one static fair lock, while reads take no lock.
 */
package csp.enrollment2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DeviceUtils2;
import app.logging.Logger;

import java.util.concurrent.locks.ReentrantLock;

public class CdcPropertyStore
{
	public static final ReentrantLock lock = new ReentrantLock(true);
	public Context context;

	public CdcPropertyStore(Context context)
	{
		this.context = context;
	}

	public DbHandle openDatabase(DatabaseFile type)
	{
		return DbFactory.getInstance().getHandle(type);
	}

	public ContentValues newValues()
	{
		return new ContentValues();
	}

	public String getProperty(String key)
	{
		String result = null;
		DbHandle dbHandle = openDatabase(DbTableRegistry.getPrimaryType("tb_cdcproperties"));
		Cursor cursor = null;
		try
		{
			// Null comes back both when the database cannot be opened and when no row matches the
			// name, so callers cannot tell the two apart.
			if(!dbHandle.open(context, true)) return null;
			cursor = dbHandle.rawQuery("select value from tb_cdcproperties where name=?", new String[] { key });

			if (cursor.moveToFirst())
			{
				result = cursor.getString(0);
			}
		}
		catch (Exception ex)
		{
			Logger.error("CdcPropertyStore", "Exception in get : " + ex.getMessage());
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			dbHandle.isValid();
		}
		return result;
	}

	public boolean setProperty(String key, String value)
	{
		boolean returnValue = false;
		DbHandle dbHandle = openDatabase(DbTableRegistry.getPrimaryType("tb_cdcproperties"));
		// The lock is taken before the try so that the finally releases it on every path,
		// including the early false return when open fails.
		lock.lock();
		try
		{
			if(!dbHandle.open(context, true)) return false;
			ContentValues values = newValues();
			values.put("value", value);
			values.put("lastupdated", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
			// Try update first
			long rowsupdated = dbHandle.update("tb_cdcproperties", values, "name = ?", new String[] { key });
			// Zero updated rows means no row has this name yet, so the name column is added and
			// the row is inserted, which makes the method an upsert.
			if (rowsupdated <= 0)
			{
				// update failed
				values.put("name", key);

				rowsupdated = dbHandle.insert("tb_cdcproperties", values);
			}
			returnValue = rowsupdated > 0;
		}
		catch (Exception ex)
		{
			Logger.error("CdcPropertyStore", "Exception in set : " + ex.getMessage());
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
