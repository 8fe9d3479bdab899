package app.messaging.registry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DataUtils;
import app.logging.Logger;
import csp.serialization.ChannelListSerializer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is channel key store implementation for CSP messaging
 */
public class ChannelClient {

    // Context object that represents the environment information about where the app is running.
    public Context context;

    /**
     * Fair lock serializing writes to the channel key table across instances.
     */
    public static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Constructor that passes the context info.
     * @param context Context object
     */
    public ChannelClient(Context context) {
        this.context = context;
    }

    /**
     * Opens a DB handle for the specified database
     * @param databaseFile DatabaseFile
     * @return DbHandle
     */
    public DbHandle openHandle(DatabaseFile databaseFile) {
        return DbFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Creates a ContentValues to associate with the newly created database row
     *
     * @return ContentValues
     */
    public ContentValues newValues() {
        return new ContentValues();
    }

    /**
     * Loads the data from the database
     *
     * @param appId String
     * @param filteredChannelList ArrayList<String>
     * @param szChannel String : channel
     * @return ChannelListSerializer
     */
    public ChannelListSerializer load(String appId, ArrayList<String> filteredChannelList, String szChannel) {
        ChannelListSerializer channelList = null;

        // Open a database handle to the channel keys DB
        DatabaseFile databaseFile = DbTableRegistry.getPrimaryType("tb_channelkeys");
        DbHandle dbHandle = openHandle(databaseFile);

        Cursor cursor = null;

        try {
            // If the database cannot be opened, null is returned, the same as for a missing row.
            if (dbHandle.open(this.context, true)) {

                // Query the database for the latest channel data
                String sqlQuery = "SELECT channelsjson, ttl FROM tb_channelkeys WHERE appid=? AND UPPER(channelName)=?";
                cursor = dbHandle.rawQuery(sqlQuery, new String[]{appId, szChannel});

                String channels = null;
                String ttl = null;

                // Only the first row is read; any further matching rows are ignored.
                if (cursor.moveToFirst()) {
                    channels = cursor.getString(0);
                    ttl = cursor.getString(1);
                }

                // If the data is not null...
                if (channels != null) {
                    channelList = newEntry();
                    // JSON that fails to load gives null, the same as no row. The TTL is set only
                    // on success.
                    if (!channelList.load(channels, filteredChannelList)) {
                        channelList = null;
                        Logger.error("CspChannelKeyStore", "Failed to load json from channel key store");
                    }
                    else {
                        channelList.setTtl(ttl);
                    }
                }
                else {
                    Logger.warning("CspChannelKeyStore", "Unable to fetch JSON from DB for appId :" + appId);
                }
            }
        } catch (Exception e) {
            String msg = "Exception in CspChannelKeyStore Get : " + e.getMessage();
            Logger.error("CspChannelKeyStore", msg);
        } finally {
            // Closes the cursor on every path, including after an exception.
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            dbHandle.isValid();
        }
        return channelList;
    }

    /**
     * Stores the serialized channel list for the application and channel,
     * updating the existing row or inserting a new one.
     *
     * @param appId String
     * @param channelList ChannelListSerializer
     * @param szChannel String : channel
     */
    public boolean store(String appId, ChannelListSerializer channelList, String szChannel) {
        // A null app id or list, or a null or empty channel, is rejected before the database is
        // opened.
        if ((appId == null) || (channelList == null)
                || (!DataUtils.isNotEmpty(szChannel)))
        {
            return false;
        }

        DbHandle dbHandle = null;

        // Open a database handle to the channel keys DB
        DatabaseFile databaseFile = DbTableRegistry.getPrimaryType("tb_channelkeys");
        dbHandle = openHandle(databaseFile);

        // Only store takes the lock; load and delete run without it. The unlock in finally covers
        // every path.
        lock.lock();
        try {
            if (dbHandle.open(this.context, true)) {
                String ttl = String.valueOf(channelList.getExpiryTime());

                // Prepare the data that we'll update with.
                ContentValues rowValue = newValues();
                rowValue.put("channelsjson", channelList.toJson());
                rowValue.put("ttl", ttl);
                rowValue.put("channelname", szChannel);

                // Update the entry and return the result if successful...
                long result;
                // Update first, then insert when no row matched. appid is added only for the
                // insert, because the update selects by it.
                result = dbHandle.update(
                        "tb_channelkeys",
                        rowValue,
                        "appid= ? AND channelname=?",
                        new String[]{appId, szChannel});

                // A result of 0 or less covers both a missing row and a failed update.
                if (result <= 0) {
                    // Insert if not in DB
                    rowValue.put("appid", appId);
                    result = dbHandle.insert("tb_channelkeys", rowValue);
                }

                // Either a positive update count or a positive insert result counts as stored.
                if (result > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            String msg = "Exception in CspChannelKeyStore Store : " + e.getMessage();
            Logger.error("CspChannelKeyStore", msg);
        } finally {
            dbHandle.isValid();
            lock.unlock();
        }

        return false;
    }

    /**
     * Deletes the channel key info from database for the specified appid and channel
     * @param appId String
     * @param szChannel String : channel
     * @return boolean true / false
     */
    public boolean delete(String appId, String szChannel) {
        // Open a database handle to the channel keys DB
        DatabaseFile databaseFile = DbTableRegistry.getPrimaryType("tb_channelkeys");
        DbHandle dbHandle = openHandle(databaseFile);

        boolean fResult = false;

        try {
            if (dbHandle.open(this.context, true)) {
                // Like load, this compares against UPPER(channelName). It returns true only if at
                // least one row was removed, so deleting a missing row reports false.
                if (dbHandle.delete("tb_channelkeys", "appId=? AND UPPER(channelName)=?",
                        new String[]{appId, szChannel}) > 0)
                {
                    fResult = true;
                }
            }
        } catch (Exception ex) {
            // Errors are logged and reported as false.
            Logger.error("CspChannelKeyStore", "Failed to delete record for appId: " + appId);
        } finally {
            dbHandle.isValid();
        }
        return fResult;
    }

    /**
     * Constructs a channel list serializer implementation
     *
     * @return ChannelListSerializer
     */
    public ChannelListSerializer newEntry() {
        return new ChannelListSerializer();
    }
}
