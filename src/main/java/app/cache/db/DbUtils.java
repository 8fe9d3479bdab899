/*
 * Recovers SQLite databases by moving a damaged file aside and copying its rows into a freshly
 * opened database of the same name. recoverAndMerge runs recoverDatabase, which renames the file
 * to the registry's corrupt path, reopens the handle and calls mergeTables; for the core database
 * it then copies three tables from the PP database and inserts the device id from preferences.
 * Rows are read through getTableNames, getColumnNames and getRecords, which log errors and return
 * empty or null results instead of throwing. The systemTables map is read by mergeTables to keep
 * those tables from being copied.
 */
package app.cache.db;

import app.core.TelemetryFacade;
import app.data.FileUtils;
import app.data.PrefsUtils;
import app.logging.Analytics;
import app.logging.Logger;
import csp.enrollment.EnrollmentState;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

public class DbUtils {
    /**
     * Used as a set: only the keys matter, and mergeTables skips any table whose name is a key
     * here.
     */
    public static final HashMap<String,String> systemTables = new HashMap<String,String>();

    static {
        systemTables.put("tb_keystore","");
        systemTables.put("tb_cdcnetworkmap","");
        systemTables.put("tb_cdcdiscoverycache","");
        systemTables.put("tb_cdcdevices","");
        systemTables.put("tb_messages","");
        systemTables.put("android_metadata","");
    }
    /**
     * Opens csp.db through the factory only to close it again, then deletes the file at the
     * context's database path for that name and returns that absolute path. The returned path does
     * not depend on whether the delete succeeded.
     */
    public static String deleteCspDatabase(Context context){
        SQLiteDatabase dbCore = DbFactory.getInstance().openDatabase(context, "csp.db");
        String alertDBSourcePathname = null;

        if ( dbCore != null )
            dbCore.close();

        File alertDb_file= context.getDatabasePath("csp.db");
        alertDBSourcePathname = alertDb_file.getAbsolutePath();
        alertDb_file.delete();

        return alertDBSourcePathname;
    }

    /**
     * Lists every table in sqlite_master in cursor order, holding a lock on the db object while
     * the cursor is read. On any exception it logs and returns the names read so far, so callers
     * may get an empty list but never null.
     */
    public static ArrayList<String> getTableNames(SQLiteDatabase db){
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = null;
        String table_name = null;

        try {
            synchronized (db) {
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        table_name = cursor.getString(0);
                        names.add(table_name);
                        cursor.moveToNext();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("DBUtils", "Exception while getting table names from DB : " + e.getMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return names;
    }

    /**
     * Moves the handle's database file to the registry's corrupt path and salvages rows from it
     * into the database reopened at the original path. An older file left at the corrupt path is
     * deleted first so the rename has a free target; the second check only logs when that delete
     * did not work.
     */
    public static void recoverDatabase(Context context,DbHandle dbHandle,TelemetryFacade telemetryFacade){
        String corruptDbPath=context.getDatabasePath(DbTableRegistry.getCorruptDbPath(dbHandle.getName())).getAbsolutePath();
        Logger.debug("DBUtils","CorruptDbPath : "+corruptDbPath);
        SQLiteDatabase corruptDbHandle=null;
        try {
            String dbPathname=context.getDatabasePath(dbHandle.getName()).getAbsolutePath();
            if (FileUtils.isFileExist(context,new File(corruptDbPath))){
                boolean isFileDeleted=FileUtils.deleteFile(corruptDbPath);
                Logger.debug("DBUtils", corruptDbPath + " file delete status: "+isFileDeleted);
                telemetryFacade.trackLog(corruptDbPath + " file delete status: "+isFileDeleted,null);

            }
            if (FileUtils.isFileExist(context,new File(corruptDbPath))){
                Logger.debug("DBUtils","Older Corrupt DB delete not successful");
                telemetryFacade.trackLog("Older Corrupt DB delete not successful",null);
            }
            // prepare is called before the rename and open after it, so the handle opens at the
            // original path once the old file has moved away.
            dbHandle.prepare(context);
            FileUtils.renameFile(dbPathname,corruptDbPath);
            Logger.debug("DBUtils","Corrupt Db file path : "+corruptDbPath);
            if (FileUtils.isFileExist(context,new File(corruptDbPath))){
                Logger.debug("DBUtils","Corrupt DB Path : "+corruptDbPath);
            }
            dbHandle.open(context,false);
            // The corrupt copy is opened by its full path and closed in finally; mergeTables reads
            // from it as the source and writes into the reopened database as the target.
            corruptDbHandle=DbFactory.getInstance().openDatabase(context,corruptDbPath);
            mergeTables(corruptDbHandle,dbHandle.getDatabase());

        }catch(Exception e){
            // Any exception ends recovery early but is only logged and tracked, so the completion
            // message below is still logged and tracked.
            Logger.error("DBUtils","Exception occurred while recovering database: "+ dbHandle.getName());
            telemetryFacade.trackErrorId("Exception occurred while recovering database: "+ dbHandle.getName(),null);
        }finally {
            if(corruptDbHandle!=null)
                corruptDbHandle.close();
        }

        Logger.info("DBUtils","Recovery of all tables from db "+dbHandle.getName()+" is completed.");
        telemetryFacade.trackLog("Recovery of all tables from db "+dbHandle.getName()+" is completed.",null);
    }

    /**
     * Merges the file at dbPath into each database type the registry lists, one after another; the
     * boolean from each mergeDatabase call is discarded.
     */
    public static void mergeAllDatabases(Context context, String dbPath,TelemetryFacade telemetryFacade){
        for(DatabaseFile databaseFile:DbTableRegistry.getAllTypes()){
            Logger.debug("DBUtils","Merging "+databaseFile.getFileName());
            telemetryFacade.trackLog("Merging "+databaseFile.getFileName(),null);
            mergeDatabase(context,dbPath,databaseFile);
        }
    }

    // Restore device id from shared preferences into tb_deviceinfo.
    public static boolean restoreDeviceId(Context context,SQLiteDatabase dbCore){
        // Nothing is inserted when no device id is stored or it is empty, yet the method still
        // returns true.
        String keyKMDeviceId = PrefsUtils.getDeviceId(context);
        if (keyKMDeviceId != null && !keyKMDeviceId.isEmpty()) {
            String[] arrStrDeviceInfoTable = new String[]{
                    "deviceid",
                    "tempid",
                    "ttl",
                    "lastEnrollmentTime",
                    "enrollstatus" };

            // Values pair by index with the column names above: the stored id, then "0" for
            // tempid, ttl and lastEnrollmentTime, and the enrolled state's value for enrollstatus.
            String[] arrStrValuesDeviceInfo = new String[]{
                    keyKMDeviceId,
                    "0",
                    "0",
                    "0",
                    EnrollmentState.ENROLLED.getValue() };

            ContentValues values = new ContentValues();
            for (int i = 0; i < arrStrDeviceInfoTable.length; i++) {
                values.put(arrStrDeviceInfoTable[i], arrStrValuesDeviceInfo[i]);
            }

            Logger.info("DBUtils", "restoring deviceId from shared preferences");
            // The row id from insert, which SQLiteDatabase gives as -1 on failure, is discarded.
            dbCore.insert("tb_deviceinfo", null, values);
        }
        return true;
    }

    /**
     * Copies rows from the file at dbPath into the database of the given type, then for CORE and
     * PP sets tb_policy's lastRetrievalTime and tb_servicediscovery's ttl to "0" in every row.
     * Returns true once the target opens and these steps finish without an exception, whatever the
     * update counts; false when open fails or any step throws.
     */
    public static boolean mergeDatabase(Context context, String dbPath,DatabaseFile databaseFile) {
        DbFactory dbFactory = DbFactory.getInstance();
        // The source is opened before the try and closed in finally, whether or not the target
        // opens.
        SQLiteDatabase corruptDbHandle = dbFactory.openDatabase(context,dbPath);
        long nLastRestoredRows = 0;
        DbHandle handle=dbFactory.getHandle(databaseFile);

        try {
            if(handle.open(context,true)) {
                mergeTables(corruptDbHandle,handle.getDatabase() );
                switch (databaseFile){
                    case CORE:
                        ContentValues cv = new ContentValues();
                        cv.put("lastRetrievalTime", "0");
                        // Null where clause and args make the update touch every row; a count of
                        // zero or less, as with an empty tb_policy, is only logged.
                        long policyRowsUpdated = handle.update("tb_policy", cv, null, null);
                        if (policyRowsUpdated <= 0) {
                            Logger.error("DBUtils", "unable to reset tb_policy last retrieval time to zero during mergeTables");
                        }

                        ContentValues cv2 = new ContentValues();
                        cv2.put("ttl", "0");
                        nLastRestoredRows = handle.update("tb_servicediscovery", cv2, null, null);
                        break;

                    case PP:
                        // For PP, rows whose eventappid is null or empty take their appid value
                        // before the policy and discovery resets run.
                        String sqlQuery = "update tb_cspeventcontext set eventappid=appid where eventappid is null or eventappid=''";
                        handle.execute(sqlQuery, null);

                        ContentValues cvforPolicyTable = new ContentValues();
                        cvforPolicyTable.put("lastRetrievalTime", "0");
                        policyRowsUpdated = handle.update("tb_policy", cvforPolicyTable, null, null);
                        if (policyRowsUpdated <= 0) {
                            Logger.error("DBUtils", "unable to reset tb_policy last retrieval time to zero during mergeTables");
                        }

                        ContentValues cvForServiceDiscovery = new ContentValues();
                        cvForServiceDiscovery.put("ttl", "0");
                        nLastRestoredRows = handle.update("tb_servicediscovery", cvForServiceDiscovery, null, null);
                        break;

                    default:
                        return true;
                }

                // Both branches return true, so the tb_servicediscovery update count does not
                // change the result.
                if(nLastRestoredRows > 0){
                    return true;
                }else{
                    return true;
                }
            }

        }catch (Exception e) {
            String strErrorMsg = "mergeDB() - Exception at mergeDB : " + e.getMessage();
            Analytics.getInstance(context).logError("DBUtils", strErrorMsg);
            return false;
        } finally {

            if(corruptDbHandle != null){
                corruptDbHandle.close();
            }
            if(handle!=null) {
                handle.isValid();
            }
        }

        // Reached only when open on the target returns false.
        return false;
    }



    /**
     * Copies all rows of three tables from pp into dbCore using pp's column list. A null column
     * list stops the loop, so any later tables are skipped. A null record set, which getRecords
     * also gives for an empty table, skips only that table and the loop moves on.
     */
    public static boolean restoreCoreTables(SQLiteDatabase pp, SQLiteDatabase dbCore){
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("tb_servicediscovery");
        tableNames.add("tb_policy");
        tableNames.add("tb_custompolicy");

        Logger.info("DBUtils","restoring core tables");

        for(String table:tableNames){
            String strQuery;
            // Unlike mergeTables, the column list here is taken from pp alone and is not matched
            // against the columns of dbCore's table.
            String[] strColumnNames=getColumnNames(pp,table);
            if(strColumnNames == null){
                break;
            }

            //Build the string query
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            ArrayList colNames = new ArrayList();
            for(String connName:strColumnNames) {
                sb.append(connName + ",");
                colNames.add(connName);
            }
            // Drops the trailing comma; for example columns a and b give "SELECT a,b FROM
            // tb_policy".
            sb.deleteCharAt(sb.length()-1);
            sb.append(" FROM " + table);

            strQuery = sb.toString();
            //Get the records into records
            String[][] records = getRecords(strQuery, null,pp);
            if(records == null) {

                continue;
            }

            //Write records to database
            for (int i = 0; i < records.length; i++) {
                String[] values1 = records[i];
                // Each row is mapped by position onto colNames, so its width must equal the name
                // count; rows that differ are skipped.
                if (values1.length != colNames.size()) {
                    continue;
                }
                ContentValues cValues = new ContentValues();
                for (int j = 0; j < values1.length; j++) {
                    cValues.put((String)colNames.get(j),values1[j]);
                }
                Logger.info("DBUtils","restoring table: "+table);
                // Values are inserted as strings, and getRecords has already turned SQL NULLs into
                // empty strings, so null fields from pp arrive in dbCore as empty strings.
                dbCore.insert(table, null, cValues);
            }
        }
        return true;
    }

    /**
     * Reads column names by running a full-table query and taking the cursor's header without
     * stepping through any rows. Returns null when the table does not exist or the query throws,
     * which callers treat as a signal to stop.
     */
    public static String[] getColumnNames(SQLiteDatabase db, String table_name) {
        String[] col_names = null;
        Cursor cursor = null;

        try {
            synchronized (db) {
                cursor = db.query(table_name, null, null, null, null, null, null);
                col_names = cursor.getColumnNames();
            }
        }
        catch (Exception e) {
            Logger.error("DBUtils", "Exception while getting column names from DB table  : " + table_name + " . Exception message: " + e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return col_names;
    }

    /**
     * Runs strQuery under a lock on db and copies every row into a String array whose width is the
     * cursor's column count, reading values through getString and storing SQL NULL as an empty
     * string. Returns null for a query with no rows or one that throws, so callers cannot tell an
     * empty table from an error; for example two rows of three columns give a 2 by 3 array.
     */
    public static String[][] getRecords(String strQuery, String[] selectionArgs,
                                         SQLiteDatabase db) {
        String[][] arrayRecords = null;
        Cursor cursor = null;

        try {
            synchronized (db) {
                cursor = db.rawQuery(strQuery, selectionArgs);
                int colCount = cursor.getColumnCount();

                if (cursor != null && cursor.moveToFirst()) {
                    ArrayList<String[]> listRecords = new ArrayList<String[]>();
                    do {
                        ArrayList<String> items = new ArrayList<String>();
                        int count = cursor.getColumnCount();
                        String col = null;
                        for (int i = 0; i < count; i++) {
                            col = cursor.getString(i);
                            if (col == null) {
                                col = "";
                            }
                            items.add(col);
                        }
                        String[] strColumns = items.toArray(new String[items.size()]);
                        listRecords.add(strColumns);
                    } while (cursor.moveToNext());

                    // The preallocated outer array already has the exact row count, so toArray
                    // fills it in place, replacing its inner arrays with the collected rows.
                    arrayRecords = listRecords.toArray((String[][])Array.newInstance(String.class, new int[] { listRecords.size(), colCount }));
                }
            }
        }
        catch (Exception e) {
            Logger.error("DBUtils", "Exception in getRecord :" + e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arrayRecords;
    }

    /**
     * Recovery runs first so dbHandle's database is reopened before the core-only steps write into
     * it; the name check ignores case.
     */
    public static void recoverAndMerge(Context context, DbHandle dbHandle,TelemetryFacade telemetryFacade) {
        recoverDatabase(context,dbHandle,telemetryFacade);
        if(dbHandle.getName().equalsIgnoreCase(DatabaseFile.CORE.getFileName()))
        {
            // Restore core tables from the PP database if it exists, then the deviceId from prefs.
            if(FileUtils.isFileExist(context,context.getDatabasePath(DatabaseFile.PP.getFileName()))){
                DbFactory dbFactory=DbFactory.getInstance();
                DbHandle handle= dbFactory.getHandle(DatabaseFile.PP);
                try {
                    // The PP handle opens read-only; isValid is called in finally whether or not
                    // restoring threw, and with no catch any exception still reaches the caller.
                    handle.open(context,false);
                    restoreCoreTables(handle.getDatabase(),dbHandle.getDatabase());
                }
                finally {
                    handle.isValid();
                }
            }
            // Runs whether or not the PP file exists.
            restoreDeviceId(context,dbHandle.getDatabase());
        }
    }

    /**
     * Copies rows from every table the two databases share by exact, case-sensitive name, except
     * those in systemTables, using only the columns present in both; the first argument is the
     * source, the second the target. SQLiteDatabase.insert does not throw on a conflict, so a row
     * clashing with an existing key is not written and copying continues.
     */
    public static void mergeTables(SQLiteDatabase corruptDbHandle, SQLiteDatabase dbHandle) {
        ArrayList<String> arrCorruptDbTables = getTableNames(corruptDbHandle);
        ArrayList<String> arrDbTables = getTableNames(dbHandle);

        for(String strTable : arrCorruptDbTables) {
            // skip for system tables
            if(systemTables.containsKey(strTable))
                continue;

            for(String string : arrDbTables) {
                // The inner loop only finds the matching target table; every path through the body
                // after a match ends in break, so each source table is handled at most once.
                if(strTable.compareTo(string) != 0)
                    continue;
                String[] from = getColumnNames(corruptDbHandle, strTable);
                // A null column list or a null result ends work on this table only, because break
                // leaves the inner loop and the outer loop moves to the next table.
                if(from == null)
                    break;

                String[] to = getColumnNames(dbHandle, string);
                if(to == null)
                    break;

                ArrayList<String> columnNames=new ArrayList<String>();
                // Keeps source order; for example source columns id,name,ts and target columns
                // id,ts,extra give id,ts.
                for(String connSourceName:from){
                    for(String connTargetName:to){
                        if(connSourceName.compareTo(connTargetName)==0){
                            columnNames.add(connSourceName);
                            break;
                        }
                    }
                }

                //Build the string query
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ");
                ArrayList<String> colNames = new ArrayList<String>();
                ContentValues cv = new ContentValues();
                for(String connName:columnNames) {
                    sb.append(connName + ",");
                    colNames.add(connName);
                }
                // If no column is shared, deleting the last character removes the space after
                // SELECT, the query fails inside getRecords, which returns null, and the table is
                // skipped.
                sb.deleteCharAt(sb.length()-1);
                sb.append(" FROM " + strTable);

                Logger.debug("DBUtils", "mergeTables query is: " + sb.toString());
                //Get the records into records
                String[][] records = getRecords(sb.toString(), null,corruptDbHandle);
                if(records == null) {
                    break;
                }
                //Write records to database
                for (int i = 0; i < records.length; i++) {
                    String[] values1 = records[i];
                    if (values1.length != colNames.size()) {
                        continue;
                    }
                    ContentValues cValues = new ContentValues();
                    for (int j = 0; j < values1.length; j++) {
                        cValues.put(colNames.get(j),values1[j]);
                    }

                    // Inserts under the source table's name, which equals the target's name after
                    // the match above.
                    dbHandle.insert(strTable, null, cValues);
                }
                break;
            }
        }
    }
}
