/*
 * Stores analytics events as rows of the SQLite table tb_events and reads, lists and deletes them
 * again. Each database method gets a handle from getDatabase, opens it, runs one query, insert or
 * delete, and calls isValid on the handle in a finally block. Read paths pass the cursor to
 * readEvents, which rebuilds Event objects according to the eventformat column. Rows whose format
 * is neither the json nor the raw label are treated as legacy and are only reached through
 * getLegacyEvents and deleteLegacyEvents. Batch deletes report their progress through an optional
 * AnalyticsUploadStatus.
 */
package app.eventdb;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DataUtils;
import app.event.model.Event;
import app.event.model.EventFormat;
import app.logging.Logger;
import karma.upload.AnalyticsUploadStatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    public static final String TAG = "c";

    public Context context;
    /**
     * The four placeholders are bound by getEvents in this order: appId, eventType, the json label
     * and the raw label. At most 900 rows come back per call.
     */
    public static String eventsQuery =
            "select rowid,data,rawdata,eventformat from tb_events" +
                    " where appId=? and eventType=? and eventformat IN (?,?) " +
                    "limit 900;";

    public EventStore(Context mContext) {
        this.context = mContext;
    }

    /**
     * The handle comes from the DbFactory singleton and is not opened here, so every caller opens
     * it with the context first.
     */
    public DbHandle getDatabase(DatabaseFile databaseName) {

        return DbFactory.getInstance().getHandle(databaseName);
    }

    /**
     * The cursor must already sit on a valid row, since the do-while reads a row before it
     * advances; callers ensure this by checking moveToFirst. Columns are read by position and must
     * follow the select order rowid, data, rawdata, eventformat, so each event's session id is its
     * table row id.
     */
    public final ArrayList<Event> readEvents(Cursor cur, ArrayList<Event> ret) {
        do {
            String sessionId = cur.getString(0);
            String dataStr = cur.getString(1);
            String rawData = cur.getString(2);
            String format = cur.getString(3);

            Event event = createEvent();
            event.setSessionId(sessionId);

            boolean success;
            // The raw label is matched ignoring case, and every other format value falls through
            // to JSON parsing.
            if (format.equalsIgnoreCase(EventFormat.raw.getLabel())) {
                event.setFormat(EventFormat.raw);
                success = event.loadRawData(dataStr, rawData);
            } else {
                event.setFormat(EventFormat.json);
                success = event.normalizeAttributes(dataStr, true);
            }
            // An event that fails to parse is still added to the list, but marked unknown, and
            // storeEvent refuses to write unknown events back.
            if (!success) {
                event.setFormat(EventFormat.unknown);
            }
            ret.add(event);
        } while (cur.moveToNext());
        return ret;
    }

    /**
     * Returns null when the database cannot be opened, an empty list when nothing matches, and
     * whatever was read before an exception if one is thrown after the list is created.
     */
    public ArrayList<Event> getEvents(String appId, String eventType) {
        ArrayList<Event> ret = null;
        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));
        Cursor cur = null;
        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while getEventsForAppIdAndEventType");
                return null;
            }

            String[] selectionArgs = {appId, eventType, EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            cur = dbObj.rawQuery(eventsQuery, selectionArgs);
            ret = new ArrayList<>();
            if (cur.moveToFirst()) {
                readEvents(cur, ret);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();

            // Runs on every exit, including the early return after a failed open.
            dbObj.isValid();
        }
        return ret;
    }

    /**
     * A null status object turns every metric call into a no-op, so the delete path works without
     * one; the trailing true is passed to putOrAppendStatus on each call.
     */
    public final void reportMetric(AnalyticsUploadStatus uploadStatus, String key, String val) {
        if (uploadStatus == null) {
            return;
        }
        uploadStatus.putOrAppendStatus(key, val, true);
    }

    /**
     * Returns true only when at least one legacy row was removed; an open failure or an exception
     * both yield false.
     */
    public boolean deleteLegacyEvents() {

        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));
        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while deleting event");
                return false;
            }

            String where = "eventformat NOT IN (?,?);";
            String[] whereArgs = {EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            return dbObj.delete("tb_events", where, whereArgs) > 0;

        } catch (Exception e) {
            Logger.error(TAG, "Exception in delete : " + e.getMessage());
        } finally {
            dbObj.isValid();
        }
        return false;
    }

    public boolean storeEvent(Event event) {
        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));

        // Both checks run before the database is opened, so a rejected event never opens it.
        if (event == null) {
            Logger.error(TAG, "Event null while storing event");
            return false;
        }

        if(event.getFormat() == EventFormat.unknown)
        {
            Logger.error(TAG, "eventFormat unknown while storing event");
            return false;
        }

        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while storing event");
                return false;
            }

            String appId = event.getApplicationId();
            String eventType = event.getEventType();

            // An event is stored only when both its application id and its event type are
            // non-empty.
            if (!DataUtils.isNotEmpty(appId) || !DataUtils.isNotEmpty(eventType)) {
                Logger.error(TAG, "AppId/EventType invalid while storing");
                return false;
            }

            String sourceId = event.getSourceId();
            // A missing source id is written as the literal text "null", not as an SQL NULL.
            if (!DataUtils.isNotEmpty(sourceId)) {
                sourceId = "null";
            }

            String eventFormat = event.getFormat().getLabel();
            String rawData = event.getRawData();
            // The data column always receives the JSON produced by toJsonString(true), even for
            // raw events, and an empty result aborts the insert.
            String attrs = event.toJsonString(true);
            if(!DataUtils.isNotEmpty(attrs))
            {
                Logger.error(TAG, "JsonData is null or empty.");
                return false;
            }

            ContentValues values = createContentValues();
            values.put("appId", appId);
            values.put("eventType", eventType);
            values.put("sourceId", sourceId);
            values.put("data", attrs);
            values.put("rawdata", rawData);
            values.put("eventformat", eventFormat);
            values.put("version", Integer.valueOf(1));
            // The insert result is compared with zero, so only a positive row id counts as stored.
            return dbObj.insert("tb_events", values) > 0;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            dbObj.isValid();
        }
        return false;
    }

    /**
     * A null or empty id list returns false without touching the database or the metrics.
     */
    public boolean deleteEventsByRowIds(ArrayList<String> rowIds, AnalyticsUploadStatus uploadStatus) {

        if (rowIds == null) {
            return false;
        }

        if (rowIds.isEmpty()) {
            return false;
        }

        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));
        try {

            reportMetric(uploadStatus, "delete_event_size", "" + rowIds.size());

            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while deleting");
                reportMetric(uploadStatus, "delete_opendb_failure", "Open db failed in delete events");
                return false;
            }

            // The ids are split into chunks of 500. For example, 1234 ids give batches of 500, 500
            // and 234, and delete_batch_size is reported as 3.
            List<List<?>> batches = DataUtils.partition(rowIds, 500);
            reportMetric(uploadStatus, "delete_batch_size", "" + batches.size());
            StringBuilder delError = new StringBuilder();
            StringBuilder affectedRowsStr = new StringBuilder();
            int totalAffectedRows = 0;

            dbObj.getDatabase().beginTransaction();
            for (List<?> subSet : batches) {
                // The ids are written straight into the SQL text instead of being bound as
                // arguments, so ids 4 and 9 give rowid IN (4,9).
                String where = "rowid IN (" + DataUtils.joinObjects(subSet, ",") + ")";

                long affectedRows = 0;
                // A failing batch is logged and recorded in delError, adds zero to the total, and
                // the loop continues with the next batch.
                try {
                    affectedRows = dbObj.delete("tb_events", where, null);
                    affectedRowsStr.append("subset_size=" + subSet.size() + ":affected_rows=" + affectedRows + "::");
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    delError.append("::batch_size:" + subSet.size() + ":" + e.getMessage());
                }
                totalAffectedRows = (int) (totalAffectedRows + affectedRows);
            }
            String delException = delError.toString();
            String affectedRowsStrAllBatches = affectedRowsStr.toString();

            // The transaction is marked successful even if some batches failed, so the batches
            // that did succeed are committed.
            dbObj.getDatabase().setTransactionSuccessful();
            dbObj.getDatabase().endTransaction();

            reportMetric(uploadStatus, "delete_exception", delException);
            reportMetric(uploadStatus, "affected_rows", affectedRowsStrAllBatches);

            reportMetric(uploadStatus, "total_affected_rows", "" + totalAffectedRows);

            // Reports true only if at least one row across all batches was deleted.
            if (totalAffectedRows <= 0) {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG, "Exception in Delete : " + e.getMessage());
            reportMetric(uploadStatus, "delete_exception", e.getMessage());
            return false;
        } finally {
            dbObj.isValid();
        }
        return true;
    }

    public ContentValues createContentValues() {
        return new ContentValues();
    }

    /**
     * New events start in the unknown format, which is why readEvents always sets the format
     * before parsing.
     */
    public Event createEvent()
    {
        return new Event(EventFormat.unknown, false);
    }

    /**
     * Works like getEvents but selects rows whose format is outside json and raw, with no appId
     * filter and no row limit. The list is created before the query, so a failing query leaves it
     * empty rather than null.
     */
    public ArrayList<Event> getLegacyEvents() {
        ArrayList<Event> ret = null;
        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));

        Cursor cur = null;
        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while getOldCspEvents");
                return null;
            }

            ret = new ArrayList<>();
            String[] selectionArgs = {EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            cur = dbObj.rawQuery("select rowid,data,rawdata,eventformat from tb_events where eventformat NOT IN (?,?);", selectionArgs);
            if (cur.moveToFirst()) {
                readEvents(cur, ret);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();

            dbObj.isValid();
        }
        return ret;
    }

    /**
     * Collects each distinct appId and eventType pair among json and raw rows, skipping pairs
     * where either value is empty. Returns null only if the database fails to open.
     */
    public ArrayList<Pair<String, String>> getUniqueAppIdEventTypes() {
        ArrayList<Pair<String, String>> appIdAndEventTypes = null;
        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));

        Cursor cur = null;
        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while gettingUniqueAppIdToEventType");
                return null;
            }

            String[] selectionArgs = {EventFormat.json.getLabel(), EventFormat.raw.getLabel()};
            cur = dbObj.rawQuery("select DISTINCT appid, eventtype from tb_events where eventformat IN (?,?);", selectionArgs);
            appIdAndEventTypes = new ArrayList<>();
            if (cur.moveToFirst()) {
                do {
                    String appId = cur.getString(0);
                    String eventType = cur.getString(1);
                    if (DataUtils.isNotEmpty(appId) && DataUtils.isNotEmpty(eventType))
                        appIdAndEventTypes.add(Pair.create(appId, eventType));
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();

            dbObj.isValid();
        }
        return appIdAndEventTypes;
    }

    /**
     * Has no format filter, so app ids that appear only on legacy rows are included. The list is
     * created up front, so an open failure or an exception returns it empty, never null.
     */
    public ArrayList<String> getUniqueAppIds() {
        DbHandle dbObj = getDatabase(DbTableRegistry.getPrimaryType("tb_events"));
        ArrayList<String> list = new ArrayList<>();
        Cursor cur = null;

        try {
            if (!dbObj.open(context, true)) {
                Logger.error(TAG, "Failed to open database while getting uniqueApps");
                return list;
            }
            cur = dbObj.rawQuery("select distinct appid from tb_events;", null);
            if (cur.moveToFirst()) {
                do {
                    String appId = cur.getString(0);
                    if (DataUtils.isNotEmpty(appId)) {
                        list.add(appId);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();

            dbObj.isValid();
        }
        return list;
    }
}
