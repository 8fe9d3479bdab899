package app.messaging.registry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.logging.Analytics;
import app.logging.Logger;

/**
 * Class to manage access to database and store/update messages received from the cloud.
 */
@SuppressWarnings("SameParameterValue")
public class CspMessageStore {

    /**
     * Context used to open the message table handle on every operation.
     */
    public Context context;


    /**
     * Public Constructor
     *
     * @param context App Context
     */
    public CspMessageStore(Context context) {
        this.context = context;
    }

    /**
     * Returns a Db Handle for the passed dbType. It doesn't open the handle
     *
     * @param dbType The DbType to be retrieved
     * @return The corresponding dbtype handle.
     */
    public DbHandle getTable(DatabaseFile dbType) {
        return DbFactory.getInstance().getHandle(dbType);
    }


    /**
     * Function to fetch list of all unacknowledged messages.
     *
     * @return list of message, or null if the database could not be opened
     */
    @Nullable
    public List<String> getUnackedMessages() {
        // Returns only rows still marked "false" for ackstatus. If the database cannot be opened
        // it returns null. If a later step throws, it returns the messages collected so far,
        // possibly none.
        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));
        Cursor cursor = null;
        ArrayList<String> messageList = new ArrayList<>();
        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while retrieving messages to ack");
                return null;
            }
            // Status columns hold the text "true" or "false", written with
            // String.valueOf(boolean), so the query compares against the literal string.
            cursor = tb_messages.rawQuery("SELECT message FROM tb_messages WHERE ackstatus=?", new String[]{"false"});
            if (cursor.moveToFirst()) {
                do {
                    String message = cursor.getString(0);
                    // Rows with a null message are skipped, so the list never contains null.
                    if (message != null)
                        messageList.add(message);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            // Runs on every path, including the early return when open fails.
            tb_messages.isValid();
        }
        return messageList;
    }


    /**
     * Function to flush old saved messages. Removes all the messages from the
     * database whose validity time is before the passed time and that have already been acknowledged.
     *
     * @param time the time to compare the validity time of the stored messages against
     * @return true if operation is successful, false otherwise
     */
    public boolean flushOldMessages(String time) {
        // Deletes only rows that are both past validity and already acknowledged. Unacknowledged
        // rows are kept however old they are.
        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));
        Cursor cursor = null;
        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while flushing old messages");
                return false;
            }
            // The time argument should be in the form computeValidityTime stores: epoch
            // milliseconds as a decimal string.
            cursor = tb_messages.rawQuery("SELECT cmdunqid FROM tb_messages WHERE validitytime<? AND ackstatus=?", new String[]{time, "true"});
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    if (id != null) {
                        // Rows are deleted one by one by cmdunqid while the cursor is still open.
                        tb_messages.delete("tb_messages",
                                "cmdunqid = ?",
                                new String[]{id});
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in get : " + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            tb_messages.isValid();
        }
        return true;
    }

    /**
     * Function to update the ack status of a message
     *
     * @param msg    message whose ackStatus is to be updated
     * @param status true or false
     * @return true if operation is successful
     */
    public boolean updateAckStatus(String msg, boolean status) {
        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));
        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while updating messages send status");
                return false;
            }
            // A message that is not valid JSON, or has no command_unique_id, throws here. The
            // catch below turns that into false.
            JSONObject jsonObject = parseMessage(msg);
            String CmdUnqKey = jsonObject.getString("command_unique_id");
            if (CmdUnqKey == null) {
                Logger.warn("CspMessageStore", "missing command unique id, cannot store message");
                return false;
            }
            ContentValues values = newContentValues();
            values.put("ackstatus", String.valueOf(status));
            // update returns the number of rows changed. Zero means no stored row has this id, so
            // the call reports failure.
            long ret = tb_messages.update("tb_messages", values, "cmdunqid = ?", new String[]{CmdUnqKey});
            if (ret <= 0)
                return false;
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in update send status : " + e.getMessage());
            return false;
        } finally {
            tb_messages.isValid();
        }
        return true;
    }


    /**
     * Function to fetch list of messages whose send status is still false.
     *
     * @return list of message, or null if the database could not be opened
     */
    @Nullable
    public List<String> getMessagesToSend() {
        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));
        Cursor cursor = null;
        ArrayList<String> messageList = new ArrayList<>();
        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while retrieving messages to send");
                return null;
            }
            // Same as getUnackedMessages, but filters on sendstatus.
            cursor = tb_messages.rawQuery("SELECT message FROM tb_messages WHERE sendstatus=?", new String[]{"false"});
            if (cursor.moveToFirst()) {
                do {
                    String message = cursor.getString(0);
                    if (message != null)
                        messageList.add(message);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            tb_messages.isValid();
        }
        return messageList;
    }

    /**
     * Function to parse a message string into a JSONObject
     *
     * @param msg The message string
     * @return JSONObject after parsing the String
     * @throws JSONException if message is not a valid json string
     */
    public JSONObject parseMessage(String msg) throws JSONException {
        return new JSONObject(msg);
    }

    /**
     * Update the message sendStatus
     *
     * @param msg    The message
     * @param status The status to update
     * @return True if the message was updated successfully, false otherwise
     */
    public boolean updateSendStatus(String msg, boolean status) {
        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));
        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while updating messages send status");
                return false;
            }
            JSONObject jsonObject = parseMessage(msg);
            String CmdUnqKey = jsonObject.getString("command_unique_id");
            if (CmdUnqKey == null) {
                Logger.warn("CspMessageStore", "missing command unique id, cannot store message");
                return false;
            }
            ContentValues values = newContentValues();
            values.put("sendstatus", String.valueOf(status));
            long ret = tb_messages.update("tb_messages", values, "cmdunqid = ?", new String[]{CmdUnqKey});
            if (ret <= 0)
                return false;
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in update send status : " + e.getMessage());
            return false;
        } finally {
            tb_messages.isValid();
        }
        return true;
    }

    @VisibleForTesting
    public ContentValues newContentValues() {
        return new ContentValues();
    }

    /**
     * Adds a row in the tb_messages table depending on the passed message.
     * It generates the ContentValues corresponding to the passed message
     * and inserts them through the database handle.
     *
     * @param msg the message in String format
     * @return boolean true if no exception was thrown and a row was inserted, false otherwise
     */
    public boolean storeMessage(String msg) {
        // Checked before opening the database so a null message never reaches the JSON parser.
        if (msg == null) {
            Logger.warn("CspMessageStore", "no message to store");
            return false;
        }

        DbHandle tb_messages = getTable(DbTableRegistry.getPrimaryType("tb_messages"));

        try {
            if (!tb_messages.open(context, true)) {
                Logger.error("CspMessageStore", "Failed to open database while storing messages");
                return false;
            }
            JSONObject jsonObject = parseMessage(msg);
            // Retrieve the value of command unique key
            String cmdUnqKey;
            try {
                cmdUnqKey = jsonObject.getString("command_unique_id");
            } catch (JSONException e) {
                Logger.error("CspMessageStore", "command_unique_id key missing - " + e.getMessage());
                return false;
            }

            // Unlike the update methods, an empty id is rejected here as well.
            if (cmdUnqKey == null || cmdUnqKey.isEmpty()) {
                Logger.error("CspMessageStore", "command unique id value missing, cannot store message");
                return false;
            }

            // Retrieve the value of command validity
            String commandValidity = null;
            // A missing validity is not fatal. computeValidityTime falls back to one day from now.
            try {
                commandValidity = jsonObject.getString("command_validity");
            } catch (JSONException e) {
                Logger.warn("CspMessageStore", "command valadity missing - " + e.getMessage());
            }
            commandValidity = computeValidityTime(commandValidity);

            // Add the values to the ContentValues object
            ContentValues values = newContentValues();
            values.put("cmdunqid", cmdUnqKey);
            values.put("message", msg);
            values.put("validitytime", commandValidity);
            // New rows start unacknowledged and unsent, so they appear in both getUnackedMessages
            // and getMessagesToSend.
            values.put("ackstatus", "false");
            values.put("sendstatus", "false");

            // Stays -1 when the insert hits a constraint violation, so the method returns false.
            long rollId = -1;
            try {
                rollId = tb_messages.insertRow("tb_messages", values);
            } catch (SQLiteConstraintException e) {
                // A constraint violation is logged and reported to analytics as a duplicate
                // message, tagged with the command id and, when present, the app id.
                Logger.error("CspMessageStore", "SQLiteConstraintException during insertRecord :" + e.getMessage());
                HashMap<String, String> params = new HashMap<>();
                String appId = MsgUtils.extractAppId(msg);
                if (appId != null && !appId.isEmpty())
                    params.put("additionalinfo", "applicationId=" + appId);
                params.put("logrefid", cmdUnqKey);
                Analytics.getInstance(context).logEvent("CspMessageStore", "#Error:Recieved duplicate message",
                        "Message Tracking", params);
            }
            return (rollId > 0);
        } catch (Exception e) {
            Logger.error("CspMessageStore", "Exception in CspMessageStore : " + e.getMessage());
            return false;
        } finally {
            tb_messages.isValid();
        }
    }

    /**
     * This method computes the validity time given command validity time in Cloud.
     * Format of command validity : <number of days><'.'><validity time>
     * Number of days must not be negative.
     * Time format is : HH:mm:ss
     * Default is one day -if parsing of command validity fails
     *
     * @param commandValidity validity period of the command
     * @return validity time
     */
    public final String computeValidityTime(String commandValidity) {
        //Compute when does the command validity expire
        String expireTime = null;
        if (commandValidity != null && !commandValidity.isEmpty()) {
            // Input needs exactly one '.'. "1.2.3" or "5" falls through to the one-day default.
            String[] tempList = commandValidity.split("\\.");
            if (tempList != null && tempList.length == 2) {
                // A non-numeric day count throws NumberFormatException. It is not caught here;
                // storeMessage's outer catch turns it into false.
                int numDays = Integer.valueOf(tempList[0]);
                // A negative day count also falls back to the one-day default.
                if (numDays >= 0) {
                    long validityRelativeTime = TimeUnit.MILLISECONDS.convert(numDays, TimeUnit.DAYS);
                    long timeSinceMidNight = -1;
                    DateFormat dateFormat = createDateFormat();
                    // Parsing in GMT makes the result the offset from epoch midnight, which is a
                    // plain duration. With the local zone, the value would shift by the zone
                    // offset and could go negative.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        // SimpleDateFormat is lenient by default. For example, "25:00:00" parses
                        // to 90,000,000 ms instead of failing.
                        timeSinceMidNight = dateFormat.parse(tempList[1]).getTime();
                    } catch (ParseException e) {
                        Logger.error("CspMessageStore", "command validity format parse exception " + e.getMessage());
                    }

                    // -1 marks a failed parse, so the default is used.
                    if (timeSinceMidNight >= 0) {
                        expireTime = String.valueOf(System.currentTimeMillis()
                                + validityRelativeTime
                                + timeSinceMidNight);
                    }
                }
            }
        }

        if (expireTime == null) {
            // Default expiry is now + 86,400,000 ms.
            expireTime = String.valueOf(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS));
            Log.d("CspMessageStore", "unable to parse command validity, defaulting to one day");
        }

        return expireTime;
    }

    @VisibleForTesting
    public DateFormat createDateFormat() {
        return new SimpleDateFormat("HH:mm:ss");
    }
}
