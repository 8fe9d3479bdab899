/*
 * Stores and reads a single environment value in the tb_environment table. readEnvironment returns
 * the first row's env column, or an empty string when the database cannot be opened, the table has
 * no row, or the query throws. setEnvironment writes a value only when none exists yet, and the
 * other getters derive their results from readEnvironment.
 */
package app.environment;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.logging.Logger;

public class DeviceInfoProvider  {
	public static final String tag = "a";
    public Context context;
    public DeviceInfoProvider(Context context) {
        this.context = context;
    }
	public DbHandle execute(DatabaseFile type) {
		return DbFactory.getInstance().getHandle(type);
	}
	/**
	 * Returns the text before the first dot. For example "prod.eu" gives "prod"; an empty value
	 * and the bare "." give "", and ".eu" also gives "" because split yields a leading empty
	 * element.
	 */
	public String getEnvironmentName()
	{
		String name = "";
		String appName = readEnvironment();
		if (appName.isEmpty() == false && appName.compareTo(".") != 0)
		{
			// the name is the part before the first dot
			String[] array = appName.split("\\.");
			if (array.length > 0)
				name = array[0];
		}
		return name;
	}
	/**
	 * A null or empty argument is stored as ".". When a value already exists, the call returns
	 * true if it equals the argument ignoring case and false otherwise, without writing, so the
	 * value can be set only once. For example, stored "Prod" with argument "prod" returns true.
	 */
	public boolean setEnvironment(String env) {
		if (env == null || env.isEmpty())
			env = ".";
		Logger.debug(tag, "Setting Environment to: " + env);
		String envName = readEnvironment();
		if (envName.isEmpty() == false) {
			if (envName.compareToIgnoreCase(env) == 0) {
				Logger.debug(tag, "Environment was previously set to : " + env);
				return true;//ok
			}
			Logger.debug(tag, "Upgrade not possible for " + env + ", already environment was set to : " + envName);
			return false;
		}
		boolean bSuccess = false;
		DbHandle myDb = null;
		String tableName = "tb_environment";
		DatabaseFile type = DbTableRegistry.getPrimaryType(tableName);
		myDb = execute(type);
		try {
			do {
				if (!myDb.open(context, true))
					break;

				ContentValues dbValues = newContentValues();
				dbValues.put("env", env);

				long id = myDb.insert(tableName, dbValues);
				// The insert yields a row id; a value of zero or below is treated as a failed
				// insert.
				if (id <= 0) {
					Logger.debug(tag, "Failed to set env : " + env);
					break;
				}
				Logger.debug(tag, "Setting Environment was succesfully, Set Env : " + env);
				bSuccess = true;
			}while(false);
		} catch (Exception e) {
			Logger.error(tag, "Exception in setEnvironment : " + e.getMessage());
			Logger.debug(tag, "Failed to set env : " + env);
		} finally {
			myDb.isValid();
		}

		return bSuccess;
	}
	public ContentValues newContentValues()
	{
		return new ContentValues();
	}
	
	
	
	/**
	 * The "." returned when nothing is stored matches what setEnvironment writes for an empty
	 * argument.
	 */
	public String getEnvironmentOrDefault()
	{
		String env = readEnvironment();
		if (env.isEmpty())
			env = ".";
		return env;
	}
	public final String readEnvironment()
	{
		DbHandle myDb = null;
		String env = "";
		Cursor cursor = null;
		String tableName = "tb_environment";
		DatabaseFile type = DbTableRegistry.getPrimaryType(tableName);
		myDb = execute(type);
		try
		{
			do
			{
				if (!myDb.open(context, true))
					break;
				String query = "SELECT env from " + tableName;
				cursor = myDb.rawQuery(query, null);
				// Only the first row is read; with the write-once rule above there should be at
				// most one row.
				if (cursor.moveToFirst()) 
				{
					env = cursor.getString(0);
				} 
			} while (false);
		} 
		catch (Exception e)
		{
			Logger.error(tag,"Exception in getDbValue : " + e.getMessage());
		}
		finally 
		{
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
			myDb.isValid();
		}	

		return env;
	}
}
