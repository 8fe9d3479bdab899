/*
 * Stores events in the tb_staging table and reads them back. insertEvent checks one event and
 * writes it as a row keyed by app id, and insertEvents repeats that for a list. getUniqueAppIds
 * lists the app ids that have staged rows, getEventsForAppId rebuilds Event objects from those
 * rows, and deleteEventsForAppId drops them. Each method gets its own handle from DbFactory, opens
 * it with the stored context and calls isValid on it in a finally block, so no handle is kept
 * between calls. Failures are logged under logTag and reported as false or an empty list rather
 * than thrown.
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

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class StagingEventStore {

    public static final String logTag = "b";
    /**
     * Every open call passes this context, so it must be set before any read or write method runs.
     */
    public Context context;

    /**
     * accepts a context
     *
     * @param context
     */
    public StagingEventStore(Context context) {
        this.context = context;
    }

    /**
     * gives a database handle
     *
     * @param file database name
     * @return database handle to perform CRUD
     */
    public DbHandle getDatabase(DatabaseFile file) {
        // Each call asks the DbFactory singleton for a handle; callers pass the type that
        // DbTableRegistry returns for their table name.
        return DbFactory.getInstance().getHandle(file);
    }

    /**
     * helps to insert the events into db
     *
     * @param event
     * @return true if operation is success
     */
    public boolean insertEvent(Event event) {
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_staging"));
        // The handle is already fetched here, but a null event returns before the handle is
        // opened.
        if (event == null) {
            Logger.log(logTag, "Event null while storing event");
            return false;
        }
        try {
            boolean isReadAllowed = true;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "failed to open database in insert");
                return false;
            }
            String appId = event.getApplicationId();
            String eventType = event.getEventType();
            // A row needs a known format and a non-empty appId and eventType, because
            // getEventsForAppId looks rows up by appid and picks a parser by format.
            if (event.getFormat() == EventFormat.unknown || !DataUtils.isNotEmpty(appId)
                    || !DataUtils.isNotEmpty(eventType)) {
                Logger.log(logTag, "eventFormat unknown or appID/eventType invalid while storing " +
                        "event");
                return false;
            }
            String sessionId = event.getSourceId();
            // A missing or empty source id is stored as the text "NULL", not as a SQL null.
            if (!DataUtils.isNotEmpty(sessionId)) {
                sessionId = "NULL";
            }
            String eventFormat = event.getFormat().getLabel();
            String rawData = event.getRawData();
            // The event is stored in JSON form, and an empty result rejects the event before any
            // row is written.
            String data = event.toJsonString(true);
            if (!DataUtils.isNotEmpty(data)) {
                return false;
            }
            ContentValues values = newContentValues();
            values.put("appId", appId);
            values.put("eventType", eventType);
            values.put("sourceId", sessionId);
            values.put("data", data);
            values.put("rawdata", rawData);
            values.put("eventformat", eventFormat);
            // Every row this class writes gets version 1.
            values.put("version", 1);
            long count = handle.insert("tb_staging", values);
            // Only a positive insert result counts as stored; zero or a negative value falls
            // through to return false.
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.log(logTag, "Exception in Insert : " + e.getMessage());
        } finally {
            // This runs on every path after open was attempted, including the early returns inside
            // the try.
            handle.isValid();
        }
        return false;
    }

    /**
     * helps in creating content values
     *
     * @return contentvalues object
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }

    /**
     * deletes the staged events of an application id
     *
     * @param applicationID the application id for which we need to delete the events
     * @return true if operation is success
     */
    public boolean deleteEventsForAppId(String applicationID) {
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_staging"));
        try {
            boolean isReadAllowed = true;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "Unable to open database while deletingEventsForAppID");
                return false;
            }
            String where = "appId=?";
            // The app id is bound as a parameter instead of being joined into the where clause.
            long count = handle.delete("tb_staging", where, new String[]{applicationID});
            // Zero deleted rows returns false, the same result as an open failure or an exception,
            // so a caller cannot tell an empty stage from an error.
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.log(logTag, "Exception in delete : " + e.getMessage());
        } finally {
            handle.isValid();
        }
        return false;
    }

    /**
     * helps in inserting events into the database
     *
     * @param events list of events to be inserted
     * @return true if at least one event was stored
     */
    public boolean insertEvents(ArrayList<Event> events) {
        boolean isSuccess = false;
        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                // insertEvent sits on the left of the OR so it still runs after an earlier
                // success; for results false, true, false the method returns true. A null or empty
                // list returns false.
                isSuccess = this.insertEvent(event) || isSuccess;
            }
        }
        return isSuccess;
    }

    /**
     * helps to give event object
     *
     * @return Event object
     */
    public Event newEvent() {
        return new Event();
    }

    /**
     * helps in getting all the staged events of an application id
     *
     * @param applicationID for which the events are read from database
     * @return all the events for a particular applicationID
     */
    public ArrayList<Event> getEventsForAppId(String applicationID) {
        ArrayList<Event> allEvents = new ArrayList<Event>();
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_staging"));
        // An empty or null id returns the empty list without opening the handle.
        if (!DataUtils.isNotEmpty(applicationID)) {
            return allEvents;
        }
        Cursor cursor = null;
        try {
            boolean isReadAllowed = true;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "Failed to open database while getEventsForAppId");
                return allEvents;
            }
            // Column 0 is the rowid, and it is what setSessionId receives below.
            cursor = handle
                    .rawQuery("select rowid,data,rawdata,eventformat from tb_staging where appid=?",
                            new String[]{applicationID});
            if (cursor.moveToFirst()) {
                do {
                    String sessionID = cursor.getString(0);
                    String data = cursor.getString(1);
                    String rawData = cursor.getString(2);
                    String eventFormat = cursor.getString(3);
                    Event event = newEvent();
                    event.setSessionId(sessionID);
                    boolean isSuccess = false;
                    // The stored label is matched case-insensitively against the json and raw
                    // labels; any other label leaves isSuccess false.
                    if (eventFormat.equalsIgnoreCase(EventFormat.json.getLabel())) {
                        event.setFormat(EventFormat.json);
                        isSuccess = event.normalizeAttributes(data, true);
                    } else if (eventFormat.equalsIgnoreCase(EventFormat.raw.getLabel())) {
                        event.setFormat(EventFormat.raw);
                        isSuccess = event.loadRawData(data, rawData);
                    }
                    // Rows that fail to parse or carry an unmatched label are still added, marked
                    // unknown, so the list has one entry per row and callers must check the
                    // format.
                    if (!isSuccess) {
                        event.setFormat(EventFormat.unknown);
                    }
                    allEvents.add(event);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception partway through the loop keeps the events already added, so a partial
            // list is returned.
            Logger.log(logTag,
                    "Exception occurred in getting EventsForAppId" + applicationID);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return allEvents;
    }

    /**
     * helps in getting the unique application ids for which we have staged events
     *
     * @return list of unique applicationIds
     */
    public ArrayList<String> getUniqueAppIds() {
        DbHandle handle = getDatabase(DbTableRegistry.getPrimaryType("tb_staging"));
        ArrayList<String> appIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // Unlike the other methods, this one passes false to open.
            boolean isReadAllowed = false;
            if (!handle.open(context, isReadAllowed)) {
                Logger.log(logTag, "Failed to open database while getUniqueApps");
                return appIds;
            }
            String sql = "select distinct appId from tb_staging;";
            cursor = handle.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String appid = cursor.getString(0);
                    // Null or empty app ids from the distinct query are skipped.
                    if (DataUtils.isNotEmpty(appid)) {
                        appIds.add(appid);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.log(logTag, "Exception in getUniqueAps");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return appIds;
    }
}
