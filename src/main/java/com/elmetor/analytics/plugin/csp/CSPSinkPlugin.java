package com.elmetor.analytics.plugin.csp;

import csp.api.sdk.connection.client.CspApiClient;
import csp.api.sdk.connection.client.ConnectionResult;
import app.exceptions.EnrollmentException;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import csp.api.sdk.connection.listener.ResultCallback;
import csp.sdk.core.services.CspServices;
import csp.sdk.core.services.CspServices.CspRequests;
import app.constants.PolicyType;
import app.model.ListAttribute;
import app.model.TimerAttribute;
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

public class CSPSinkPlugin extends TelemetrySink implements ClientIDListener {
    public static final String TAG = "CSPSinkPlugin";

    public static final String SharedPackageName = "com.elmetor.analytics.csp";
    public static final String CSP_CATEGORY = "analytics";
    public static String applicationId;
    public static final String EVENT_CACHED = "Event Cached";
    public static final int MAX_CACHE_THRESHOLD = 100;

    public static final String CSP_EVENT_CATEGORY= "core";
    public static final String EVENT_ID= "custompolicyrefresh.analytics";
    public static final String CSP_INTENT_FILTER= "com.elmetor.analytics.plugin.csp.ConfigurationBroadcaster_v2";
    public static final String KEEP_POLICY = "true";
    public static final String CONFIG_KEY = "register_event_v2";

    public static final String DATA_SOURCE = "app";
    public static final char ATTRIBUTE_SEPARATOR = '\u0001';

    public String cspEventType;
    public String trackingId;
    public String customPolicy;

    public String cspRawVersion;

    public IClientIDManager clientIDManager;
    public ClientId clientId;
    public CspApiClient mCspApiClient;
    public List<String> mCSPDataIndexing;
    public CSPServiceConnectionListener cspServiceConnectionListener;
    public HashingManager hashingManager;

    public final int MAX_NUMBER_OF_ATTEMPT_TO_INIT_CSP_CLIENT = 3;

    public int numberOfAttemptToInitCSPClient = 0;

    public List<Map<String, String>> mEventCache = new ArrayList<>();

    public ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        @Override
        public void onSuccess(ConnectionResult connectionResult) {
            logging("CspApiClient Connected"+ connectionResult.getStatusMessage());
            cspServiceConnectionListener.setServiceConnectionListener(null);
            if(customPolicy.equalsIgnoreCase("TRUE")) {
                setCSPParams(null);
                registerEvent();
                getPolicy();
            }
            dispatchCacheData();

        }

        @Override
        public void onFailure(ConnectionResult connectionResult) {

            try {
                logging("CspApiClient onFailure"+ connectionResult.getStatusMessage());
                cspServiceConnectionListener.setServiceConnectionListener(null);
                mCspApiClient = null;

                // Retry connecting to the CSP service a limited number of times
                if(numberOfAttemptToInitCSPClient <= MAX_NUMBER_OF_ATTEMPT_TO_INIT_CSP_CLIENT) {
                    numberOfAttemptToInitCSPClient++;
                    cspServiceConnectionListener.setServiceConnectionListener(this);
                    initializeCSPClient(mContext);
                }

            } catch ( Exception e) {
                logging(e.getMessage());
            }
        }

        @Override
        public void onStop(ConnectionResult connectionResult) {
            logging("CspApiClient onStop"+ connectionResult.getStatusMessage());
            mCspApiClient = null;
            cspServiceConnectionListener.setServiceConnectionListener(null);
        }
    };

    public CSPSinkPlugin(Context context, IConfiguration configuration) {
        super(context, configuration);
        cspServiceConnectionListener = new CSPServiceConnectionListener(serviceConnectionListener);
        initializeClientID();
        initializeCSPClient(context);
        hashingManager = AnalyticsContext.getContext().getHashingManager();
    }

    @Override
    public Map<String, String> transform(Map<String, String> embeddedData) {
        return super.transform(embeddedData);
    }

    @Override
    public Map<String, String> defaultKeyMap() {
        return new HashMap<>();
    }

    @SneakyThrows
    @Override
    public void initializeOptions(IConfiguration configuration) {
        applicationId = configuration.getValue(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
        if (TextUtils.isEmpty(applicationId))
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.APPLICATION_ID.value
                    + " is missing or empty for CSP plugin");

        cspEventType = configuration.getValue(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
        if (TextUtils.isEmpty(cspEventType))
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.EVENT_TYPE.value
                    + " is missing or empty for CSP plugin");

        trackingId = configuration.getValue(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
        if (TextUtils.isEmpty(trackingId))
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value
                    + " is missing or empty for CSP plugin");

        customPolicy = configuration.getValue(CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value);

        if (TextUtils.isEmpty(customPolicy))
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value
                    + " is missing or empty for CSP plugin");

        if("TRUE".equalsIgnoreCase(customPolicy))
            AnalyticsContext.getContext().setCustomPolicyApplicationId(applicationId);

        String rawVersion = configuration.getValue(CSPKeys.CspConfigurationKeys.RAW_VERSION.value);

        cspRawVersion = TextUtils.isEmpty(rawVersion) ? "1" : rawVersion;

        if((!customPolicy.equalsIgnoreCase("TRUE")) && (!customPolicy.equalsIgnoreCase("FALSE")))
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value
                    + " should be TRUE/FALSE for CSP plugin");

        initializeDataIndexes(configuration);
    }

    @Override
    public Map<String, String> addDefaultAttributes(Map<String, String> eventData) {
        if (!(mCspApiClient == null || !mCspApiClient.isConnected() || clientId == null)) {
            eventData.remove(EVENT_CACHED);
            Map<String, String> orderedEventData = new HashMap<>();
            orderedEventData = validateDebugOrRelease(orderedEventData);
            orderedEventData = addTrackerID(orderedEventData);
            orderedEventData = addDataSource(orderedEventData);
            orderedEventData = addVersion(orderedEventData);
            orderedEventData.putAll(getClientId());

            if(AnalyticsContext.getContext().isHashed() && hashingManager!=null){
                orderedEventData=hashingManager.applyHash(orderedEventData,true);
            }

            orderedEventData.putAll(eventData);
            if(AnalyticsContext.getContext().isHashed() && hashingManager!=null){
                logHashAttributeMaps(orderedEventData);
            }
            return super.addDefaultAttributes(orderedEventData);
        }

        // Not connected yet: keep the event until the CSP service and client id are available
        logging("CSP service is not initialize");
        if (!eventData.containsKey(EVENT_CACHED)){
            eventData.put(EVENT_CACHED, "true");
            cacheEventLocally(eventData);
        }

        return eventData;
    }

    @Override
    public boolean userAttribute(Map<String, String> userData) {
        if (userData == null || userData.size() == 0)
            return false;

        if (userData.containsKey(EVENT_CACHED))
            return false;
        if (customPolicy.equalsIgnoreCase("TRUE"))
            updateCustomPolicyParams(userData);
        logging("after:: " + (new JSONObject(userData)).toString());
        return  true;
    }

    @Override
    public boolean post(Map<String, String> eventData) {
        if (eventData.containsKey(EVENT_CACHED))
            return false;

        Map<String, String> orderedEventData = eventData;
        orderedEventData = validateEventDataFromIndexes(orderedEventData, mCSPDataIndexing);
        return logEvents(orderedEventData, cspEventType);
    }

    @Override
    public void onClientIdReceived(ClientId clientId) {
        this.clientId = clientId;
        dispatchCacheData();
    }

    private void initializeClientID() {
        clientIDManager = new ClientIDManager(mContext);
        clientIDManager.getClientId(this);
    }

    private void initializeCSPClient(Context context) {
        try {
            CspApiClient.Builder builder = new CspApiClient.Builder(context);
            builder.addApi(CspServices.API);
            builder.addConnectionListener(cspServiceConnectionListener);
            mCspApiClient = builder.build();
            mCspApiClient.connect();
        } catch (EnrollmentException e) {
            logging(e.getMessage());
        }
    }

    private Map<String, String> getClientId() {
        Map<String, String> clientIDMap = new HashMap<>();
        if(clientId != null) {
            clientIDMap.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientId.getClientId());
            clientIDMap.put(CSPKeys.CSPHighLevelKeys.LIMITED_AD_TRACKING.value, String.valueOf(clientId.isLimitAdTrackingEnabled()));
            clientIDMap.put(CSPKeys.CSPHighLevelKeys.DEVICE_ID_PROVIDER.value, String.valueOf(clientId.getProvider()));
        }
        return clientIDMap;
    }

    private Map<String, String> addTrackerID(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackingId);
        return eventData;
    }

    private Map<String, String> addDataSource(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
        return eventData;
    }

    private Map<String, String> addVersion(Map<String, String> eventData) {
        final String version = AnalyticsContext.getContext().getVersion();
        if (!TextUtils.isEmpty(version)) {
            eventData.put(CSPKeys.CSPHighLevelKeys.CONFIGURATION_VERSION.value, version);
        }
        return eventData;
    }

    private Map<String, String> validateDebugOrRelease(Map<String, String> eventData) {
        if (AnalyticsContext.getContext().isDebug()) {
            eventData.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return eventData;
    }

    private void initializeDataIndexes(IConfiguration configuration) throws InitializationException {
        List<String> values = configuration.getValues(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        if (values == null || values.size() == 0)
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.DATA_INDEXES.value
                    + " is missing or empty for CSP plugin");

        mCSPDataIndexing = values;
    }

    private Map<String, String> validateEventDataFromIndexes(Map<String, String> eventData, List<String> indexing) {
        Map<String, String> filteredEventData = new HashMap<>();
        if (indexing != null) {
            for (String index : indexing) {
                if (eventData.containsKey(index)) {
                    filteredEventData.put(index, eventData.get(index));
                }
            }
        }

        return filteredEventData;
    }

    private boolean logEvents(Map<String, String> eventData, String eventType) {
        try {
            dispatchToCsp(eventData, eventType);
        } catch (Exception e) {
            logging(e.getMessage());
            return false;
        }

        return true;
    }

    private synchronized void cacheEventLocally(Map<String,String> eventToCache){
        if(eventToCache != null){
            if(mEventCache.size()<= MAX_CACHE_THRESHOLD)
                mEventCache.add(eventToCache);
            else
                logging("Reached Max Threshold of event caching");

        }
    }

    private void dispatchCacheData(){
        dispatchAllCacheEvents();
    }

    private synchronized void dispatchAllCacheEvents(){
        if(mEventCache != null && mCspApiClient!=null && mCspApiClient.isConnected() && clientId != null){
            for(Map<String,String> eventData : mEventCache){
                send(new ITrackingItem() {
                    @Override
                    public Map<String, String> getData() {
                        return eventData;
                    }
                });
            }
            mEventCache.clear();
        }
    }

    private void dispatchToCsp(Map<String, String> eventData, String eventType) {
        if (eventData != null && eventData.size() != 0) {

            String request = getGenAppEventJson(eventData, eventType);
            logging("after::" + request);

            CspRequests.sendEvent(mCspApiClient, request).setResultCallback(new ResultCallback<TimerAttribute>() {
                @Override
                public void onResult(TimerAttribute cspCspPost) {
                    if (cspCspPost.getStatus().isSuccess()) {
                        logging("CSP data successfully post from Analytic library.");
                    } else {
                        logging(cspCspPost.getErrorInfo().getMessage());
                    }
                }
            });
        }
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private void logging(String msg) {
        if (AnalyticsContext.getContext().isDebug())
            Log.i(TAG, msg);
    }

    private void getPolicy() {
        CspRequests.getPolicy(mCspApiClient, applicationId);
    }

    private void setCSPParams(Map<String, String> customPolicyParams) {
        JSONObject params = new JSONObject();

        try {
            params.put("keepoldpolicy", KEEP_POLICY);
            JSONObject additionalInfo = new JSONObject();
            additionalInfo.put("app_ver", DeviceUtils.getInstance().getApplicationVersion(mContext));
            if(customPolicyParams != null)
                for (Map.Entry<String, String> newEntry : customPolicyParams.entrySet()) {
                    additionalInfo.put(newEntry.getKey(), newEntry.getValue());
                }
            additionalInfo.put("category", CSP_CATEGORY);

            params.put("additional_info", additionalInfo);
        } catch (JSONException e) {
            logging(e.getMessage());
        }

        CspRequests.setPolicyParams(mCspApiClient, applicationId, PolicyType.SERVER_CUSTOM_POLICY.toString(), params.toString(),false);
    }

    private void updateCustomPolicyParams(Map<String, String> userData) {
        Map<String, String> customPolicyParams = new HashMap<>();

        Map<String, String> map = getKeyMapScope();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (userData.containsKey(entry.getKey())) {
                customPolicyParams.put(entry.getValue(), userData.get(entry.getKey()));
            }
        }

        setCSPParams(customPolicyParams);
    }

    private void registerEvent() {
        String registerEvent = Utility.getStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY);
        boolean isRegisterEvent = "TRUE".equalsIgnoreCase(registerEvent);

        if (!isRegisterEvent) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("eventcategory", CSP_EVENT_CATEGORY);
                jsonObject.put("eventid", EVENT_ID);
                jsonObject.put("intent_filter", CSP_INTENT_FILTER);
                jsonObject.put("reciever", CustomPolicyBroadcastReceiver.class.getName());
            } catch (JSONException e) {
                logging(e.getMessage());
            }

            String data = jsonObject.toString();

            CspRequests.registerEvent(mCspApiClient, applicationId, data,"").setResultCallback(new ResultCallback<CounterAttribute>() {
                @Override
                public void onResult(CounterAttribute registrationResult) {
                    if (registrationResult.getStatus().isSuccess()) {
                        Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "TRUE");
                    }
                }
            });
        }
    }

    private String getGenAppEventJson(Map<String, String> eventData, String eventType) {
        JSONObject details = new JSONObject();

        try {
            JSONObject event = new JSONObject();

            event.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_APPLICATION_ID.value, applicationId);
            event.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TYPE.value, eventType);
            event.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TIMESTAMP.value, String.valueOf(getCurrentTime()));

            event.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value,AnalyticsContext.getContext().isHashed() ? "true":"false");

            JSONObject eventDetails = getEventDataInJson(eventData);

            event.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_DATA.value, eventDetails);

            details.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT.value, event);
        } catch (JSONException ignore) {
        }

        return details.toString();
    }

    private void logHashAttributeMaps(Map<String, String> eventData){
        if(eventData.containsKey("IsAttributeMap")){
            if(hashingManager!=null){
                List<Map<String, String>> attributeMaps = hashingManager.createAttributeMap(eventData, applicationId);
                for (Map<String,String> map:attributeMaps) {
                    logHashedEvents(map);
                }
            }
        }
    }

    private boolean logHashedEvents(Map<String, String>eventData) {
        if(hashingManager!=null){
            try {
                dispatchToCspRaw(eventData,hashingManager.getHashedAttributeEventType(),hashingManager.getHashedAttributeEventType(),hashingManager.getHashedIndex());
            } catch (Exception e) {
                logging(e.getMessage());
                return false;
            }
        }

        return true;
    }

    private void dispatchToCspRaw(Map<String, String>eventData, String eventType, String dataTemplate, List<String> headerKeys) {
        String body = validateRawEventDataFromIndexes(headerKeys, eventData);
        logging("after::" + body);
        String request = getJSONHeader(eventType, dataTemplate, headerKeys);
        logging("after::Header" + request);

        CspRequests.postRawEvent(mCspApiClient, request, body).setResultCallback(new ResultCallback<ListAttribute>() {
            @Override
            public void onResult(ListAttribute cspCspPost) {
                if (cspCspPost.getStatus().isSuccess()) {
                    logging("CSP data successfully post from Analytic library.");
                } else {
                    logging(cspCspPost.getErrorInfo().getMessage());
                }
            }
        });

    }

    private String validateRawEventDataFromIndexes(List<String> indexes, Map<String, String> eventData) {
        StringBuilder rawEvent = new StringBuilder();
        if (indexes != null) {
            for (String index : indexes) {

                if (eventData.containsKey(index))
                    rawEvent.append(eventData.get(index));

                rawEvent.append(ATTRIBUTE_SEPARATOR);
            }
            if (rawEvent.length() > 0)
                rawEvent.deleteCharAt(rawEvent.length() - 1);
        }
        return rawEvent.toString();
    }

    private String getJSONHeader(String eventType, String storageCode, List<String> indexes) {
        JSONObject details = new JSONObject();

        try {
            JSONObject event = new JSONObject();

            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value, applicationId);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value, eventType);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_FIELD_NAME.value, getHeaderKeys(indexes));
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value, storageCode);
            event.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_RAW_VERSION.value, cspRawVersion);

            details.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_ROOT_EVENT.value, event);
        } catch (JSONException ignore) {
        }

        return details.toString();
    }

    private String getHeaderKeys(List<String> keys) {
        StringBuilder keyString = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                keyString.append(key);
                keyString.append(",");
            }

            if (keyString.length() > 0)
                keyString.deleteCharAt(keyString.length() - 1);
        }
        return keyString.toString();
    }

    private JSONObject getEventDataInJson(Map<String, String> eventData) {
        if (eventData == null)
            return new JSONObject();

        return new JSONObject(eventData);
    }
}
