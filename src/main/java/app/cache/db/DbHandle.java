/*
 * Declares the handle contract that DbUtils drives: open reports success as a boolean, getDatabase
 * exposes the opened SQLiteDatabase, and getName is passed to the context's getDatabasePath to
 * find the file. In recovery, prepare is called before the file is renamed and open after it.
 */
package app.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public interface DbHandle {
    boolean open(Context context, boolean writeable);
    boolean isValid();
    void prepare(Context context);
    void release(Context context);
    String getName();
    ArrayList<String> queryColumn(String sqlStatement, String[] whereClause);
    long insert(String strTableName, ContentValues values);
    long update(String strTableName, ContentValues values, String strWhereClause, String[] whereArgs);
    long delete(String strTableName, String strWhereClause, String[] strArgs);
    long insertRow(String strTableName, ContentValues values);
    Cursor rawQuery(String sqlStatement, String[] args);
    SQLiteDatabase getDatabase();
    void execute(String sqlQuery, String[] strarrWhereClause);
}
