/*
 * Keeps one shared DbFactory that owns a reference-counted connection for each DatabaseFile, each
 * paired with the create statements used when its file is first built. A caller gets a DbHandle
 * from getHandle and calls open to take a reference; the first reference opens the file and can
 * run SQLite's integrity check. The caller then reads and writes through the handle and calls
 * isValid to drop its reference, and the file closes when the count reaches zero. Integrity
 * failures are reported through TelemetryFacade and passed to DbUtils.recoverAndMerge.
 */
package app.cache.db;

import app.core.TelemetryFacade;
import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DbFactory {

    public final String TAG = DbFactory.class.getSimpleName();
    public static volatile DbFactory instance = null;
    public HashMap<DatabaseFile, DbHandle> handles = null;

    public DbFactory()
    {
        handles = new HashMap<>();
        // create a connection for each database file
        handles.put(DatabaseFile.CORE, new DatabaseConnection(DatabaseFile.CORE.getFileName(), DatabaseSchema.coreStatements));
        handles.put(DatabaseFile.PP, new DatabaseConnection(DatabaseFile.PP.getFileName(), DatabaseSchema.appStatements));
        handles.put(DatabaseFile.REPORT, new DatabaseConnection(DatabaseFile.REPORT.getFileName(), DatabaseSchema.eventStatements));
        handles.put(DatabaseFile.IAC, new DatabaseConnection(DatabaseFile.IAC.getFileName(), DatabaseSchema.packageStatements));
    }

    /**
     * The volatile field lets the first, unlocked check see a fully built instance, and the second
     * check inside the lock stops two threads from each creating one.
     */
    public static DbFactory getInstance()
    {
        if (instance == null)
        {// double-check locking to remove synchronization penalty
            synchronized (DbFactory.class)
            {
                if (instance == null)
                    instance = new DbFactory();
            }
        }
        return instance;
    }

    /**
     * Returns the shared connection or null for a type with no entry; the connection is not opened
     * here, so open must be called before any query or write.
     */
    public DbHandle getHandle(DatabaseFile type){
        return handles.get(type);
    }

    /**
     * Uses a helper with no create statements, so onCreate adds no tables to a file created here;
     * any failure is logged and yields null instead of an exception.
     */
    public SQLiteDatabase openDatabase(Context context, String dbFileName){
        SQLiteDatabase db = null;
        try
        {
            db = new DbOpenHelper(context,dbFileName,1,null).getReadableDatabase();

        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception occurred in getDbHandle. Returning null.");
        }
        return  db;
    }


    /**
     * refCount counts open calls not yet matched by releaseConnection. releaseConnection closes
     * the database at zero but leaves the field set, while prepare both closes it and clears it.
     */
    public class DatabaseConnection implements DbHandle{

        public SQLiteDatabase database = null;
        public String name = null;
        public String [] createStatements = null;
        // number of open references; the database is closed when it drops to zero
        public AtomicInteger refCount = new AtomicInteger();

        public DatabaseConnection(String name, String [] createStatements){
            super();
            this.name = name;
            this.database = null;
            this.createStatements = createStatements;
        }

        /**
         * This method and the other query and write methods use the database field directly, so
         * they need a prior successful open. insert reports failure as -1, while insertRow throws
         * instead.
         */
        @Override
        public long insert(String table, ContentValues values) {
            return this.database.insert(table, null, values);
        }

        @Override
        public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            return this.database.update(table, values, whereClause, whereArgs);
        }

        @Override
        public long delete(String table, String whereClause, String[] whereArgs) {
            return this.database.delete(table, whereClause, whereArgs);
        }

        /**
         * Returns the value of every column of the first row only, in column order. A query with
         * no rows gives an empty list, and the cursor is closed even if reading throws.
         */
        @Override
        public ArrayList<String> queryColumn(String stmt, String[] args) {
            Cursor c= null;
            ArrayList<String> columns = new ArrayList<>();

            try {
                c = rawQuery(stmt, args);
                if (c != null && c.moveToFirst())
                {
                    for (int i = 0; i < c.getColumnCount(); i++)
                    {
                        columns.add(c.getString(i));
                    }
                }
            }
            finally {
                if(c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return columns;
        }

        @Override
        public long insertRow(String tableName, ContentValues cv) {
            return this.database.insertOrThrow(tableName, null, cv);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            return this.database.rawQuery(sql, selectionArgs);
        }

        /**
         * Leaves refCount and the open file alone: it builds a fresh helper and runs its
         * table-count check, which calls DbUtils.recoverAndMerge when the counts differ.
         */
        @Override
        public void release(Context context) {
            this.createHelper(context).checkTableIntegrity(this);
        }

        /**
         * Drops one reference through releaseConnection, so each call can close the file; returns
         * false only if closing threw.
         */
        @Override
        public boolean isValid(){
            return this.releaseConnection();
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return database;
        }

        @Override
        public String getName() {
            return this.name;
        }

        /**
         * Sets the count to zero and closes the file even if other holders still use it, so the
         * next open starts from scratch.
         */
        @Override
        public void prepare(Context context){
            try {
                refCount.set(0);
                if ((database != null) && database.isOpen()) {
                    database.close();
                }
                database = null;
            } catch (Exception e) {
                Logger.error("CspDatabase", "Exception at resetDBConnection : " + e.getMessage());
            }
        }

        @Override
        public void execute(String stmt, String[] args) {
            if(args == null)
                database.execSQL(stmt);
            else
                database.execSQL(stmt, args);
        }

        /**
         * If acquire fails, it has already reset the count, so a false result needs no release.
         * When requested, the integrity check runs on every open, not only the first.
         */
        @Override
        public boolean open(Context context, boolean checkIntegrity) {
            acquire(context);

            if(database == null) {
                Logger.error("CspDatabase", "openDB Failed");
                return false;
            }
            if(checkIntegrity)
                checkIntegrity(context);
            return true;
        }

        /**
         * isDatabaseIntegrityOk exists only from API 11, so older devices skip the check. A
         * recovery exception is reported, not rethrown, and queued telemetry is sent once
         * corruption is found.
         */
        public final void checkIntegrity(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;

           if(database != null && !database.isDatabaseIntegrityOk())
            {
                Logger.error("CspDatabase", getName() + " found corrupted.");
                TelemetryFacade cspTelemetry = new TelemetryFacade();
                try {
                    cspTelemetry.setAppInfo("YOUR_TELEMETRY_APP_ID", "telemetry", "coreapi", "CspDBFactory.CspDatabase.doIntegrityCheck");
                    cspTelemetry.trackError(getName() + " found corrupted.", null);
                    try {
                        DbUtils.recoverAndMerge(context, this, cspTelemetry);
                    } catch (Exception e) {
                        cspTelemetry.trackError("Exception occurred in DBUtils.repairAndFix method for " + getName(), null);
                        Logger.warn("CspDatabase", "Exception occurred in DBUtils.repairAndFix method for " + getName());
                    }
                } finally {
                    cspTelemetry.sendAllEvents(context);
                }
            }
        }

        /**
         * Only the call that moves the count from 0 to 1 opens the file. For example, three opens
         * give refCount 3 with one underlying open. If opening fails, the count returns to 0.
         */
        public final synchronized void acquire(Context context) {
            try {
                if((refCount.incrementAndGet()) == 1)
                {
                    DbOpenHelper helper = createHelper(context);
                    database = helper.getWritableDatabase();
                }
            }
            catch (Exception e) {
                database = null;
                Logger.error("CspDatabase", "Exception at openDBConnection : " + e.getMessage());
            }
            if(database == null)
                refCount.set(0);
        }

        public final synchronized DbOpenHelper createHelper(Context context){
            return new DbOpenHelper(context, this.getName(), 1, createStatements);
        }

        /**
         * Reaching zero or below closes the file and pins the count at 0, so extra releases never
         * make it negative. For example, from 2 one release leaves the file open and the next
         * closes it.
         */
        public final synchronized boolean releaseConnection() {
            try
            {
                if((refCount.decrementAndGet()) <= 0) {
                    if ((database != null) && (database.isOpen()))  {
                        database.close();
                    }
                    refCount.set(0);
                }
            }
            catch (Exception e){
                Logger.error("CspDatabase", "Exception at closeDBConnection : " + e.getMessage());
                return false;
            }
            return true;
        }
    }

}
