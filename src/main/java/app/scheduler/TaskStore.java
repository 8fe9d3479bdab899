/*
 * Keeps the last execution time of each named task in the tb_tasks table, one row per name.
 * getLastExecutions reads all rows into a map from name to time. storeTask upserts one row by
 * trying an update first and inserting when nothing matched. Writes share a static fair lock
 * across instances; reads do not take it.
 */
package app.scheduler;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TaskStore
{
    public Context context = null;
    public static final ReentrantLock storeLock = new ReentrantLock(true);


    /**
     * Constructor
     */
    public TaskStore(Context context)
    {
        this.context = context;
    }

    /**
     * get DB handler
     */
    public DbHandle openDatabase(DatabaseFile file)
    {
        return DbFactory.getInstance().getHandle(file);
    }

    /**
     * get last executed times for the tasks
     */
    public HashMap<String, Long> getLastExecutions()
    {
        DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_tasks"));
        // Created before the database is opened, so every path, including a failed open or an
        // exception, returns a non-null map, which is empty when nothing was read.
        HashMap<String, Long> lastExecutions = new HashMap<String, Long>();
        Cursor cursor = null;

        try
        {
            if(!db.open(context, true))
            {
                Logger.error("CspTaskStore", "Failed to open database for retrieving task");
                return lastExecutions;
            }

            cursor = db.rawQuery("SELECT name,lastExecution from tb_tasks", null);
            if(cursor.moveToFirst())
            {
                do
                {
                    // Times are stored as text and parsed back to Long; a value that is not a
                    // number throws, which ends the loop in the catch below and returns only the
                    // rows read before it, and a duplicate name keeps the later row's value.
                    lastExecutions.put(cursor.getString(0), Long.valueOf(cursor.getString(1)));
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            Logger.error("CspTaskStore", "Exception in get : " + e.getMessage());
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.isValid();
        }

        return lastExecutions;
    }

    /**
     * store the task info
     */
    public boolean storeTask(String taskName, long executedAt)
    {
        String executedTimeValue = String.valueOf(executedAt);
        DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_tasks"));
        long rowsAffected;
        storeLock.lock();

        try
        {
            if(!db.open(context, true))
            {
                Logger.error("CspTaskStore", "Failed to open database while storing tasks");
                return false;
            }

            // Checked after the open and inside the try, so the finally block still releases the
            // lock when the name is null or empty.
            if(taskName == null || taskName.isEmpty())
            {
                Logger.error("CspTaskStore", "taskname passed to task store is empty");
                return false;
            }

            ContentValues cv = createContentValues();
            // Name is part of the values as well as the where clause, so the same ContentValues
            // serves both the update and the fallback insert unchanged.
            cv.put("name", taskName);
            cv.put("lastExecution", executedTimeValue);

            rowsAffected = db.update("tb_tasks", cv, "name=?", new String[]
            { taskName });

            // Example: the first store of a new task updates 0 rows, so the insert runs and a
            // positive result returns true; later calls update the one existing row instead.
            if(rowsAffected <= 0L)
            {
                rowsAffected = db.insert("tb_tasks", cv);
            }
            if(rowsAffected > 0L)
            {
                return true;
            }
        }
        catch(Exception e)
        {
            Logger.error("CspTaskStore", "Exception in Store : " + e.getMessage());
        }
        finally
        {
            db.isValid();
            storeLock.unlock();
        }

        return false;
    }

    /**
     * create content value
     */
    public ContentValues createContentValues()
    {
        return new ContentValues();
    }
}
