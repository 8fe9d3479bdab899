/*
 * Keeps one last-upload timestamp per app id and event type in the tb_eventupload table.
 * storeLastUploadTime writes a timestamp by updating the matching row, and it inserts a row only
 * when none was updated. getAllLastUploadTimes reads every row into a map keyed by EventKeyPair.
 * Only the store path takes the shared lock dbLock, so stores through any instance run one at a
 * time. Both methods open a fresh handle per call and report failures by logging and returning
 * false or an empty map.
 */
package app.eventdb;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.event.model.EventKeyPair;
import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class UploadRecordStore {
    public static final String logTag = "a";
    /**
     * The lock is static, so all instances share it, and it is fair, so the longest-waiting thread
     * acquires it first.
     */
    public static final ReentrantLock dbLock = new ReentrantLock(true);
    public Context context;

    /**
     * accepts a context
     *
     * @param context
     */
    public UploadRecordStore(Context context) {
        this.context = context;
    }

    /**
     * @return the database handle for db manager
     */
    public DbHandle getDatabase(DatabaseFile file) {
        return DbFactory.getInstance().getHandle(file);
    }

    /**
     *
     * @return the last upload time for each stored app id and event type
     */
    public HashMap<EventKeyPair, Long> getAllLastUploadTimes() {
        HashMap<EventKeyPair, Long> allItems = new HashMap<EventKeyPair, Long>();
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_eventupload"));
        Cursor cursor = null;
        try {
            boolean isReadAllowed = true;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "Failed to open database for getting AllItems");
                return allItems;
            }
            String queryString = "SELECT appid, eventtype, lastUploadTime from tb_eventupload;";
            cursor = handle.rawQuery(queryString, null);
            if (cursor.moveToFirst()) {
                do {
                    // The key part holds the app id and the value part holds the event type; a
                    // later row with an equal key replaces the earlier value in the map.
                    EventKeyPair pair = new EventKeyPair();
                    pair.setKeyPart(cursor.getString(0));
                    pair.setValuePart(cursor.getString(1));
                    long lastUploadTime = cursor.getLong(2);
                    allItems.put(pair, lastUploadTime);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.log(logTag, "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return  allItems;
    }

    public boolean storeLastUploadTime(String appId, String eventType, long lastUploadTime) {
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_eventupload"));
        final ReentrantLock rLock = dbLock;
        // The lock is taken before open so that another store cannot interleave with the
        // update-then-insert sequence and insert a second row for the same pair.
        rLock.lock();
        try {
            boolean isReadAllowed = true;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "Failed to open database while storing events upload info");
                return false;
            }
            ContentValues values = newContentValues();
            values.put("appid", appId);
            values.put("eventType", eventType);
            values.put("lastUploadTime", lastUploadTime);
            String where = "appid=? AND eventType=?";
            long count = handle.update("tb_eventupload", values, where,
                    new String[]{appId, eventType});
            // An update count of zero means no row exists for the pair, so one is inserted. For
            // example, the first store for ("x", "click") updates 0 rows and inserts, and the next
            // store updates 1.
            if (count <= 0) {
                count = handle.insert("tb_eventupload", values);
            }
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.log(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            // The nested finally unlocks even if isValid throws, and the early return after a
            // failed open also passes through here, so every lock call is paired with an unlock.
            try {
                handle.isValid();
            } finally {
                rLock.unlock();
            }
        }
        return false;
    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }
}
