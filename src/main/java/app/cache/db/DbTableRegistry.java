/*
 * Works out from DatabaseSchema's create statements which table names belong to each DatabaseFile
 * and which files hold each table. loadTables fills both static maps under a fair lock, and each
 * lookup calls it first so the maps are filled on demand. Table and file names are compared in
 * lower case. The class also builds sibling paths for corrupt and previous copies of a database
 * file.
 */
package app.cache.db;

import app.data.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds the table names of each database file's schema
 */
public class DbTableRegistry {
    /**
     * In both maps the inner HashMap works as a set whose key and value are the same item.
     */
    public static HashMap<DatabaseFile, HashMap<String, String>> tablesByType = new HashMap<>();
    public static HashMap<String, HashMap<DatabaseFile,DatabaseFile>> typesByTable = new HashMap<>();
    public static ReentrantLock lock = new ReentrantLock(true);

    public static void loadTables() {
        lock.lock();
        try {
            // Loading runs only while tablesByType is empty, so if no type yields a schema string
            // the next call tries again.
            if((tablesByType == null || tablesByType.size()<=0)) {
                // Data table names and column names needs to be case insensitive
                ArrayList<DatabaseFile> allTypes = getAllTypes();
                for (DatabaseFile type:allTypes) {
                    String fileSchema = getDbPath(type);
                    if(fileSchema == null || fileSchema.isEmpty()){
                        continue;
                    }
                    HashMap<String, Boolean> stringBooleanMap = DataUtils.splitToMap(fileSchema,";");
                    HashMap<String,String> fileTables = new HashMap<>();
                    if(stringBooleanMap != null){
                        Iterator iterator = stringBooleanMap.entrySet().iterator();
                        String matchedString;
                        while(iterator.hasNext())
                        {
                            Map.Entry pair = (Map.Entry)iterator.next();
                            String key = (String)pair.getKey();
                            // regex to get the table name
                            // match entire table name
                            Matcher matcher = Pattern.compile("tb_\\S+(\\()", Pattern.CASE_INSENSITIVE).matcher(key);
                            if(matcher.find()){
                                matchedString = matcher.group(0);
                                if(matchedString != null){
                                    int sIndex = 0;
                                    int eIndex = matchedString.indexOf('(');
                                    String tableName = matchedString.substring(sIndex, eIndex).toLowerCase();
                                    fileTables.put(tableName, tableName);
                                }
                            }
                        }
                    }

                    // A type with a schema is recorded even if no table matched, and each matched
                    // table adds this type to its set.
                    tablesByType.put(type, fileTables);
                    for (String tableName:fileTables.keySet()) {
                        HashMap<DatabaseFile, DatabaseFile> map = typesByTable.get(tableName);
                        if(map == null || map.isEmpty()){
                            map = new HashMap<>();
                            typesByTable.put(tableName,map);
                            map = typesByTable.get(tableName);
                        }

                        map.put(type,type);
                        typesByTable.put(tableName, map);
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static ArrayList<DatabaseFile> getAllTypes(){
        ArrayList<DatabaseFile> types = new ArrayList<>();
        for (DatabaseFile type: DatabaseFile.values()) {
            types.add(type);
        }
        return types;
    }

    public static DatabaseFile getTypeForName(String filename){
        for (DatabaseFile type:DatabaseFile.values()) {
            String fileName = type.getFileName();
            if(fileName != null && !fileName.isEmpty()){
                if(fileName.equalsIgnoreCase(filename)){
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Only CORE, PP and REPORT have a case, so any other type yields null and loadTables records
     * no tables for it.
     */
    public static String getDbPath(DatabaseFile type) {
        String dbPath = null;
        switch (type){
            case CORE:
                dbPath = DataUtils.concat(DatabaseSchema.coreStatements);
                break;
            case PP:
                dbPath = DataUtils.concat(DatabaseSchema.appStatements);
                break;
            case REPORT:
                dbPath = DataUtils.concat(DatabaseSchema.eventStatements);
                break;
        }

        return dbPath;
    }
    public static String getCorruptDbPath(String dbPath){
        return buildDbPath(dbPath, "corrupt");
    }

    public static String getPrevDbPath(String dbPath){
       return buildDbPath(dbPath, "prev");
    }

    /**
     * Replaces everything from the last '.' with the prefix plus '.db' and adds no separator. For
     * example, '/d/core.db' with 'corrupt' gives '/d/corecorrupt.db'. A null, empty or dot-less
     * path gives null.
     */
    public static String buildDbPath(String dbPath, String prefix){
        String newDbPath = null;
        String suffix = prefix.concat(".db");
        if(dbPath != null && !dbPath.isEmpty()) {
            int lastIndexOf = dbPath.lastIndexOf('.');
            if(lastIndexOf >=0) {
                newDbPath = dbPath.substring(0, lastIndexOf).concat(suffix);
            }
        }
        return newDbPath;
    }

    /**
     * Several types are sorted into DatabaseFile declaration order; an unknown, null or empty name
     * gives an empty list.
     */
    public static ArrayList<DatabaseFile> getTypesForTable(String tableName)
    {
        ArrayList<DatabaseFile> types = new ArrayList<>();
        loadTables();
        if(tableName != null && !tableName.isEmpty()){
            tableName = tableName.toLowerCase();
            HashMap<DatabaseFile, DatabaseFile> map = typesByTable.get(tableName);
            if(map != null && !map.isEmpty()){
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry pair = (Map.Entry) iterator.next();
                    DatabaseFile value = (DatabaseFile)pair.getValue();
                    types.add(value);
                }
            }

            if(types.size() >= 2){
                Collections.sort(types);
            }
        }
        return types;
    }

    /**
     * Returns the type declared earliest in DatabaseFile that holds the table, or CORE when the
     * name is unknown, null or empty.
     */
    public static DatabaseFile getPrimaryType(String tableName){
        DatabaseFile type = DatabaseFile.CORE;
        if(tableName != null && !tableName.isEmpty() && type != null){
            ArrayList<DatabaseFile> types = getTypesForTable(tableName);
            if(types != null && !types.isEmpty()){
                type = types.get(0);
            }
        }
        return type;
    }

    /**
     * An unmatched file name looks up a null key and yields an empty list; the names come in
     * HashMap order, not schema order.
     */
    public static ArrayList<String> getTablesForType(String filename){
        ArrayList<String> tables = new ArrayList<>();
        loadTables();
        if(filename != null && !filename.isEmpty()){
            filename = filename.toLowerCase();
            DatabaseFile type = getTypeForName(filename);
            HashMap<String, String> fileTables = tablesByType.get(type);
            if(fileTables != null && !fileTables.isEmpty()){
                for (String tableName:fileTables.keySet()) {
                    tables.add(tableName);
                }
            }
        }
        return tables;
    }
}
