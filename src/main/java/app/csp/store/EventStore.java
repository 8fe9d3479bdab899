/*
 * Persists event registrations and pending events in two database tables and reads them back.
 * storeContext upserts a registration row keyed by four lowercased identity fields into
 * tb_cspeventcontext, and getAllContexts returns all such rows. storeEvent appends to
 * tb_cspeventcache, getAllEvents returns the cached events keyed by row id, and deleteEvents
 * removes rows by those ids. matchesIdentity compares a registered identity with a packet identity
 * after lowercasing both, so stored and incoming values meet in one case. Every database method
 * opens its own handle for its table, turns an open failure or an exception into false or null,
 * and calls isValid on the handle in finally.
 */
package app.csp.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class EventStore {
    /**
     * Passed to every open call; the store keeps no other state between calls.
     */
    public Context context;
    public static final String TAG = "g";

    public EventStore(Context context) {
        this.context = context;
    }

    /**
     * Joins the four identity fields with underscores, e.g. app A, event E, category C and event
     * app B give "A_E_C_B". Returns null when the identity or any field is null, while empty
     * strings pass. No lowercasing is applied, so keys differ by case unless the identity was
     * normalized first.
     */
    public static String buildKey(EventIdentity identity){
        if(identity == null||identity.getPpAppId() == null || identity.getEventId() == null || identity.getCategory() == null
                || identity.getEventAppId() == null)
            return null;

        return identity.getPpAppId()+"_"+identity.getEventId()+"_"+identity.getCategory()+"_"+identity.getEventAppId();
    }

    /**
     * Each caller resolves the handle for the table it touches through
     * DbTableRegistry.getPrimaryType, so the context table and the cache table are looked up
     * separately.
     */
    public DbHandle getDatabaseHelper(DatabaseFile dbFile) {
        return DbFactory.getInstance().getHandle(dbFile);
    }

    /*
     *   Get all the context information of registered applications
     */
    public ArrayList<EventContext> getAllContexts(){
        Logger.info(TAG,"getting all contexts");
        // The column order fixes the cursor indexes read below: 0 to 3 are identity fields, 4 is
        // the receiver and 5 is the pass-through data.
        String query = "select appid,eventid,category,eventappid,registrationdata,passthrudata from tb_cspeventcontext";
        DbHandle dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_cspeventcontext"));
        Cursor cursor = null;
        try {
            if (dbHandle.open(context, true)) {
                cursor = dbHandle.rawQuery(query, null);
                // An empty table yields an empty list, while a failed open or an exception yields
                // null, so callers can tell the two apart.
                ArrayList<EventContext> eventContexts = new ArrayList<EventContext>();
                if (cursor.moveToFirst()) {
                    do {
                        EventIdentity identity = new EventIdentity();

                        identity.setPpAppId( cursor.getString(0));
                        identity.setEventId( cursor.getString(1));
                        identity.setCategory( cursor.getString(2));
                        identity.setEventAppId(cursor.getString(3));

                        RegistrationComponent registrationData = new RegistrationComponent();
                        registrationData.setReceiver( cursor.getString(4));
                        registrationData.setData( cursor.getString(5));

                        EventContext eventContext = new EventContext();
                        eventContext.setContext(registrationData);
                        eventContext.setIdentity(identity);
                        eventContexts.add(eventContext);
                    }while (cursor.moveToNext());
                }

                return eventContexts;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in getAppRegistration : " + e.getMessage());

        } finally {
            // Closing here covers both the normal return and the exception path.
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            dbHandle.isValid();
        }
        return null;
    }

    /**
     * Unlike buildKey, this also rejects empty strings, and it logs each rejection.
     */
    public boolean isValidIdentity(EventIdentity identity)
    {
        if(identity == null || identity.getPpAppId() == null || identity.getPpAppId().isEmpty() || identity.getCategory() == null || identity.getCategory().isEmpty() ||
                identity.getEventId() == null || identity.getEventId().isEmpty() || identity.getEventAppId() == null || identity.getEventAppId().isEmpty()) {
            Logger.error(TAG,"Not Valid Identity");
            return false;
        }
        return true;
    }

    /**
     * Only event id, category and event app id are compared, ignoring case; the pp app id is not
     * compared. A null or empty packet event app id acts as a wildcard: registered (event "Login",
     * category "Auth", event app "X") matches packet ("login", "auth", null), but not a packet
     * with event app "Y".
     */
    public boolean matchesIdentity(EventIdentity registeredId, EventIdentity packetId)
    {
        if (registeredId == null || packetId == null)
            return false;

        // Both identities are lowercased in place, so callers see their own objects changed after
        // this call.
        normalizeIdentity(registeredId);
        normalizeIdentity(packetId);

        // A null registered event id makes equalsIgnoreCase return false, so it never matches.
        if(packetId.getEventId() == null || !packetId.getEventId().equalsIgnoreCase(registeredId.getEventId())) {
            Logger.info(TAG,"event id mismatch registerd"+registeredId.getEventId()+" packet:"+packetId.getEventId());
            return false;
        }

        if(packetId.getCategory() == null || !packetId.getCategory().equalsIgnoreCase(registeredId.getCategory())) {
            Logger.info(TAG,"category id mismatch registerd"+registeredId.getCategory()+" packet:"+packetId.getCategory());
            return false;
        }

        if(packetId.getEventAppId() != null && ! packetId.getEventAppId().isEmpty())
        {
            if(!packetId.getEventAppId().equalsIgnoreCase(registeredId.getEventAppId()))
            {
                Logger.info(TAG,"eventappid id mismatch registerd"+registeredId.getEventAppId()+" packet:"+packetId.getEventAppId());
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one row per call; this method does no duplicate check on repeated packets.
     */
    public boolean storeEvent(EventPacket eventPacket) {
        Logger.info(TAG,"storing the event");
        DbHandle dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_cspeventcache"));
        try {
            if (!dbHandle.open(context, true)) {
                Logger.error(TAG, "Failed to open database while storing event");
                return false;
            }

            // Event id and category must be non-empty. These checks run after the open, so the
            // finally block still runs for a rejected packet.
            if(eventPacket == null || eventPacket.getIdentity() == null || eventPacket.getIdentity().getEventId() == null ||
                    eventPacket.getIdentity().getEventId().isEmpty() || eventPacket.getIdentity().getCategory() == null ||
                    eventPacket.getIdentity().getCategory().isEmpty())
                return false;

            // When a pp app id is given, it must equal the event app id ignoring case, so a null
            // event app id is rejected here. With no pp app id, the event app id is not required.
            if(eventPacket.getIdentity().getPpAppId() != null && !eventPacket.getIdentity().getPpAppId().isEmpty())
            {
                if (! eventPacket.getIdentity().getPpAppId().equalsIgnoreCase(eventPacket.getIdentity().getEventAppId()))
                {
                    Logger.error(TAG, "packet eventappid=" + eventPacket.getIdentity().getEventAppId() + "not matching with ppAppid="+eventPacket.getIdentity().getPpAppId());
                    return false;
                }
            }

            // Lowercasing also mutates the caller's packet identity.
            normalizeIdentity(eventPacket.getIdentity());

            ContentValues eventRecord = newContentValues();

            // Only the event app id is written to the appid column, which is why getAllEvents
            // copies it back into both ids.
            eventRecord.put("appid", eventPacket.getIdentity().getEventAppId());
            eventRecord.put("eventid",eventPacket.getIdentity().getEventId());
            eventRecord.put("category",eventPacket.getIdentity().getCategory());
            eventRecord.put("eventdata",eventPacket.getData());
            // The packet name is kept in the version column.
            eventRecord.put("version",eventPacket.getName());

            long rowId = dbHandle.insert("tb_cspeventcache", eventRecord);
            // Any non-positive id, such as -1, is treated as a failed insert.
            if(rowId <= 0)
            {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG, "Exception in storeEvent : " + e.getMessage());
            return false;

        } finally {
            dbHandle.isValid();
        }
        return true;
    }

    /**
     * Upserts a registration: it updates the row matching the four lowercased identity fields and
     * inserts only when no row was updated, so repeated registrations of one identity keep a
     * single row.
     */
    public boolean storeContext(EventContext eventContext)
    {
        Logger.info(TAG,"storing the context");
        DbHandle dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_cspeventcontext"));
        try {
            if (!dbHandle.open(context, true)) {
                Logger.error(TAG, "Failed to open database while storing event");
                return false;
            }

            EventIdentity identity = eventContext.getIdentity();
            // The registration must be non-null; a null one throws on getReceiver, and the catch
            // reports it as false.
            RegistrationComponent registration = eventContext.getContext();

            if(! isValidIdentity(identity))
                return false;

            normalizeIdentity(identity);

            ContentValues eventRecord = newContentValues();

            eventRecord.put("registrationdata",registration.getReceiver());
            eventRecord.put("passthrudata",registration.getData());

            // Here rowId holds the number of updated rows, not a row id; 0 means no existing
            // registration.
            long rowId = dbHandle.update("tb_cspeventcontext", eventRecord,"appid=? AND eventid=? AND category=? AND eventappid=?",new String[]{identity.getPpAppId(),identity.getEventId(),identity.getCategory(),identity.getEventAppId()});
            if (rowId <= 0)
            {
                // The key columns are added only for the insert, since the update already selects
                // on them in its where clause.
                eventRecord.put("appid", identity.getPpAppId());
                eventRecord.put("eventid", identity.getEventId());
                eventRecord.put("category", identity.getCategory());
                eventRecord.put("eventappid", identity.getEventAppId());
                rowId = dbHandle.insert("tb_cspeventcontext", eventRecord);
            }

            if(rowId <= 0)
            {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG, "Exception in storeEvent : " + e.getMessage());
            return false;

        } finally {
            dbHandle.isValid();
        }
        return true;
    }

    /**
     * An empty list deletes nothing and returns true, as do ids that match no row.
     */
    public boolean deleteEvents(ArrayList<String> eventRowIds)
    {
        DbHandle dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_cspeventcache"));
        try {
            if (!dbHandle.open(context, true)) {
                return false;
            }

            // Null is rejected only after the open succeeds. Ids are deleted one statement at a
            // time. An exception stops the loop and returns false, and rows already deleted stay
            // deleted. A null entry becomes the text "null".
            if(eventRowIds == null)
                return false;

            // quotes are doubled so a row id cannot leave the SQL string literal
            for(String rowId:eventRowIds)
                dbHandle.execute(String.format("delete from tb_cspeventcache where rowid='%s'", String.valueOf(rowId).replace("'", "''")),null);
        } catch (Exception e) {
            Logger.error(TAG, "Exception in delete : " + e.getMessage());
            return false;

        } finally {
            dbHandle.isValid();
        }
        return true;
    }

    /**
     * Every insert and update builds its values through this public method, so a subclass can
     * supply them.
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }

    /**
     * Final, so the lowercasing that every comparison and write relies on cannot be overridden;
     * null fields stay null.
     */
    public final void normalizeIdentity(EventIdentity identity){
        if(identity == null)
            return;

        if(identity.getPpAppId() != null)
            identity.setPpAppId(identity.getPpAppId().toLowerCase());
        if(identity.getEventId() != null)
            identity.setEventId(identity.getEventId().toLowerCase());
        if(identity.getCategory() != null)
            identity.setCategory(identity.getCategory().toLowerCase());
        if(identity.getEventAppId() != null)
            identity.setEventAppId(identity.getEventAppId().toLowerCase());
    }

    /**
     * Returns cached events keyed by their rowid text, which are the ids deleteEvents accepts.
     * Returns null on an open failure or an exception, and an empty map when nothing is cached.
     */
    public HashMap<String, EventPacket> getAllEvents(){
        Logger.info(TAG,"getting all contexts");
        String query = "select rowid,appid,eventid,category,eventdata,version from tb_cspeventcache";
        DbHandle dbHandle = getDatabaseHelper(DbTableRegistry.getPrimaryType("tb_cspeventcache"));
        Cursor cursor = null;
        try {
            if (dbHandle.open(context, true)) {
                cursor = dbHandle.rawQuery(query, null);
                HashMap<String, EventPacket> eventPackets = new HashMap<>();
                if (cursor.moveToFirst()) {
                    do {
                        String rowid = cursor.getString(0);
                        EventPacket eventPacket = new EventPacket();
                        EventIdentity identity = new EventIdentity();

                        identity.setEventAppId(cursor.getString(1));
                        // storeEvent only keeps events whose pp app id is empty or equal to the
                        // event app id, so both ids are restored from the single appid column.
                        identity.setPpAppId(identity.getEventAppId());
                        identity.setEventId(cursor.getString(2));
                        identity.setCategory(cursor.getString(3));

                        eventPacket.setIdentity(identity);
                        eventPacket.setData(cursor.getString(4));
                        // The name comes back from the version column, where storeEvent put it.
                        eventPacket.setName(cursor.getString(5));

                        eventPackets.put(rowid, eventPacket);
                    }while (cursor.moveToNext());
                }
                return eventPackets;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in getAppRegistration : " + e.getMessage());

        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            dbHandle.isValid();
        }
        return null;
    }
}
