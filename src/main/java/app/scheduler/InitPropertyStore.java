/*
 * Reads and writes name/value rows in the tb_initproperties table through a database handle
 * obtained from the shared factory. A read returns every stored value in the order the query
 * yields them. A write updates the row for a name, or inserts one when no row matched. Writes run
 * under a fair lock shared by all instances, so concurrent writers take turns.
 */
package app.scheduler;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import app.data.DeviceUtils2;

import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class InitPropertyStore
{

    public static final String TAG = "g";
    public Context context = null;
    /**
     * Static and fair, so writes from every instance of this class are serialized and waiting
     * threads acquire it in arrival order; getInitProperties does not take it.
     */
    public static final ReentrantLock storeLock = new ReentrantLock(true);

    /**
     * Constructor
     */
    public InitPropertyStore(Context context)
    {
        this.context = context;
    }

    /**
     * get DBHandler
     */
    public DbHandle openDatabase(DatabaseFile file)
    {
        return DbFactory.getInstance().getHandle(file);
    }

    /**
     * get init properties
     */
    public ArrayList<String> getInitProperties()
    {
        // Only the value column is selected, so the caller gets values without their names.
        String query = "select value from tb_initproperties";
        DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_initproperties"));
        ArrayList<String> Properties = null;
        Cursor cursor = null;

        try
        {
            // When opening fails the caller gets null, which is also the result for an empty
            // table, so null does not tell the two apart.
            if(!db.open(context, true))
            {                
                return null;
            }
            cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst())
            {
                // The list is created only once a first row exists, so an empty table yields null
                // rather than an empty list; an exception part way through returns the rows read
                // so far.
                Properties = new ArrayList<String>();
                do
                {
                    String property = cursor.getString(0);
                    Properties.add(property);
                }
                while(cursor.moveToNext());
            }
        }

        catch(Exception e)
        {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        }

        finally
        {
            // Runs on every path, including the early return, so the cursor is released even when
            // reading throws.
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            db.isValid();
        }

        return Properties;
    }

    /**
     * Stores the value for the given name, inserting a new row when no
     * existing row is updated.
     */
    public boolean setInitProperty(String collectorId, String initProperty)
    {
        DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_initproperties"));
        long rowsAffected;
        // Taken after the handle is fetched but before it is opened; the finally block releases it
        // on every return path, including the early false.
        storeLock.lock();

        try
        {
            if(!db.open(context, true))
            {               
                return false;
            }

            // The update sets only value and lastupdated, with the time in seconds stored as a
            // string; the name is matched through the where clause.
            ContentValues cv = createContentValues();
            cv.put("value", initProperty);
            cv.put("lastupdated", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
            rowsAffected = db.update("tb_initproperties", cv, "name = ?", new String[]
            { collectorId });
            if(rowsAffected <= 0)
            {
                // Name is added only for the insert, so a new row carries name, value and
                // timestamp together; for example, a first call for a new id updates 0 rows, then
                // inserts one row and returns true.
                cv.put("name", collectorId);
                rowsAffected = db.insert("tb_initproperties", cv);
            }
            if(rowsAffected > 0)
            {

                return true;
            }

        }
        catch(Exception e)
        {
            Logger.error(TAG, "Exception in set : " + e.getMessage());
        }

        finally
        {
            db.isValid();
            storeLock.unlock();
        }

        return false;
    }

    public ContentValues createContentValues()
    {
        return new ContentValues();
    }
}
