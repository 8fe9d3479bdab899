/*
 * Stores app registrations in the tb_appregistration table, one row per app id, event id,
 * upper-cased channel name, intent filter and method name, plus a receiver class name and a token.
 * saveRegistration and updateToken write under one static fair lock, while the reads and
 * deleteRegistration open the handle without it. Each method opens a handle from DbFactory and
 * ends with db.isValid() in a finally block. Most methods report failure as false or null instead
 * of throwing.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RegistrationStore {

	public Context context = null;

	public RegistrationStore(Context context)
	{
		this.context = context;
	}

	/**
	 * Being fair, the lock hands over to waiting threads in arrival order, and being static, it
	 * makes writers in every RegistrationStore instance take turns.
	 */
	public static final ReentrantLock lock = new ReentrantLock(true);

	public DbHandle openDatabase(DatabaseFile dbType)
	{
		return DbFactory.getInstance().getHandle(dbType);
	}

	public ContentValues newValues()
	{
		return new ContentValues();
	}

	public boolean saveRegistration(CspRegistrationRequest req)
	{
		if(req == null)
			return false;
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		lock.lock();
		try {
			if (db.open(context, true)) {
				// check record already exists
				String appId = req.getAppId();
				String eventId = req.getEventId();
				String intentFilter = req.getIntentFilter();
				String methodName = req.getMethodName();
				// Upper-casing before both the duplicate check and the insert makes "sms" and
				// "SMS" the same channel; a null channel value throws here, and the catch turns
				// that into false.
				String channelName = req.getChannels().toUpperCase();
				String receiverClassName = req.getCallbackReceiverName();
				// A null receiver becomes "", so the column always gets a string.
				receiverClassName = (receiverClassName == null) ? "" : receiverClassName;

				// A row matching all five fields counts as already saved and returns true without
				// inserting; the token and receiver class are not compared.
				if (exists(db, appId, eventId, channelName, intentFilter, methodName)) {
					return true;
				} else {
					// insert new record
					Logger.info("CspRegistration", "Adding registration info - "
							+ "Appid is " + appId + "eventId " + eventId + "channel " + channelName + " callBack " + intentFilter + " methodName " + methodName + "token - <empty>");
					ContentValues cVal = newValues();
					cVal.put("appid", appId);
					cVal.put("eventid", eventId);
					cVal.put("channelname", channelName);
					cVal.put("intent_filter", intentFilter);
					cVal.put("methodname", methodName);
					// The token starts empty; updateToken fills it in later.
					cVal.put("token", "");
					cVal.put("receiver_class_name", receiverClassName);
					long result = db.insert("tb_appregistration", cVal);
					if (result < 0) {
						Logger.error("CspRegistration", "Error while inserting CspRegistrationStore ");
						return false;
					} else
						return true;
				}
			} else {
				Logger.info("CspRegistration", "Failed to open db while storing registration request");
				return false;
			}
		} catch (Exception ex) {
			Logger.error("Exception in CspRegistrationStore : ", ex.getMessage());
			// an exception reports the request as not stored
			return false;
		} finally {
			// The nested finally releases the lock even if isValid throws, so a failing handle
			// cannot leave later writers blocked.
			try {
				db.isValid();
			} finally {
				lock.unlock();
			}
		}
	}

	public final boolean exists(DbHandle db, String appId, String eventId, String channelName, String intentFilter, String methodName)
	{
		// Any row returned means a match, since the query filters on all five bound values.
		Cursor cursor = db.rawQuery("SELECT appid FROM tb_appregistration WHERE appid=? AND eventid=? AND channelname=? AND intent_filter=? AND methodname=? ", new String[] { appId, eventId, channelName, intentFilter, methodName });
		try {
			if (cursor.moveToFirst())
				return true;
			else
				return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	public boolean deleteRegistration(String appId, String channel) {
		// Runs without the write lock. The channel is compared as given, while saveRegistration
		// stores it upper-cased.
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		try {
			if (db.open(context, true)) {
				String filter = "appId=? AND channelname=?";
				long affectedRows = db.delete("tb_appregistration", filter, new String[] { appId, channel });
				Logger.info("CspRegistration", " affectedRows while delete - " + affectedRows);
				// Zero affected rows, a failed open or an exception all return false.
				if (affectedRows > 0)
					return true;
			}
		} catch (Exception ex) {
			Logger.error("CspRegistration", "Failed to delete record for appId: " + appId);
		}
        return false;
    }
	
	public boolean updateToken(String channel,String token,String appId)
	{
		//Verify that token is not null or empty before we can update the same in the table.
		if (DataUtils.isNotEmpty(channel) && DataUtils.isNotEmpty(token))
		{
			//verify that appId is not null or empty and at most 64 characters wide
			if (DataUtils.isNotEmpty(appId) && appId.length()<= 64)
			{
				// Reached only with a non-empty channel and token and an app id of 1 to 64
				// characters; a 65-character id is rejected earlier.
				DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
				lock.lock();
				try {
					if (db.open(context, true)) {
						Logger.info("CspRegistration", "Adding token to channel : " + channel);
						ContentValues cVal = newValues();
						cVal.put("token", token);
						String whereClause = "appid= ? AND channelname=?";
						// An update that matches no row returns 0, which is not below zero, so it
						// is reported as success.
						long result = db.update("tb_appregistration", cVal,
								whereClause, new String[] {appId,channel});
						if (result < 0) {
							Logger.error("CspRegistration", "Error while updating token in CspRegistrationStore ");
							return false;
						} else 
							return true;
					} else {
						Logger.info("CspRegistration", "Failed to open db while storing tokenUpdate request");
						return false;
					}
				} catch (Exception ex) {
					Logger.error("Exception in CspRegistrationStore : ", ex.getMessage());
					// an exception reports the token as not updated
					return false;
				} finally {
					try {
						db.isValid();
					} finally {
						lock.unlock();
					}
				}
			}
			else
			{
				Logger.debug("CspRegistration", "Invalid appId passed in updateToken.");
				return false;
			}
		}
		else 
		{
			Logger.debug("CspRegistration", "Invalid channelName or token string passed in updateToken.");
			return false;
		}
	}

	public String getToken(String appId, String channelName)
	{
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		String token = null;
		Cursor cursor = null;
		try {
			if (db.open(context, true)) {
				// With several rows for the app and channel, the first row's token is returned; no
				// matching row leaves token null, the same result as a failed open or an
				// exception.
				cursor = db.rawQuery("SELECT token from tb_appregistration WHERE appid=? AND channelname=?", new String[] { appId, channelName });
				if (cursor.moveToFirst())
					token = cursor.getString(0);
			} else
				return null;
		} catch (Exception ex) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.isValid();
		}
		return token;
	}

	/**
	 * Returns the named column of the first row: "" when no row matches, but null when the
	 * database cannot be opened or the query throws, so callers can tell "not found" apart from
	 * "failed".
	 */
	public final String queryColumn(String query, String columnName, String[] params)
	{
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		String retVal = "";
		Cursor cursor = null;
		try {
			if (db.open(context, true)) {
				cursor = db.rawQuery(query, params);
				if (cursor.moveToFirst())
					retVal = cursor.getString(cursor.getColumnIndex(columnName));
			} else
				return null;
		} catch (Exception ex) {
			Logger.error("CspRegistration", ex.getMessage());
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.isValid();
		}
		return retVal;
	}



	public ArrayList<String> getAppIds()
	{
		// An empty table gives an empty list, but a failed open or a throwing query gives null;
		// ChannelInfoUpdater.prepareUpdateQuery treats both as having no apps.
		ArrayList<String> appIds = new ArrayList<String>();
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		Cursor cursor = null;
		try {
			if (db.open(context, true)) {
				cursor = db.rawQuery("SELECT DISTINCT appid from tb_appregistration", new String[] {});
				// every distinct app id is taken
				if(cursor.moveToFirst()){
					do {
						appIds.add(cursor.getString(0));
					} while(cursor.moveToNext());
				}
			} else
				return null;
		} catch (Exception ex) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.isValid();
		}

		return appIds;
	}



	public List<String> getChannelNames(String appId)
	{
		// Stays null until a row is found, so an app with no channels yields null, the same value
		// as a failed open or an exception.
		ArrayList<String> channels = null;
		DbHandle db = openDatabase(DbTableRegistry.getPrimaryType("tb_appregistration"));
		Cursor cursor = null;
		String query = "SELECT DISTINCT channelname from tb_appregistration WHERE appid=?";
		try {
			if (db.open(context, true))
			{
				cursor = db.rawQuery(query, new String[] {appId});

				if(cursor.moveToFirst()){
					if(channels == null)
						channels = new ArrayList<String>();
					do {
						channels.add(cursor.getString(0));
					}while(cursor.moveToNext());
				}
			}
			else
				return null;
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			db.isValid();
		}

		return channels;

	}

	/**
	 * Both getters share one two-column query and let queryColumn pick the column they need by
	 * name; if several rows match the app and event, the first one wins.
	 */
	public String getIntentFilter(String appId, String eventId)
	{
		String query = "SELECT intent_filter, receiver_class_name from tb_appregistration WHERE appid=? AND eventid=?";
		return queryColumn(query, "intent_filter", new String[] { appId, eventId });
	}

	public String getReceiverClassName(String appId, String eventId)
	{
		String query = "SELECT intent_filter, receiver_class_name from tb_appregistration WHERE appid=? AND eventid=?";
		return queryColumn(query, "receiver_class_name", new String[] { appId, eventId });
	}



}
