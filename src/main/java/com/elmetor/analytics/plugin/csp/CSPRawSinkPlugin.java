/*
 * Sends analytics events to a CSP service as raw delimited records, adding default attributes and
 * holding events back until the service is ready. Until both a connected CspApiClient and a
 * ClientId exist, addDefaultAttributes tags each event with EVENT_CACHED and keeps it in
 * mEventCache, and post and userAttribute refuse any tagged map. Whichever of onClientIdReceived
 * or the connection onSuccess callback arrives second flushes the cache through send. Ready events
 * get tracker, source, version, debug and client-id fields, then post builds a header naming the
 * configured index fields plus a value line in that same order. With custom policy enabled,
 * connection success and user attributes also push policy parameters and a one-time event
 * registration.
 */
package com.elmetor.analytics.plugin.csp;

import csp.api.sdk.connection.client.ConnectionResult;
import csp.api.sdk.connection.client.CspApiClient;
import app.exceptions.EnrollmentException;
import csp.api.sdk.connection.listener.ResultCallback;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import csp.sdk.core.services.CspServices;
import csp.sdk.core.services.CspServices.CspRequests;
import app.constants.PolicyType;
import app.model.ListAttribute;
import app.model.CounterAttribute;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.clientid.ClientIDListener;
import com.elmetor.analytics.clientid.ClientIDManager;
import com.elmetor.analytics.clientid.ClientId;
import com.elmetor.analytics.clientid.IClientIDManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.elmetor.analytics.framework.utility.Utility;
import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.plugin.csp.listener.CSPServiceConnectionListener;
import com.elmetor.analytics.plugin.csp.receiver.CustomPolicyBroadcastReceiver;
import com.elmetor.analytics.framework.utility.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPRawSinkPlugin extends TelemetrySink implements ClientIDListener {

    public static final String TAG = "CSPRawSinkPlugin";
    /**
     * Control character placed between field values in the raw line, so values may contain commas
     * without shifting columns.
     */
    public static final char ATTRIBUTE_SEPARATOR = (char) 1;

    /**
     * Compared with <= before adding, so the cache can reach 101 entries before new events are
     * dropped.
     */
    public static final int MAX_CACHE_THRESHOLD = 100;
    /**
     * Marker key added to events that could not be enriched yet; it stops post and userAttribute
     * from sending them and stops them being cached a second time.
     */
    public static final String EVENT_CACHED = "Event Cached";

    public HashingManager hashingManager;

    /**
     * Counts reconnects made from onFailure; it is never reset, so the limit covers the plugin's
     * whole life.
     */
    public int numberOfAttemptToInitCSPClient;
    public static final int MAX_NUMBER_OF_ATTEMPT_TO_INIT_CSP_CLIENT = 3;
    public static final String CSP_INTENT_FILTER = "com.elmetor.analytics.plugin.csp.ConfigurationBroadcaster_v2";
    public static final String DATA_SOURCE = "app";

    public String cspStorageCode;
    public String cspRawVersion;
    public String applicationId;
    public String cspEventType;
    public String trackingId;
    public String customPolicy;

    public CspApiClient mCspApiClient;
    public ClientId clientId;
    public List<Map<String, String>> mEventCache = new ArrayList<Map<String, String>>();
    public IClientIDManager clientIDManager;
    public List<String> mCSPDataIndexing;

    public static final String SharedPackageName = "com.elmetor.analytics.csp";
    public static final String CONFIG_KEY = "register_event_v2";
    public static final String CSP_CATEGORY = "analytics";
    public static final String EVENT_ID = "custompolicyrefresh.analytics";
    public static final String CSP_EVENT_CATEGORY = "core";
    public static final String KEEP_POLICY = "true";

    public CSPRawSinkPlugin(Context context, IConfiguration configuration) {
        super(context, configuration);

        // With no context the client-id and CSP client are never set up, so every event stays
        // cached.
        if (context == null) {
            return;
        }
        // Exceptions here are only logged (and only in debug), leaving hashingManager or
        // mCspApiClient null; the null checks in the send path then skip hashing or keep caching.
        try {
            // Client id is requested before the CSP client exists; if it arrives first,
            // dispatchAllCacheEvents returns early and the flush waits for onSuccess.
            initializeClientID();
            initializeCSPClient(context);
            hashingManager = AnalyticsContext.getContext().getHashingManager();
        } catch (Exception exc) {
            logging(exc.getMessage());
        }
    }

    @Override
    public void onClientIdReceived(ClientId clientId) {
        // Storing the id first is required, since dispatchAllCacheEvents refuses to run while
        // clientId is null.
        this.clientId = clientId;
        dispatchCacheData();
    }

    @Override
    public boolean post(Map<String, String> data) {
        // An event still carrying the marker was only cached by addDefaultAttributes, not
        // enriched, so it is not posted now; it is sent again from the cache later.
        if (data.containsKey(EVENT_CACHED)) {
            return false;
        }
        // Returns false only when dispatch throws; true does not mean CSP accepted the record,
        // because that result arrives later in the callback.
        return logEvents(data, cspEventType, cspStorageCode, mCSPDataIndexing);
    }

    @Override
    public boolean userAttribute(Map<String, String> data) {

        if (data == null || data.size() == 0) {
            return false;
        }
        if (data.containsKey(EVENT_CACHED)) {
            return false;
        }
        // Only the case-insensitive value TRUE, already checked by initializeOptions, forwards
        // these attributes as policy parameters; the map itself is only logged.
        if (customPolicy.equalsIgnoreCase("TRUE")) {
            updateCustomPolicyParams(data);
        }
        logging("after:: " + new JSONObject(data).toString());
        return true;
    }

    @Override
    public Map<String, String> transform(Map<String, String> data) {
        return super.transform(data);
    }

    @Override
    public Map<String, String> defaultKeyMap() {
        return new HashMap<String, String>();
    }

    @Override
    public Map<String, String> addDefaultAttributes(Map<String, String> data) {
        // All three must be ready; onStop and onFailure null the client, so events arriving after
        // a disconnect are cached again.
        if (mCspApiClient == null || !mCspApiClient.isConnected() || clientId == null) {
            logging("CSP service is not initialize");
            // The marker makes caching happen once per map, and the tagged map is returned
            // unchanged so later stages see it and skip it.
            if (!data.containsKey(EVENT_CACHED)) {
                data.put(EVENT_CACHED, "true");
                cacheEventLocally(data);
            }
        } else {
            Map<String, String> retData = new HashMap<String, String>();
            // Removes the marker from cached events replayed through send, so post accepts them
            // this time.
            data.remove(EVENT_CACHED);
            retData = validateDebugOrRelease(retData);
            addTrackerID(retData);
            addDataSource(retData);
            retData = addVersion(retData);
            retData.putAll(getClientId());

            // Hashing is applied to the default fields only, before the event's own values are
            // merged in.
            if (AnalyticsContext.getContext().isHashed() && hashingManager != null) {
                retData = hashingManager.applyHash(retData, true);
            }

            // Merged last, so an event key equal to a default key replaces the default value.
            retData.putAll(data);

            if (AnalyticsContext.getContext().isHashed() && hashingManager != null) {
                // Extra records are sent only when the merged map contains the IsAttributeMap key;
                // see logHashAttributeMaps.
                logHashAttributeMaps(retData);
            }

            data = super.addDefaultAttributes(retData);
        }
        return data;
    }

    @Override
    @SneakyThrows
    public void initializeOptions(IConfiguration configuration) {

        applicationId = configuration.getValue(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
        if (TextUtils.isEmpty(applicationId)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.APPLICATION_ID.value +
                    " is missing or empty for CSP Raw plugin");
        }
        cspEventType = configuration.getValue(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
        if (TextUtils.isEmpty(cspEventType)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.EVENT_TYPE.value +
                    " is missing or empty for CSP Raw plugin");
        }

        cspStorageCode = configuration.getValue(CSPKeys.CspConfigurationKeys.STORAGE_CODE.value);
        if (TextUtils.isEmpty(cspStorageCode)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.STORAGE_CODE.value +
                    " is missing or empty for CSP Raw plugin");
        }

        cspRawVersion = configuration.getValue(CSPKeys.CspConfigurationKeys.RAW_VERSION.value);
        if (TextUtils.isEmpty(cspRawVersion)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.RAW_VERSION.value +
                    " is missing or empty for CSP Raw plugin");
        }

        trackingId = configuration.getValue(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
        if (TextUtils.isEmpty(trackingId)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value +
                    " is missing or empty for CSP Raw plugin");
        }

        customPolicy = configuration.getValue(CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value);
        if (TextUtils.isEmpty(customPolicy)) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value +
                    " is missing or empty for CSP plugin");
        } else {
            // The application id is handed to AnalyticsContext before the value is validated, so
            // this runs whenever the value matches TRUE.
            if ("TRUE".equalsIgnoreCase(customPolicy)) {
                AnalyticsContext.getContext().setCustomPolicyApplicationId(applicationId);
            }
            // Only TRUE or FALSE in any letter case passes; for example "yes" throws here.
            if (!(customPolicy.equalsIgnoreCase("TRUE") || customPolicy.equalsIgnoreCase("FALSE"))) {
                throw new InitializationException("Mandatory field " +
                        CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value +
                        " should be TRUE/FALSE for CSP Raw plugin");
            }
        }
        // Index list is read last and defines both the header field names and the order of values
        // in every raw record.
        initializeDataIndexes(configuration);
    }

    /**
     * Builds and connects a client; the outcome arrives asynchronously through
     * cspServiceConnectionListener, which onFailure also uses to call this again for retries.
     */
    private void initializeCSPClient(Context context) {
        try {
            CspApiClient.Builder builder = new CspApiClient.Builder(context);
            builder.addApi(CspServices.API);

            // Register a listener to receive connection state events.
            builder.addConnectionListener(cspServiceConnectionListener);

            // Create client.
            mCspApiClient = builder.build();

            // Connect to the CSP services.
            mCspApiClient.connect();
        }           
   catch (EnrollmentException e) {
                // On enrollment failure mCspApiClient keeps its previous value, which is null
                // after a failed or stopped connection, so events keep being cached.
                logging(e.getMessage());
            }
    }

    private void initializeDataIndexes(IConfiguration configuration)
            throws InitializationException {
        List<String> indexes = configuration.getValues(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        // An empty list is rejected as well, since a header with no fields would give records with
        // no values.
        if (indexes == null || indexes.size() == 0) {
            throw new InitializationException("Mandatory field " +
                    CSPKeys.CspConfigurationKeys.DATA_INDEXES.value +
                    " is missing or empty for CSP Raw plugin");
        } else {
            mCSPDataIndexing = indexes;
        }
    }

    private void initializeClientID() {
        clientIDManager = new ClientIDManager(mContext);
        // Passes this plugin as the callback, so onClientIdReceived stores the id and tries a
        // cache flush.
        clientIDManager.getClientId(this);
    }

    private void addTrackerID(Map<String, String> data) {
        data.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackingId);
    }

    private void addDataSource(Map<String, String> data) {
        data.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
    }

    private Map<String, String> addVersion(Map<String, String> data) {

        String version = AnalyticsContext.getContext().getVersion();
        if (!TextUtils.isEmpty(version)) {
            data.put(CSPKeys.CSPHighLevelKeys.CONFIGURATION_VERSION.value, version);
        }
        return data;
    }

    private Map<String, String> validateDebugOrRelease(Map<String, String> data) {

        if (AnalyticsContext.getContext().isDebug()) {
            data.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return data;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Called from both onClientIdReceived and onSuccess.
     */
    private void dispatchCacheData() {
        dispatchAllCacheEvents();
    }

    private void cacheEventLocally(Map<String, String> data) {
        if (data != null) {
            if (mEventCache.size() <= MAX_CACHE_THRESHOLD) {
                mEventCache.add(data);
            } else {
                logging("Reached Max Threshold of event caching");
            }
        }
    }

    private void dispatchAllCacheEvents() {
        // Leaves the cache untouched when not ready; a later readiness callback flushes it.
        if (mEventCache == null || mCspApiClient == null || !mCspApiClient.isConnected() || clientId == null) {
            return;
        }
        for (final Map<String, String> data : mEventCache) {
            // Each cached map is fed back through send; its EVENT_CACHED marker is what
            // addDefaultAttributes removes on this second pass.
            send(new ITrackingItem() {
                @Override
                public Map<String, String> getData() {
                    return data;
                }
            });
        }
        // Cleared after the loop, not per item, so the list is not changed while it is being
        // iterated.
        mEventCache.clear();
    }

    /**
     * Produces a root object holding an event object with app id, event type, comma-joined field
     * names, current time in milliseconds as a string, storage code, raw version and a true/false
     * hashed flag.
     */
    private String getJSONHeader(String eventType, String cspStorageCode, List<String> header) {
        JSONObject json = new JSONObject();

        try {
            JSONObject event = new JSONObject();
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value, applicationId);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value, eventType);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_FIELD_NAME.value, getHeaderKeys(header));
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value, cspStorageCode);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_RAW_VERSION.value, cspRawVersion);
            // Both branches of the key choice give the same key; only the value follows isHashed.
            event.put((AnalyticsContext.getContext().isHashed() ? CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value : CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value), (AnalyticsContext.getContext().isHashed() ? "true" : "false"));

            json.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_ROOT_EVENT.value, event);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Wraps dispatchToCsp so any runtime failure becomes a false result instead of reaching the
     * caller.
     */
    private boolean logEvents(Map<String, String> data, String cspEventType, String cspStorageCode, List<String> indexing) {

        boolean flag = true;
        try {
            dispatchToCsp(data, cspEventType, cspStorageCode, indexing);
        } catch (Exception exc) {
            logging(exc.getMessage());
            flag = false;
        }
        return flag;
    }

    private void dispatchToCsp(Map<String, String> data, String cspEventType, String cspStorageCode, List<String> indexing) {
        // Empty or null data is skipped silently, and logEvents still returns true for it.
        if (data == null || data.size() == 0) {
            return;
        }
        final String rawData = validateEventDataFromIndexes(indexing, data);
        logging("after::" + rawData);
        // The header is built from the same index list as the raw line, which keeps field names
        // and values aligned by position.
        String header = getJSONHeader(cspEventType, cspStorageCode, indexing);
        logging("after::Header" + header);
        // The request is asynchronous; its result is only logged, never retried or returned to
        // post.
        CspRequests.postRawEvent(mCspApiClient, header, rawData)
                .setResultCallback(new ResultCallback<ListAttribute>() {

                    @Override
                    public void onResult(ListAttribute pr) {
                        if (!pr.getStatus().isSuccess()) {
                            logging(pr.getErrorInfo().getMessage());
                        } else {
                            logging("CSP data successfully post from Analytic library.");
                        }
                    }
                });
    }

    private void getPolicy() {
        // Only sends the request; no result is read here.
        CspRequests.getPolicy(mCspApiClient, applicationId);
    }

 /**
  * Sends policy parameters shaped as keepoldpolicy plus additional_info holding app_ver, the given
  * attributes, and category; with null it sends only app_ver and category.
  */
 private void setCSPParams(Map<String, String> customAttributes) {
    JSONObject params = new JSONObject();
    try {
        params.put("keepoldpolicy", "true");
        
        JSONObject additionalInfo = new JSONObject();
        
        // Written before the custom attributes, so a custom key named app_ver replaces the device
        // value.
        additionalInfo.put("app_ver", DeviceUtils.getInstance().getApplicationVersion(mContext));
        
        if (customAttributes != null) {
            for (Map.Entry<String, String> entry : customAttributes.entrySet()) {
                additionalInfo.put(entry.getKey(), entry.getValue());
            }
        }
        
        // Written after the custom attributes, so category is always analytics even if one was
        // passed in.
        additionalInfo.put("category", CSP_CATEGORY);

        params.put("additional_info", additionalInfo);
        
    } catch (JSONException e) {
        logging(e.getMessage());
    }

    CspRequests.setPolicyParams(
            mCspApiClient,
            applicationId,
            PolicyType.SERVER_CUSTOM_POLICY.toString(),
            params.toString(),
            false);
}


    private void registerEvent() {
        // Shared-preference flag so registration happens once per install; FALSE or no value both
        // lead to a new attempt.
        if (!"TRUE".equalsIgnoreCase(Utility
                .getStringDataFromSharedPref(mContext, SharedPackageName,
                        CONFIG_KEY))) {
            // Saved as TRUE before the request so a second connect while it is pending does not
            // register again; the callback then writes the real outcome.
            Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "TRUE");
            JSONObject eventOptions = new JSONObject();
            try {
                eventOptions.put("eventcategory", CSP_EVENT_CATEGORY);
                eventOptions.put("eventid", EVENT_ID);
                eventOptions.put("intent_filter", CSP_INTENT_FILTER);
                eventOptions.put("reciever", CustomPolicyBroadcastReceiver.class.getName());
            } catch (JSONException e) {
                logging(e.getMessage());
            }

            CspRequests.registerEvent(mCspApiClient, applicationId, eventOptions.toString(), "")
                    .setResultCallback(new ResultCallback<CounterAttribute>() {
                        @Override
                        public void onResult(CounterAttribute result) {
                            if (result.getStatus().isSuccess()) {
                                Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "TRUE");
                            } else {
                                // A failed registration stores FALSE, so the next onSuccess tries
                                // again.
                                Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "FALSE");
                            }
                        }
                    });
        }
    }

    /**
     * Joins names with commas and drops the trailing one, e.g. [a, b, c] gives "a,b,c"; null or
     * empty gives "".
     */
    private String getHeaderKeys(List<String> headerKeys) {
        StringBuilder mHeaderKey = new StringBuilder();
        if (headerKeys != null) {
            for (String eachKey : headerKeys) {
                mHeaderKey.append(eachKey).append(",");
            }
            if (mHeaderKey.length() > 0) {
                mHeaderKey.deleteCharAt(mHeaderKey.length() - 1);
            }
        }
        return mHeaderKey.toString();
    }

    /**
     * Builds one value per index in list order, with an empty slot for missing keys; e.g. indexes
     * [a, b, c] with data {a=1, c=3} gives 1, separator, empty, separator, 3.
     */
    private String validateEventDataFromIndexes(List<String> indexes, Map<String, String> data) {
        StringBuilder rawData = new StringBuilder();
        if (indexes != null) {
            for (String each : indexes) {
                if (data.containsKey(each)) {
                    rawData.append(data.get(each));
                }
                // Appended even for missing keys so later values keep their column position.
                rawData.append(ATTRIBUTE_SEPARATOR);
            }
            if (rawData.length() > 0) {
                // Removes only the final separator; a list with one index therefore gives just
                // that value.
                rawData.deleteCharAt(rawData.length() - 1);
            }
        }
        return rawData.toString();
    }

    private void logHashAttributeMaps(Map<String, String> data) {
        // Only maps carrying this key are split; hashingManager builds one map per attribute group
        // and each is sent as its own record.
        if (data.containsKey("IsAttributeMap")) {
            if (hashingManager != null) {
                List<Map<String, String>> multipleMaps = hashingManager.createAttributeMap(data, applicationId);
                for (Map<String, String> hashMap : multipleMaps) {
                    logHashedEvents(hashMap);
                }
            }
        }
    }

    private boolean logHashedEvents(Map<String, String> data) {
        if (hashingManager != null) {
            try {
                // The hashed event type is passed for both the event type and the storage code,
                // with the hashed index list defining field order.
                dispatchToCsp(data, hashingManager.getHashedAttributeEventType(),
                        hashingManager.getHashedAttributeEventType(), hashingManager.getHashedIndex());
            } catch (Exception exc) {
                logging(exc.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty map when no id is known, so putAll in addDefaultAttributes adds nothing.
     */
    private Map<String, String> getClientId() {
        Map<String, String> mData = new HashMap<String, String>();
        if (clientId != null) {
            mData.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientId.getClientId());
            mData.put(CSPKeys.CSPHighLevelKeys.LIMITED_AD_TRACKING.value,
                    String.valueOf(clientId.isLimitAdTrackingEnabled()));
            // Provider is stored through String.valueOf, so a null provider becomes the text null.
            mData.put(CSPKeys.CSPHighLevelKeys.DEVICE_ID_PROVIDER.value, String.valueOf(clientId.getProvider()));
        }
        return mData;
    }

    private void updateCustomPolicyParams(Map<String, String> data) {
        Map<String, String> customAttributes = new HashMap<String, String>();
        // Keys of this map are incoming attribute names and values are the policy parameter names;
        // e.g. an entry tier to t with data containing tier=gold adds t=gold.
        Map<String, String> keyValueMap = getKeyMapScope();

        for (Map.Entry<String, String> map : keyValueMap.entrySet()) {
            if (data.containsKey(map.getKey())) {
                customAttributes.put(map.getValue(), data.get(map.getKey()));
            }
        }
        // Called even when no key matched, which sends the same parameters as setCSPParams(null).
        setCSPParams(customAttributes);
    }

    // Connection listeners from CSP service
    public ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        @Override
        public void onFailure(ConnectionResult pr) {
            logging("CspApiClient onFailure" + pr.getStatusMessage());
            // Each callback detaches this listener from the wrapper; only the retry branch
            // attaches it again before building a new client.
            cspServiceConnectionListener.setServiceConnectionListener(null);
            try {
                mCspApiClient = null;
                // Counter starts at 0 and is compared before incrementing, so values 0 through 3
                // pass: up to four reconnects after the first failure.
                if (numberOfAttemptToInitCSPClient <= MAX_NUMBER_OF_ATTEMPT_TO_INIT_CSP_CLIENT) {
                    numberOfAttemptToInitCSPClient++;
                    cspServiceConnectionListener.setServiceConnectionListener(this);
                    initializeCSPClient(mContext);
                } else {
                    return;
                }
            } catch (Exception exc) {
                return;
            }
        }

        @Override
        public void onStop(ConnectionResult pr) {
            logging("CspApiClient onStop" + pr.getStatusMessage());
            // Nulling the client makes addDefaultAttributes cache events again and blocks
            // dispatchAllCacheEvents.
            mCspApiClient = null;
            cspServiceConnectionListener.setServiceConnectionListener(null);
        }

        @Override
        public void onSuccess(ConnectionResult pr) {
            cspServiceConnectionListener.setServiceConnectionListener(null);
            logging("CspApiClient Connected" + pr.getStatusMessage());
            // Policy parameters, event registration and policy fetch are sent on each successful
            // connect, before the cache is flushed.
            if (customPolicy.equalsIgnoreCase("TRUE")) {
                setCSPParams(null);
                registerEvent();
                getPolicy();
            }
            // Sends events cached while disconnected; does nothing if the client id has not
            // arrived yet.
            dispatchCacheData();
        }
    };

    /**
     * Must stay declared after serviceConnectionListener, since instance initializers run in
     * textual order and this one reads that field.
     */
    public CSPServiceConnectionListener cspServiceConnectionListener = new
            CSPServiceConnectionListener(serviceConnectionListener);

    /**
     * Output only when AnalyticsContext reports debug mode, so release builds drop every failure
     * message here.
     */
    private void logging(String msg) {
        if (AnalyticsContext.getContext().isDebug()) {
            Log.i(TAG, msg);
        }
    }
}
