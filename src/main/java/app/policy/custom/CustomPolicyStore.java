/*
 * Keeps custom policies in the tb_custompolicy table, one row per pair of app id and category,
 * holding the config body, a ttl in seconds, an etag, extra response info and the request params
 * as JSON. Reads open only the primary database type for the table. Writes loop over every
 * database type registered for the table and update the matching row or insert one if none
 * matched. Writes are serialized through one static lock, while reads take no lock.
 * storePolicyRequest can read the existing row first so that the old config survives a new
 * request.
 */
package app.policy.custom;

import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  This class is responsible to store/fetch custom policies for pair of appid and category
 */

public class CustomPolicyStore {

    public static final String TAG = "f";
    /**
     * Static and fair, so writes from every instance queue in arrival order, one database type at
     * a time.
     */
    public static final ReentrantLock dbLock = new ReentrantLock(true);

    public Context context;

    public CustomPolicyStore(Context context) {
        this.context = context;
    }

    public DbHandle getHandle(DatabaseFile type) {
        return DbFactory.getInstance().getHandle(type);
    }

    /**
     * Returns null if the database can't be opened or no row matches, and otherwise a response
     * that is marked stale once its ttl has passed.
     */
    public PolicyResponse getCustomPolicy(String appId, String category) {
        Cursor cursor = null;
        final DbHandle handle = getHandle(DbTableRegistry.getPrimaryType("tb_custompolicy"));
        // a partly filled response is still returned if reading the row fails
        PolicyResponse result = null;
        try {

            if (!handle.open(context, true)) {
                Logger.error(TAG, "Failed to open database while getting custom policy");
                return null;
            }

            cursor = handle.rawQuery("SELECT config, ttl, etag, respAdditionalInfo FROM tb_custompolicy WHERE appid = ? AND category = ?", new String[]{appId, category});
            if (cursor != null && cursor.moveToFirst()) {
                result = new PolicyResponse();
                String policy = cursor.getString(0);
                Logger.debug(TAG, String.format("For appid=%s and category=%s custom policy", appId, category));
                result.setBody(policy);
                //check for TTL expiry as well
                String ttl = cursor.getString(1);
                // A non-numeric or null ttl throws here and lands in the catch, after the body is
                // already set.
                long ttlVal = Long.valueOf(ttl);
                long currentTime = DeviceUtils2.getCurrentTimeSeconds();
                // The ttl is an absolute time in seconds, so with ttl 1000 a read at second 1000
                // or later gives a stale response.
                if (currentTime >= ttlVal) {
                    Logger.error(TAG, String.format("Custom Policy for app %s has expired", appId));
                    result.setStale(true);
                }
                result.setEtag(cursor.getString(2));
                result.setHeaders(cursor.getString(3));
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including the early return of the result inside
            // the try.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return result;
    }

    /**
     * Lists every stored pair of app id and category; if the database can't be opened the list is
     * empty, and an exception part way through keeps the pairs already added.
     */
    public ArrayList<androidx.core.util.Pair<String, String>> getAppCategories() {
        ArrayList<androidx.core.util.Pair<String, String>> list = new ArrayList<>();
        final DbHandle handle = getHandle(DbTableRegistry.getPrimaryType("tb_custompolicy"));
        Cursor cursor = null;
        try {

            if (!handle.open(context, true)) {
                Logger.error(TAG, "Failed to open database while storing policy");
                return list;
            }

            String s = "SELECT appid,category FROM tb_custompolicy";
            cursor = handle.rawQuery(s, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String appId = cursor.getString(0);
                    String category = cursor.getString(1);
                    Logger.debug(TAG, "Adding appId" + appId);
                    list.add(androidx.core.util.Pair.create(appId, category));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return list;
    }

    /**
     * Writes the request params and config for an app and category and returns whether any
     * database type accepted the row.
     */
    public boolean storePolicyRequest(String appid, CustomPolicyRequest policyRequest, String config) {
        String lastEtag = "";
        if (policyRequest == null) {
            Logger.error(TAG, "Invalid policyRequest");
            return false;
        }
        String rqParams = policyRequest.toJson();
        // With keep-old-policy set, the stored body replaces the passed config, and its headers
        // carry over into respAdditionalInfo.
        if (policyRequest.getParams() != null && policyRequest.getParams().isKeepOldPolicy()) {
            Logger.debug(TAG, "Keep Existing Custom Policy is true");
            PolicyResponse policyResponse = getCustomPolicy(appid, policyRequest.getCategory());
            if (policyResponse != null && DataUtils.isNotEmpty(policyResponse.getBody())) {
                Logger.debug(TAG, "already policy exists for appid:" + appid);
                config = policyResponse.getBody();
                lastEtag = policyResponse.getHeaders();
            }
        }
        ContentValues values = new ContentValues();
        values.put("category", policyRequest.getCategory());
        values.put("params", rqParams);
        values.put("config", config);
        // The etag is cleared on each request store, even when the old config is kept.
        values.put("etag", "");
        values.put("respAdditionalInfo", lastEtag);
        // The ttl is set to the current second, so a later getCustomPolicy on this row sees
        // currentTime >= ttl and marks it stale.
        values.put("ttl", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
        return storeInCoreDb(appid, policyRequest.getCategory(), values);
    }

    /**
     * Returns true if at least one database type updated or inserted a row; a failure on one type
     * does not stop the loop over the rest.
     */
    public final boolean storeInCoreDb(String appId, String category, ContentValues values) {
        boolean result = false;
        List<DatabaseFile> tableTypes = DbTableRegistry.getTypesForTable("tb_custompolicy");
        for (DatabaseFile type : tableTypes) {
            final DbHandle handle = getHandle(type);
            // The lock is taken per type, so other writers can run between types.
            dbLock.lock();
            try {

                if (!handle.open(context, true)) {
                    Logger.error(TAG, "Failed to open core database while storing policy");
                    // Skipping ahead still runs the finally block, which releases the lock for
                    // this type.
                    continue;
                }

                // Update comes first so that an existing pair keeps a single row; the insert only
                // happens when nothing matched.
                long count = handle.update("tb_custompolicy", values, "appId = ? AND category = ?", new String[]{appId, category});
                if (count <= 0) { //no rows updated
                    // This puts the app id into the caller's ContentValues, and it stays there for
                    // later types and for the caller.
                    values.put("appId", appId);
                    count = handle.insert("tb_custompolicy", values);
                }
                if (count > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception in storeParamsInCoreDb : " + e.getMessage());
            } finally {
                try {
                    handle.isValid();
                } finally {
                    dbLock.unlock();
                }
            }
        }
        return result;
    }

    /**
     * Stores a server policy as given; unlike storePolicyRequest it sets no params and takes the
     * ttl from the caller.
     */
    public boolean storeCustomPolicy(String appId, String category, String config, String ttl, String etag, String respAdditionalInfo) {
        ContentValues values = new ContentValues();
        values.put("appId", appId);
        values.put("category", category);
        values.put("config", config);
        values.put("ttl", ttl);
        // A null etag or extra info is stored as an empty string.
        values.put("etag", etag != null ? etag : "");
        values.put("respAdditionalInfo", respAdditionalInfo != null ? respAdditionalInfo : "");
        // The app id is already in values, so both the update and the insert write it.
        return storeToCoreDatabase(appId, category, values);
    }

    /**
     * Used by getParams to create the object that parses the stored params.
     */
    public CustomPolicyRequest newPolicyRequest() {
        return new CustomPolicyRequest();
    }

    /**
     * Returns null if the database can't be opened, no row matches, or the stored JSON fails to
     * load into a request.
     */
    public CustomPolicyRequest getParams(String appId, String category) {
        Cursor cursor = null;
        final DbHandle handle = getHandle(DbTableRegistry.getPrimaryType("tb_custompolicy"));
        // if parsing throws, the newly created request is still returned
        CustomPolicyRequest customPolicyRequest = null;
        try {

            if (!handle.open(context, true)) {
                Logger.error(TAG, "Failed to open database while getParams");
                return null;
            }

            cursor = handle.rawQuery("SELECT params FROM tb_custompolicy WHERE appid = ? AND category = ?", new String[]{appId, category});
            if (cursor.moveToFirst()) {
                String param = cursor.getString(0);
                customPolicyRequest = newPolicyRequest();
                // A false from loadFromJson drops the half-filled request, so callers never get
                // one that failed to parse.
                if (!customPolicyRequest.loadFromJson(param)) {
                    customPolicyRequest = null;
                }
            }
            return customPolicyRequest;

        } catch (Exception e) {
            Logger.error(TAG, "Exception in getParams : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            handle.isValid();
        }
        return customPolicyRequest;
    }

    /**
     * Same update-then-insert loop over every database type as storeInCoreDb, returning true if
     * any type stored the row, but it leaves the caller's values as they are.
     */
    public final boolean storeToCoreDatabase(String appId, String category, ContentValues values) {
        boolean isSuccess = false;
        List<DatabaseFile> typesForTable = DbTableRegistry.getTypesForTable("tb_custompolicy");
        for (DatabaseFile type : typesForTable) {
            final DbHandle handle = getHandle(type);
            dbLock.lock();
            try {

                if (!handle.open(context, true)) {
                    Logger.error(TAG, "Failed to open database while storing policy");
                    continue;
                }

                long count = handle.update("tb_custompolicy", values, "appId = ? AND category = ?", new String[]{appId, category});
                if (count <= 0) { //no rows updated
                    // Values built by storeCustomPolicy already carry appId, so the insert needs
                    // nothing added.
                    count = handle.insert("tb_custompolicy", values);
                }
                if (count > 0) {
                    isSuccess = true;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception in storeToCoreDatabase : " + e.getMessage());
            } finally {
                try {
                    handle.isValid();
                } finally {
                    dbLock.unlock();
                }
            }
        }
        return isSuccess;
    }
}
