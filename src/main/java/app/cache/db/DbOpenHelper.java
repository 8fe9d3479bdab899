/*
 * Opens and creates the database files behind DbFactory's connections and checks that each file
 * holds as many tables as its schema lists. getWritableDatabase opens an existing file directly
 * and uses the standard creation path only for a missing file; that path runs onCreate with the
 * given statements and records a setup time. checkTableIntegrity compares DbTableRegistry's table
 * count for this file name with the rows of the schema's table-list query, and passes a mismatch
 * to DbUtils.recoverAndMerge.
 */
package app.cache.db;

import app.core.TelemetryFacade;
import app.data.CspSetup;
import app.data.DeviceUtils2;
import app.data.FileUtils;
import app.logging.Logger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class DbOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = DbOpenHelper.class.getSimpleName();
    public Context context = null;
    public String databaseName = null;
    public String [] createStatements = null;

    public DbOpenHelper(Context context, String name, int newVersion, String[] createStatements) {
        super(context, name, null, newVersion);
        this.context = context;
        this.databaseName = name;
        this.createStatements = createStatements;
    }

    /**
     * Counts the rows returned by DatabaseSchema.tableListQuery, or returns 0 for a null database.
     */
    public int countTables(SQLiteDatabase database){
        int count = 0;
        Cursor cursor = null;
        if(database == null){
            return count;
        }
        try {
            count = 0;
            cursor = database.rawQuery(DatabaseSchema.tableListQuery, null);
            if (cursor != null && !cursor.isClosed()) {
                count = cursor.getCount();
            }
        }finally {
            if (cursor!= null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A null handle returns before any telemetry is created. For example, a schema listing 5
     * tables against a file reporting 4 logs the mismatch and starts recovery, while equal counts
     * do nothing.
     */
    public void checkTableIntegrity(DbHandle dbHandle){
        TelemetryFacade telemetry = null;
        if(dbHandle == null){
            return;
        }
        try {
            telemetry = new TelemetryFacade();
            telemetry.setAppInfo("YOUR_TELEMETRY_APP_ID", "telemetry",
                    "coreapi", "CspDBOpenHelper.performCSPDBTableIntegrityCheck");

            ArrayList<String> tablesFromSchemaFile = DbTableRegistry.getTablesForType(databaseName);
            int tableCountFromSchema = 0;
            int tableCountFromDb = 0;
            if(tablesFromSchemaFile != null){
                tableCountFromSchema = tablesFromSchemaFile.size();
            }

            tableCountFromDb = countTables(dbHandle.getDatabase());
            if(tableCountFromSchema != tableCountFromDb){
                String msg = "Table count mismatch in "+ dbHandle.getName() + " where query has " + tableCountFromSchema +
                        " tables and db has " + tableCountFromDb + " tables";
                Logger.error(TAG, msg);
                telemetry.trackLog(msg, null);
                DbUtils.recoverAndMerge(context, dbHandle, telemetry);
            }

        }finally {
            if (telemetry != null) {
                telemetry.flush();
            }
        }
    }

    /**
     * An existing file is opened read-write through SQLiteDatabase.openDatabase, so onCreate and
     * onUpgrade never run for it. Only a missing file goes through SQLiteOpenHelper, which creates
     * it and runs onCreate, and only then is the current time in seconds passed to
     * CspSetup.setVersion.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase () {
        File databaseFile = context.getDatabasePath(databaseName);
        SQLiteDatabase db = null;

        if (databaseFile != null && databaseFile.exists()) {
            db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                    null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } else {
            db = super.getWritableDatabase();
            if(db != null){
                //Db was created, record the setup time
                CspSetup.setVersion(String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
            }
        }
        return db;
    }

    /**
     * If any statement fails, FileUtils.deleteFile is called on the file path and the error is
     * only logged, so the caller still receives the database object.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            if (null != createStatements && createStatements.length > 0) {
                for (String statement : createStatements) {
                    db.execSQL(statement);
                }
            }
        } catch (Exception e) {
            File databaseFile = context.getDatabasePath(databaseName);
            FileUtils.deleteFile(databaseFile.getAbsolutePath());
            Logger.error(TAG, "Exception in onCreate :" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no schema migrations
    }
}
