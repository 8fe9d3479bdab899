/*
 * Reads and writes per-app policy rows in the tb_policy table, keeping parsed results in the
 * shared KeyedEntryCache under the table name and app id. getPolicy serves from that cache or
 * loads the row from the primary database file, parses its config JSON into a Policy, and flags
 * the response once its retrieval time plus expiry has passed. storeParams and storePolicy write
 * to every database file registered for the table while holding the static LOCK, then drop the
 * cached entry so the next getPolicy reloads from the database. getParams and getAppIds read the
 * primary file directly and do not use the cache.
 */
package app.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.cache.db.KeyedEntryCache;
import app.data.DeviceUtils2;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PolicyStore {
    public static final String STORE_TAG = "i";

    /**
     * Process-wide cache instance holding CachedPolicy entries keyed by table name and app id;
     * getPolicy fills it and each successful store removes the app's entry.
     */
    public KeyedEntryCache cache;
    public Context context;
    /**
     * Static and fair, so it serializes writes from all PolicyStore instances in the process and
     * grants the lock in arrival order; the read methods never take it.
     */
    public static final ReentrantLock LOCK = new ReentrantLock(true);

    public PolicyStore(Context context) {
        this.context = context;
        this.cache = KeyedEntryCache.getInstance();
    }

    public DbHandle getDbHelper(DatabaseFile file) {
        return DbFactory.getInstance().getHandle(file);
    }

    /**
     * Returns null when the database cannot be opened, the row is missing or cannot be parsed, or
     * loading throws. A non-null result may still be expired, which is signalled through
     * setFromCache(true) rather than by returning null.
     */
    public PolicyResponse getPolicy(String appid) {

        Logger.info(STORE_TAG, "Inside Get policy from policy store for app id : " + appid);
        CachedPolicy cachePolicy;
        String table = "tb_policy";

        DbHandle dbHelper = getDbHelper(DbTableRegistry.getPrimaryType(table));
        // A cache hit skips the database entirely, including the expiry backfill below.
        cachePolicy = (CachedPolicy)this.cache.get(table, appid);

        if (cachePolicy == null) {
            Logger.info(STORE_TAG, "Policy cache not exists in db. Reading from database.." + appid);
            try {
                if (!dbHelper.open(this.context, true)) {
                    Logger.error(STORE_TAG, "Failed to open database for retrieving policy");
                    return null;
                }

                String query = "SELECT config, lastRetrievalTime, etag FROM tb_policy WHERE appid = ?";
                String[] selectionArgs = new String[]{appid};
                ArrayList<String> row = dbHelper.queryColumn(query, selectionArgs);

                // The three values are config, lastRetrievalTime and etag in query order; any
                // other result is treated as no stored policy.
                if (row != null && row.size() == 3) {
                    Policy defaultClientProperties = newPolicyConfig();
                    JSONObject json = new JSONObject(row.get(0));

                    boolean isparsed = defaultClientProperties.loadFromJson(json);

                    if (isparsed) {
                        // An expiry under 10 on a non-default policy is replaced with the expiry
                        // of a freshly built default policy for the same app. For example, a
                        // stored expiry of 0 would otherwise make the check below flag the policy
                        // as expired on every read, since now >= lastRetrieval + 0.
                        if (defaultClientProperties.getSettings().getExpiry() < 10 &&
                                !this.newDbHelper().isDefaultPolicy(defaultClientProperties)) {
                            Policy dpr = this.newDbHelper().createDefaultPolicy(appid);
                            int expiry = dpr.getSettings().getExpiry();
                            defaultClientProperties.getSettings().setExpiry(expiry);
                            Logger.debug(STORE_TAG, "Filling default policy expiry,as it is zero for appid=" + appid);
                        }

                        PolicyResponse response = createPolicy(appid, json, defaultClientProperties, row.get(1));
                        response.setEtag(row.get(2));

                        cachePolicy = new CachedPolicy(response);

                        // Only a fully parsed response is cached, so later calls for this app skip
                        // the database until a store method removes the entry.
                        this.cache.put(table, appid, cachePolicy);
                    } else {
                        Logger.info(STORE_TAG, "Failed to load policy from cache for app id :" + appid);
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                // An exception leaves cachePolicy null, so execution falls through and the method
                // returns null.
                Logger.error(STORE_TAG, "Exception in get : " + e.getMessage());
            } finally {
                // Runs on every exit from the load block, including the early null returns.
                dbHelper.isValid();
            }
        }

        PolicyResponse policy = null;

        if (cachePolicy != null) {
            policy = cachePolicy.getResponse();
            String lastRetrieval = policy.getLastRetrievalTime();

            long nowInSeconds = DeviceUtils2.getCurrentTimeSeconds();
            Logger.debug(STORE_TAG, "Current Time is : " + nowInSeconds + " and lastRetrieval Time is :" + lastRetrieval);
            // Times are in seconds: with lastRetrievalTime "1000" and an expiry of 300, any
            // current time of 1300 or later marks the response, and it is still returned.
            if (nowInSeconds >= Long.valueOf(lastRetrieval) + policy.getPolicy().getSettings().getExpiry()) {
                Logger.error(STORE_TAG, String.format("Policy for app %s has expired", appid));
                policy.setFromCache(true);
            }
        }

        return policy;
    }

    public PolicyResponse createPolicy(String appid, JSONObject json, Policy policy, String lastRetrievalTime) {
        return new PolicyResponse(appid, json, policy, lastRetrievalTime);
    }

    /**
     * Returns an empty list when the database cannot be opened, and otherwise whatever ids were
     * collected before any exception.
     */
    public ArrayList<String> getAppIds() {
        String table = "tb_policy";
        DbHandle dbHelper = getDbHelper(DbTableRegistry.getPrimaryType(table));
        Cursor cursor = null;
        ArrayList<String> listAppids = new ArrayList<String>();

                try {
                    if(!dbHelper.open(this.context, true)) {
                        Logger.error(STORE_TAG, "Failed to open database while storing policy");
                        return listAppids;
                    }

                    String query = "SELECT appid FROM tb_policy";
                    cursor = dbHelper.rawQuery(query, null);

                    if (cursor.moveToFirst()) {
                        do {
                            listAppids.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Logger.error(STORE_TAG, "Exception in Store : " + e.getMessage());
                } finally {

                    if(cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    dbHelper.isValid();
                }

        return listAppids;
    }

    /**
     * Rejects a null or empty appid or json and a null params with false. Every write through here
     * stores the params' JSON next to the config and resets the etag to empty.
     */
    public boolean storeParams(String appid, PolicyMetadata params, String json) {
        if(appid != null && !appid.isEmpty() && json!= null && !json.isEmpty() && params != null ) {
            String lastRetrievalTime = String.valueOf(DeviceUtils2.getCurrentTimeSeconds());

            // When an old policy should be kept and one exists, its config replaces the new json
            // and the retrieval time becomes "0", so the next getPolicy still returns it but flags
            // it as expired (now >= 0 + expiry).
            if(params.isKeepOldPolicy()) {
                Logger.debug(STORE_TAG,"Keep Existing Policy is true");
                PolicyResponse dpr = this.getPolicy(appid);

                if(dpr != null && dpr.getJson() != null) {
                    Logger.debug(STORE_TAG,"already policy exists for appid:"+appid);
                    json = dpr.getJsonString();
                    lastRetrievalTime = "0";
                }
            }

            ContentValues insertParams = new ContentValues();
            insertParams.put("params", params.toJson());
            insertParams.put("config", json);
            insertParams.put("etag", "");
            insertParams.put("lastRetrievalTime", lastRetrievalTime);

            // The cache entry is dropped only after a successful write; a failed write leaves any
            // older cached response in place.
            if(this.storeInDatabases(appid, insertParams)) {
                this.cache.remove("tb_policy", appid);
                return true;
            }

            return false;
        } else {
            Logger.error(STORE_TAG,"AppID or policy passed to policy store is empty");
            return false;
        }
    }

    /**
     * Tries an update and then an insert against each database file registered for tb_policy.
     * Returns true if at least one file accepted the row, so a failure in one file alone does not
     * produce false.
     */
    public final boolean storeInDatabases(String appID, ContentValues insertPolicy) {
        boolean result = false;

        for (DatabaseFile type : DbTableRegistry.getTypesForTable("tb_policy")) {
            DbHandle dbHelper = getDbHelper(type);
            LOCK.lock();

            try{
                if(!dbHelper.open(this.context, true)) {
                    Logger.error(STORE_TAG, "Failed to open core database while storing policy");
                    // continue inside the try still runs the finally, so the lock is released
                    // before the next file is tried.
                    continue;
                }

                long updateCount = dbHelper.update("tb_policy", insertPolicy, "appId = ?", new String[]{appID});
                if(updateCount <= 0L) {
                    // appId is added only when an insert is needed, and it stays in insertPolicy
                    // for the remaining files.
                    insertPolicy.put("appId", appID);
                    updateCount = dbHelper.insert("tb_policy", insertPolicy);
                }

                if(updateCount > 0L) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.error(STORE_TAG, "Exception in storeParamsInCoreDb : " + e.getMessage());
            } finally {
                try {
                    dbHelper.isValid();
                } finally {
                    LOCK.unlock();
                }
            }
        }

        return result;
    }

    /**
     * Unlike storeParams, accepts null or empty json and leaves the params column out of the
     * values; a null etag is stored as an empty string.
     */
    public boolean storePolicy(String appid, String json, String lastRetrievalTime, String etag) {
        if(appid != null && !appid.isEmpty()) {

            ContentValues insertPolicy = new ContentValues();
            insertPolicy.put("appId", appid);
            insertPolicy.put("config", json);
            insertPolicy.put("lastRetrievalTime", lastRetrievalTime);
            insertPolicy.put("etag", etag == null ? "" : etag);

            // appId is already in the values, so storeInCoreDatabase can insert them without
            // adding it.
            if(this.storeInCoreDatabase(appid, insertPolicy)) {
                this.cache.remove("tb_policy", appid);
                return true;
            }

            return false;
        } else {
            Logger.error(STORE_TAG,"AppID passed to policy store is empty");
            return false;
        }
    }

    /**
     * Returns null for an empty appid, a database that cannot be opened, a missing row, or params
     * whose loadFromJson reports failure.
     */
    public PolicyMetadata getParams(String appid) {
        if (appid == null || appid.isEmpty()) {
            Logger.error(STORE_TAG, "AppID or policy passed to policy store is empty");
            return null;
        }

        String table = "tb_policy";
        DbHandle dbHelper = getDbHelper(DbTableRegistry.getPrimaryType(table));
        Cursor cursor = null;
        PolicyMetadata params = null;
        PolicyMetadata dParams = null;

                try {
                    if(!dbHelper.open(this.context, true)) {
                        Logger.error(STORE_TAG, "Failed to open database while storing policy");
                        return null;
                    }

                    String query = "SELECT params FROM tb_policy WHERE appid = ?";
                    String[] selectionArgs = new String[]{appid};
                    cursor = dbHelper.rawQuery(query, selectionArgs);

                    if (cursor.moveToFirst()) {
                        String json = cursor.getString(0);
                        Logger.debug(STORE_TAG, String.format("For appid=%s params=%s", appid, json));
                        dParams = newParams();

                        if (dParams.loadFromJson(json)) {
                            params = dParams;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(STORE_TAG, "Exception in Store : " + e.getMessage());
                    // on failure, hand back the params object created so far, if any
                    params = dParams;
                } finally {
                    if(cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    dbHelper.isValid();
                }

        return params;
    }

    /**
     * Same loop as storeInDatabases, except the insert path does not add appId, so the caller must
     * already have put it into insertPolicy.
     */
    public final boolean storeInCoreDatabase(String appId, ContentValues insertPolicy) {
        boolean result = false;

        for (DatabaseFile type : DbTableRegistry.getTypesForTable("tb_policy")) {
            DbHandle dbHelper = getDbHelper(type);
            LOCK.lock();

                try{
                    if(!dbHelper.open(this.context, true)) {
                        Logger.error(STORE_TAG, "Failed to open database while storing policy");
                        continue;
                    }

                    long updateCount = dbHelper.update("tb_policy", insertPolicy, "appId = ?", new String[]{appId});
                    if(updateCount <= 0L) {
                        updateCount = dbHelper.insert("tb_policy", insertPolicy);
                    }

                    if(updateCount > 0L) {
                        result = true;
                    }
                } catch (Exception e) {
                    Logger.error(STORE_TAG, "Exception in storeToCoreDatabase : " + e.getMessage());
                } finally {
                    try {
                        dbHelper.isValid();
                    } finally {
                        LOCK.unlock();
                    }
                }
            }

            return result;
    }

    /**
     * These factories create the working objects used by getParams and getPolicy, so a subclass
     * can override them to change what those paths build.
     */
    public PolicyMetadata newParams() {
        return new PolicyMetadata();
    }

    public PolicyDefaults newDbHelper() {
        return new PolicyDefaults();
    }

    public Policy newPolicyConfig() {
        return new Policy();
    }
}
