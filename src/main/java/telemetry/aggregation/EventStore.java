/*
 * Persists event strings as rows of the table tb_telemetrystore, and reads or deletes them. Each
 * method gets the handle for that table through DbTableRegistry and DbFactory, opens it and runs
 * its statement. Exceptions are logged, not rethrown. Each row has a random UUID id and the string
 * in jsonvalue.
 */
package telemetry.aggregation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores and Retrieves the events
 */
public class EventStore
{
	public static final String TAG = "j";
	public Context context;
	private static ReentrantLock lock = new ReentrantLock(true);

	public ContentValues newContentValues()
	{
		return new ContentValues();
	}

	public EventStore(Context context)
	{
		this.context = context;
	}

	public DbHandle getDatabaseHelper(DatabaseFile type)
	{
		DbFactory factory = DbFactory.getInstance();
		return factory.getHandle(type);
	}

	/**
	 * Deletes every row by passing a null selection and null arguments. Failures are only logged,
	 * so the caller cannot tell whether the table was emptied.
	 */
	public void clearEvents()
	{
		DbHandle dbHandle = null;
		dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_telemetrystore"));

		try
		{
			boolean success = dbHandle.open(context, false);
			if (success)
			{
				dbHandle.delete("tb_telemetrystore", null, null);
			}
			else
			{
				Logger.error(TAG, "Failed to open database while clear");
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception in clear : " + e.getMessage());
		}
		finally
		{
			dbHandle.isValid();
		}
	}

	/**
	 * Returns true only if the handle opened and every insert succeeded. An empty list still opens
	 * the database and returns true.
	 */
	public boolean storeEvents(ArrayList<String> items)
	{
		DbHandle dbHandle = null;
		dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_telemetrystore"));
		if (items == null)
		{
			Logger.error(TAG, "items was null in store method");
			return false;
		}

		try
		{
			boolean success = dbHandle.open(context, false);
			if (success)
			{

				for (String item : items)
				{
					ContentValues values = newContentValues();
					// Each row gets a fresh random key, so storing the same string twice makes two
					// rows.
					String key = UUID.randomUUID().toString();
					values.put("id", key);
					values.put("jsonvalue", item);

					long outcome = dbHandle.insert("tb_telemetrystore", values);
					// A negative row id marks a failed insert. The loop stops there, and rows
					// already inserted in this call are not removed here.
					if (outcome < 0)
					{
						return false;
					}
				}
			}
			else
			{
				Logger.error(TAG, "Unable to open ReportDatabase");
				return false;
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception in Store : " + e.getMessage());
			return false;
		}
		finally
		{
			dbHandle.isValid();
		}
		return true;
	}

	/**
	 * Returns the jsonvalue column of each row in query order. It returns null when the table is
	 * empty, the open fails, or an exception occurs before the first row is read; a later
	 * exception returns the rows read so far.
	 */
	public ArrayList<String> retrieveEvents()
	{
		DbHandle dbHandle = null;
		dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_telemetrystore"));

		Cursor cursor = null;
		ArrayList<String> result = null;
		try
		{
			boolean success = dbHandle.open(context, false);
			if (success)
			{

				String queryString = "select id,jsonvalue  from tb_telemetrystore ";
				cursor = dbHandle.rawQuery(queryString, null);

				if (cursor.moveToFirst())
				{
					result = new ArrayList<>();
					do
					{
						String json = cursor.getString(1);
						result.add(json);
					}
					while (cursor.moveToNext());
				}
			}
			else
			{
				Logger.error(TAG, "Failed to open report database while retrieving");
				return null;
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception in get : " + e.getMessage());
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

}
