package app.cache.db;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of DbMarker entries keyed by table and key, safe to read and write from
 * several threads.
 */
public class KeyedEntryCache {

    public static volatile KeyedEntryCache instance = null;
    public ConcurrentHashMap<String, DbMarker> entries = new ConcurrentHashMap<>();

    /**
     * makes this class singleton
     *
     * @return instance
     */
    public static KeyedEntryCache getInstance() {
        // Double check locking pattern
        if (instance == null) { // Check for the first time

            synchronized (KeyedEntryCache.class) {   // Check for the second time.
                // if there is no instance available... create new one
                if (instance == null) {
                    instance = new KeyedEntryCache();
                }
            }

        }
        return instance;
    }

    /**
     * Returns cached dbMarker for given table and key
     */
    public DbMarker get(String table, String key) {
        DbMarker returnValue;
        String cacheKey = buildKey(table, key);
        // Null when nothing is cached under this table and key.
        returnValue = entries.get(cacheKey);
        return returnValue;
    }

    /**
     * Adds new dbMarker for given table and key
     */
    public void put(String table, String key, DbMarker marker) {
        String cacheKey = buildKey(table, key);
        // ConcurrentHashMap rejects null values, so a null marker throws NullPointerException
        // here.
        entries.put(cacheKey, marker);
    }

    /**
     * Removes a dbMarker for given table and key
     */
    public void remove(String table, String key) {
        String cacheKey = buildKey(table, key);
        entries.remove(cacheKey);
    }

    /**
     * Builds unique key with given table and key
     */
    public final String buildKey(String table, String key) {
        // Example: table "users", key "42" gives "users|42"; a null table gives "null|42".
        return table + "|" + key;
    }

}
