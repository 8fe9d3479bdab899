/*
 * Exposes a process-wide client that turns caller JSON strings into enrollment, service discovery,
 * policy, event reporting and event registration calls. Each public async method submits a
 * Runnable to a shared thread pool. The Runnable checks its inputs, calls the matching synchronous
 * method, fills the given attribute callback with a value, success flag and error info, marks it
 * completed and hands it to SdkManager.notifyResult. Each synchronous method wraps its work in a
 * TelemetryFacade that is flushed in a finally block and marked successful only on its success
 * path. Static fields hold the singleton, the shared Context, the executor and the last
 * registration service, so getInstance must run before any async method can execute work.
 */
package sdk.core.client;

import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import sdk.mobile.core.api.result.ClientResult;
import app.model.CounterAttribute;
import app.model.FlagAttribute;
import app.model.ListAttribute;
import app.model.MapAttribute;
import app.model.NamedAttribute;
import app.model.SessionAttribute;
import app.model.StringAttribute;
import app.model.TimerAttribute;
import app.core.BasePolicyClient;
import app.core.SdkManager;
import app.core.TelemetryFacade;
import app.servicediscovery.CspConfig;
import app.servicediscovery.CspLoadRequest;
import app.servicediscovery.ServiceDiscoveryClient;
import app.event.model.Event;
import app.event.model.EventFormat;
import app.event.model.EventQueue;
import app.concurrent.BackgroundExecutor;
import csp.enrollment.DeviceCallbackStore;
import csp.enrollment.EnrollmentInfo;
import csp.enrollment.EnrollmentState;
import app.enroll.basic.BasicEnrollment;
import csp.enrollment2.ContextEnroller;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.LogCode;
import app.csp.store.EventContext;
import app.csp.store.EventIdentity;
import app.csp.store.IntentRouter;
import app.csp.store.RegistrationComponent;
import app.csp.store.RegistrationService;
import sdk.mobile.core.internal.service.metering.MeteringManager;
import app.policy.CspPolicyClient;
import app.policy.PolicyDefaults;
import app.policy.PolicyMetadata;
import app.policy.custom.CustomPolicyFetcher;
import app.policy.custom.CustomPolicyKey;
import app.policy.custom.CustomPolicyRequest;
import app.policy.custom.PolicyResponse;
import sdk.mobile.core.internal.model.EnrollmentMode;
import app.mobile.sdk.core.common.HttpMethod;
import app.constants.PolicyType;
import app.model.RegexResult;

import android.content.Context;

import app.logging.Logger;
import app.data.CspSetup;
import app.data.DataUtils;
import app.telemetry.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The inherited appId and sourceName fields, set in the constructor, are passed to every
 * TelemetryFacade.setAppInfo call as this client's identity, next to the caller's own app id.
 */
public class CoreClient extends BasePolicyClient {
    /**
     * Tag passed to every Logger call in this class; getLogTag returns the same value.
     */
    public static final String logTag = "a";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance once
     * another thread has published it.
     */
    public static volatile CoreClient instance;
    /**
     * Shared by all instances; each constructor call overwrites it, and every enrollment, policy,
     * discovery and SdkManager lookup below reads it.
     */
    public static Context context;

    /**
     * Created only inside getInstance, so a client built directly with the constructor can run
     * async work only after getInstance has run at least once.
     */
    public static ThreadPoolExecutor executor;
    /**
     * Reassigned on every registerEvent call from RegistrationService.getInstance and left holding
     * the last value fetched.
     */
    public static RegistrationService eventDispatcher;

    /**
     * Stores the Context in the static field rather than per instance, so the latest constructed
     * client decides which Context all instances use.
     */
    public CoreClient(Context context)
    {

        CoreClient.context = context;
        this.appId = "coreapi";
        this.sourceName = "core";

    }

    /**
     * After the first call the Context argument is ignored, because the constructor runs only
     * while instance is still null.
     */
    public static CoreClient getInstance(Context context)
    {
        // The unsynchronized first check avoids taking the class lock on every call once the
        // singleton exists.
        if ( instance == null ) {
            synchronized (CoreClient.class) {
                // double check instance
                if ( instance == null ) {
                    // start up executor service before the instance is published
                    executor = BackgroundExecutor.newThreadPool(10, "SDK API Thread Pool");

                    // The executor is assigned before instance, so any thread that sees a non-null
                    // instance through the second check path also finds a pool to submit to.
                    instance = new CoreClient(context);

                }
            }
        }

        return instance;
    }

    /**
     * Static bridge used by reportClientEventAsync, passing CoreClient.this so the Runnable calls
     * the instance method of the client that scheduled it.
     */
    public static boolean reportClientEventFor(CoreClient coreClient, String eventData)
    {
        return coreClient.reportClientEvent(eventData);

    }

    /**
     * Static bridge used by reportRawEventAsync; the boolean comes straight from reportRawEvent.
     */
    public static boolean reportRawEventFor(CoreClient coreClient, String jsonHeaders, String rawData)
    {
        return coreClient.reportRawEvent(jsonHeaders, rawData);

    }

    /**
     * Static bridge used by getCustomPolicyAsync; the EnrollmentException from getCustomPolicySync
     * propagates unchanged.
     */
    public static PolicyResponse getCustomPolicyFor(CoreClient coreClient, String params) throws EnrollmentException
    {
        return coreClient.getCustomPolicySync(params);

    }

    public static String getLogTag() { return logTag; }
    public static Context getContext() { return context; }

    /**
     * Unlike the other async methods, both the invalid-input branch and the normal branch fall
     * through to a single notifyResult call at the end of the Runnable, so the callback is
     * notified exactly once per run.
     */
    public void getAppInfoAsync(final String jsonRouterInfo, final StringAttribute callback)
    {
        Logger.info(logTag, "getAppInfoAsync()");
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                Logger.info(logTag, "getAppInfoAsync in run()");
                // An empty or missing router JSON is rejected before any initialization or network
                // work is attempted.
                if (!DataUtils.isNotEmpty(jsonRouterInfo)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                }
                else {
                    try {
                        String result = getAppInfoSync(jsonRouterInfo);
                        // An empty discovery result is split into two error types by checking
                        // connectivity: with a null Context, or with the network reported
                        // available, it counts as an API failure, and only a known-offline device
                        // gets the NETWORK error.
                        if (!DataUtils.isNotEmpty(result)) {
                            Logger.error(logTag, "Invalid get app info response :" + result);
                            if (getContext() == null || NetworkUtils.isNetworkAvailable(getContext())) {
                                callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "API Failed"));
                            }
                            else {
                                callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.NETWORK, "Network Not Available"));
                            }
                            callback.setSuccess(false);

                        }
                        else {
                            callback.setValue(result);
                            callback.setSuccess(true);
                        }
                    } catch (EnrollmentException ex) {
                        callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, ex.getErrorDescription()));
                        callback.setSuccess(false);
                    }

                    callback.setCompleted(true);
                    Logger.info(logTag, "Notifying result to :" + callback);
                }

                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * Runs getDeviceIdSync on the pool; a null or empty id is reported as "API Failed", while a
     * thrown EnrollmentException passes its own description through.
     */
    public void getDeviceIdAsync(final String targetAppId, final SessionAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // CspSetup.isValidString is the validity rule for app ids here, while free-form
                // strings elsewhere only need DataUtils.isNotEmpty.
                if (!CspSetup.isValidString(targetAppId)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }
                try
                {
                    String  result = getDeviceIdSync(targetAppId);
                    if (result == null || result.isEmpty() ) {
                        callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "API Failed"));
                        callback.setSuccess(false);
                    }
                    else {
                        callback.setSuccess(true);
                        callback.setValue(result);
                    }
                }
                catch (EnrollmentException ex) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, ex.getErrorDescription()));
                    callback.setSuccess(false);
                }
                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * Same pattern as getDeviceIdAsync, but an empty policy string from getPolicySync yields the
     * "Unable to fetch Policy" error.
     */
    public void getPolicyAsync(final String targetAppId, final FlagAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!CspSetup.isValidString(targetAppId)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }

                try
                {
                    String  result = getPolicySync(targetAppId);
                    if (!DataUtils.isNotEmpty(result) ) {
                        callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Unable to fetch Policy"));
                        callback.setSuccess(false);
                    }
                    else {
                        callback.setValue(result);
                        callback.setSuccess(true);
                    }
                }
                catch (EnrollmentException ex) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, ex.getErrorDescription()));
                    callback.setSuccess(false);
                }
                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }


    /**
     * The targetAppId argument is the full JSON request for getCustomPolicySync, not a bare id, so
     * only emptiness is checked here and the parsing happens in the sync method.
     */
    public void getCustomPolicyAsync(final String targetAppId, final NamedAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils.isNotEmpty(targetAppId)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }
                try
                {
                    // On success the callback receives the response body, its headers and its
                    // stale flag, so callers can tell cached data from fresh data.
                    PolicyResponse  r = getCustomPolicyFor(CoreClient.this, targetAppId);
                    if (r != null) {
                        callback.setValue(r.getBody());
                        callback.setHeaders(r.getHeaders());
                        callback.setStale(r.isStale());
                        callback.setSuccess(true);
                    }
                    else {
                        callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Failed to fetch Custom Policy"));
                        callback.setSuccess(false);
                    }
                }
                catch (EnrollmentException ex) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI, ex.getErrorDescription()));
                    callback.setSuccess(false);
                }
                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * Success mirrors the boolean from reportClientEvent; a false result carries no detail beyond
     * the generic internal error text.
     */
    public void reportClientEventAsync(final String eventData, final TimerAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils.isNotEmpty(eventData)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }
                if (reportClientEventFor(CoreClient.this, eventData)) {
                    callback.setSuccess(true);
                }
                else {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI,"Internal Client API error"));
                    callback.setSuccess(false);
                }

                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }


    /**
     * Both the header JSON and the raw payload must be non-empty; either one missing gives
     * INVALID_INPUT without calling reportRawEvent.
     */
    public void reportRawEventAsync(final String jsonHeaders, final String rawData, final ListAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils.isNotEmpty(jsonHeaders) || !DataUtils.isNotEmpty(rawData)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }
                if (reportRawEventFor(CoreClient.this, jsonHeaders, rawData)) {
                    callback.setSuccess(true);
                }
                else {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.CLIENTAPI,"Internal Client API error"));
                    callback.setSuccess(false);
                }

                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * registerEvent returns null on success and an error record otherwise, so the error info is
     * copied as is and success is simply r == null.
     */
    public void registerEventAsync(final String ppAppId, final String event, final String eventData, final CounterAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!CspSetup.isValidString(ppAppId) || !DataUtils.isNotEmpty(event)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }

                ClientResult r = registerEvent(ppAppId, event, eventData);
                callback.setErrorInfo(r);
                callback.setSuccess(r == null);
                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * Same null-means-success contract as registerEventAsync, applied to setParamsForApp; the
     * non-empty check on type also keeps the sync method from receiving a null type.
     */
    public void setParamsForAppAsync(final String targetAppId, final String type, final String data, final boolean isGlobal, final MapAttribute callback)
    {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (!CspSetup.isValidString(targetAppId) || !DataUtils.isNotEmpty(type) || !DataUtils.isNotEmpty(data)) {
                    callback.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid Input"));
                    callback.setSuccess(false);
                    callback.setCompleted(true);
                    SdkManager.getInstance(getContext()).notifyResult(callback);
                    return;
                }

                ClientResult r = setParamsForApp(targetAppId, type, data, isGlobal);
                callback.setErrorInfo(r);
                callback.setSuccess(r == null);
                callback.setCompleted(true);
                SdkManager.getInstance(getContext()).notifyResult(callback);


            }
        });
    }

    /**
     * Parses headers plus raw data into a raw-format Event and offers it to the background
     * EventQueue; the result is whether the queue accepted it.
     */
    public final boolean reportRawEvent(String jsonHeaders, String rawData)
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        try {
            // Runs first so the core setup is in place before the event is parsed or queued.
            ensureCoreInitialized();
            Logger.info(logTag, "ReportRawEvent called, jsonHeaders=" + jsonHeaders + "& rawData=" + rawData);
            Event e = new Event(EventFormat.raw, false);
            // A parse failure returns false before any telemetry app info or metric is recorded,
            // so only the flush in finally runs for that record.
            if (!e.loadRawData(jsonHeaders, rawData))
            {
                Logger.warn(logTag, "Failed to load event data passed in report client event");
                return false;
            }

            telemetry.setAppInfo(e.getApplicationId(),
                    sourceName, appId, "McCoreClientImpl.reportRawEventSync");
            // The metric is the combined input size, for example 20 header characters plus 100
            // payload characters gives 120.
            telemetry.trackMetric("McCoreClientImpl.reportRawEventSync", jsonHeaders.length() + rawData.length());

            EventQueue ev = SdkManager.getBackgroundService();
            boolean ret = false;
            // When SdkManager has no background service, ret stays false and the event is dropped,
            // with telemetry marked unsuccessful.
            if (ev != null)
            {
                ret = ev.accepts(e);
            }
            telemetry.setSuccess(ret);

            return ret;
        }
        finally {
            telemetry.flush();
        }

    }
    /**
     * JSON counterpart of reportRawEvent: normalizeAttributes both parses and normalizes the event
     * data before the Event is queued.
     */
    public final boolean reportClientEvent(String eventData)
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        boolean ret = false;
        try {
            ensureCoreInitialized();
            Logger.info(logTag, "ReportEvent called, eventdata=" + eventData);
            Event e = new Event(EventFormat.json, false);
            if (!e.normalizeAttributes(eventData, true))
            {
                Logger.warn(logTag, "Failed to load event data passed in report client event");
                return false;
            }

            telemetry.setAppInfo(e.getApplicationId(),
                    sourceName, appId, "McCoreClientImpl.reportClientEventSync");
            // Records the input length as the metric, for example a 64-character event string
            // gives 64.
            telemetry.trackMetric("McCoreClientImpl.reportClientEventSync", eventData.length());

            EventQueue ev = SdkManager.getBackgroundService();
            ret = false;
            if (ev != null)
            {
                ret = ev.accepts(e);
            }

            telemetry.setSuccess(ret);
            return ret;
        }
        finally {
            telemetry.flush();
        }

    }

    /**
     * Returns false for a null map or one with fewer than count entries, and also when any key or
     * value is null or empty. For example {"a":"1","b":""} fails on the empty value, while an
     * empty map passes when count is 0.
     */
    public final boolean hasValidEntries(HashMap<String, String> attr, int count)
    {
        if (attr == null || attr.size() < count)
        {
            return false;
        }
        for (Map.Entry<String, String> entry : attr.entrySet()) {
            String key = entry.getKey();
            // The value is looked up again through attr.get(key) rather than entry.getValue(); for
            // a HashMap both give the same value for the current entry.
            if (key == null || key.isEmpty() || attr.get(key) == null || attr.get(key).isEmpty()) {
                return false;
            }

        }

        return true;

    }

    /**
     * Router info is used to find the servers available for the PP
     */
    public String getAppInfoSync(String jsonRouterInfo) throws EnrollmentException
    {
        // ensure core is initialized

        TelemetryFacade telemetry = new TelemetryFacade();
        try {
            // Initialization runs before parsing, so even a request that is later rejected
            // triggers the core setup check.
            ensureCoreInitialized();
            Logger.info(logTag, "Core init in getappInfoSync completed");
            final CspLoadRequest loadRequest = new CspLoadRequest();
            if (!loadRequest.load(jsonRouterInfo)) {
                throw new EnrollmentException("AppInfo Seriliazer failed", "AppInfo Seriliazer failed for JSON :" + jsonRouterInfo);
            }
            // Only GET requests are accepted; the comparison ignores case, so "get" and "GET" both
            // pass.
            if (!loadRequest.getOp().equalsIgnoreCase(HttpMethod.GET.getValue())) {
                throw new EnrollmentException("Invalid opCode passed", "Invalid opCode passed :" + jsonRouterInfo);
            }
            // With count 0 the size check never fails on its own, so this only rejects a null map
            // or blank keys or values.
            if (!hasValidEntries(loadRequest.getRoutingParams(), 0)) {
                throw new EnrollmentException("Invalid routing params", "Invalid routing params passed :" + jsonRouterInfo);
            }
            telemetry.setAppInfo(loadRequest.getApplicationId(),
                    sourceName, appId, "McCoreClientImpl.getAppInfoSync");
            telemetry.trackMetric("McCoreClientImpl.getAppInfoSync", jsonRouterInfo.length());

            // A device-id callback is stored only when the request supplies a non-empty one, keyed
            // by the application id.
            if (loadRequest.getDeviceIdCallback().length() > 0) {
                DeviceCallbackStore callbackStore = new DeviceCallbackStore(context);
                callbackStore.saveDeviceCallback(loadRequest.getApplicationId(), loadRequest.getDeviceIdCallback());
            }
            // The request is marked enabled before it is handed to service discovery.
            loadRequest.setEnabled(true);
            ServiceDiscoveryClient sdc = newServiceDiscovery();
            // Service discovery is given this client as its parent before the lookup runs.
            sdc.setParent(this);
            CspConfig info = sdc.getServerInfo(loadRequest);
            // A null discovery result is logged to telemetry under OE_SD_FAILED before the
            // exception, so the failure is recorded even though the caller only sees the
            // exception.
            if (info == null) {

                telemetry.trackErrorId(LogCode.OE_SD_FAILED.getCode(), "SD Failure");
                throw new EnrollmentException("ServiceDiscovery for PP failed", "ServiceDiscovery for PP failed");
            }
            PolicyDefaults defaults = new PolicyDefaults();
            // Offline enrollment permission is read from PolicyDefaults for this app and decides
            // whether the client-id request may fall back to offline fetching.
            boolean shouldTryOffline = defaults.isOfflineEnrollmentAllowed(loadRequest.getApplicationId(), EnrollmentMode.OFFLINE_ENROLLMENT);
            Logger.info(logTag, "Should try offline :" + shouldTryOffline + ": for app id=" + loadRequest.getApplicationId());
            BasicEnrollment basicEnrollment = newClientIdRequest( loadRequest.getApplicationId(), shouldTryOffline);
            String clientId = basicEnrollment.getClientId();
            // Without a client id the discovered config is never returned; the telemetry error
            // records whether offline enrollment was allowed.
            if (clientId == null || clientId.isEmpty()) {

                telemetry.trackErrorId(LogCode.OE_CLIENT_ID_GENERATION_FAILED.getCode(), "clientid generation failed and OfflineEnrollment enabled:"+ shouldTryOffline);
                throw new EnrollmentException("Device Id is null or empty", "Device Id is null or empty");
            }

            ContextEnroller fetcher = new ContextEnroller(context);
            Logger.info(logTag, "Updating app status started");
            // The app status is set to "1" only after both discovery and client-id generation
            // succeeded.
            fetcher.updateAppStatus(loadRequest.getApplicationId(), "1");
            Logger.info(logTag, "Updating app status completed");
            // The generated client id is written into the discovered config, so the returned JSON
            // carries both server info and device id.
            info.setDeviceId(clientId);

            telemetry.setSuccess(true);

            // The regex matches a single backslash, so every backslash character is removed from
            // the JSON; for example a\/b becomes a/b.
            return info.toJsonString().replaceAll("\\\\", "");

        }
        finally {
            telemetry.flush();
        }

    }

    /**
     * Validates the id, asks BasicEnrollment for an enrollment, and returns its token's client id;
     * the status update and success flag happen only after a usable id exists.
     */
    public String getDeviceIdSync(String appId) throws EnrollmentException
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        try {
            if (!CspSetup.isValidString(appId)) {
                Logger.debug(logTag, "app id is invalid");
                throw new EnrollmentException("app id is invalid", "app id is invalid");
            }
            telemetry.setAppInfo(appId,
                    sourceName, this.appId, "McCoreClientImpl.getDeviceIdSync");
            // A fixed metric of 0 is recorded because there is no input payload to measure.
            telemetry.trackMetric("McCoreClientImpl.getDeviceIdSync", 0L);

            PolicyDefaults defaults = new PolicyDefaults();
            boolean shouldTry = defaults.isOfflineEnrollmentAllowed(appId, EnrollmentMode.OFFLINE_ENROLLMENT);

            BasicEnrollment basicEnrollment = newClientIdRequest(appId, shouldTry);
            basicEnrollment.setParent(this);
            EnrollmentInfo info = basicEnrollment.getEnrollment();
            // Any missing link in the chain from info to token to client id is treated as a
            // failure, as is an empty id.
            if (info == null || info.getToken() == null ||  info.getToken().getClientId() == null || info.getToken().getClientId().isEmpty()) {
                telemetry.trackErrorId(LogCode.OE_CLIENT_ID_GENERATION_FAILED.getCode(), "clientid generation failed and OfflineEnrollment enabled:"+ shouldTry);
                // When the enrollment kept an error from its last response, its status and
                // formatted text become the exception fields; otherwise a generic message is used.
                ErrorInfo error = basicEnrollment.getLastResponse();
                if (error != null)
                {
                    throw new EnrollmentException(ErrorFactory.getStatus(error), ErrorFactory.formatError(error));
                }
                else {
                    throw new EnrollmentException("Device Id is null or empty", "Device Id is null or empty");
                }
            }
            // An offline client id is still returned; the offline state is only recorded as a
            // telemetry warning.
            if (info.getEnrollStatus() != null && info.getEnrollStatus().equals(EnrollmentState.OFFLINE.getValue()))
            {
                // client id is in offline mode
                telemetry.trackWarning(LogCode.OE_CLIENT_ID_OFFLINE.getCode(), "returning offline clientid");
            }
            ContextEnroller fetcher = new ContextEnroller(context);
            fetcher.updateAppStatus(appId, "1");
            telemetry.setSuccess(true);
            return info.getToken().getClientId();

        }
        finally {
            telemetry.flush();
        }


    }

    /**
     * Public, non-final factory used by getAppInfoSync and getDeviceIdSync, so a subclass can
     * override it to supply a different BasicEnrollment.
     */
    public BasicEnrollment newClientIdRequest(String appId, boolean offlineFetch)
    {
        return   new BasicEnrollment(context, appId, false, offlineFetch);

    }

    /**
     * Each call builds a new CspPolicyClient with this client as parent; used by getPolicySync and
     * the server-policy branch of setParamsForApp.
     */
    public CspPolicyClient createPolicyClient()
    {
        CspPolicyClient c = new CspPolicyClient(context, true);
        c.setParent(this);
        return c;
    }
    /**
     * Fetches policy data for the app, passing the pending flag that setParamsForApp sets with
     * markPending.
     */
    public String getPolicySync(String appId) throws EnrollmentException
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        try {

            telemetry.setAppInfo(appId,
                    sourceName, this.appId, "McCoreClientImpl.getPolicySync");
            telemetry.trackMetric("McCoreClientImpl.getPolicySync", 0L);


            CspPolicyClient policyClient = createPolicyClient();
            // isPending is true for app ids that setParamsForApp marked after savePolicyRequest
            // returned true.
            String policy = policyClient.getPolicyData(appId, SdkManager.getInstance(context).isPending(appId));
            if (policy == null || policy.isEmpty()) {
                // The policy client's last error, when present, decides the exception status and
                // text; otherwise a generic message is thrown.
                ErrorInfo error = policyClient.getLastError();

                if (error != null)
                {
                    throw new EnrollmentException(ErrorFactory.getStatus(error), ErrorFactory.formatError(error));
                }
                else {
                    throw new EnrollmentException("Unable to fetch Policy", "Unable to fetch Policy");
                }
            }
            telemetry.setSuccess(true);
            return policy;

        }
        finally {
            telemetry.flush();
        }


    }
    /**
     * Parses the JSON key, requires a non-empty category, and fetches through CustomPolicyFetcher;
     * a null response becomes an exception, so a normal return is never null.
     */
    public final PolicyResponse getCustomPolicySync(String params) throws EnrollmentException
    {
        // ensure core is initialized

        TelemetryFacade telemetry = new TelemetryFacade();
        try {
            ensureCoreInitialized();

            final CustomPolicyKey loadRequest = new CustomPolicyKey();
            // Parsing must succeed before the category is checked.
            if (!loadRequest.loadFromJson(params))
            {
                throw new EnrollmentException("Unable to seriliaze input json", "Unable to seriliaze input json :" + params);
            }
            if (loadRequest.getCategory().isEmpty())
            {
                throw new EnrollmentException("Category cannot be empty", "Category cannot be empty");
            }

            telemetry.setAppInfo(loadRequest.getAppId(),
                    sourceName, appId, "McCoreClientImpl.getCustomPolicySync");
            telemetry.trackMetric("McCoreClientImpl.getCustomPolicySync", params.length());

            // The app id is trimmed and the category is trimmed and lowercased, so " Theme " and
            // "theme" fetch the same policy.
            PolicyResponse resp = new CustomPolicyFetcher(context, false, true).getPolicy(loadRequest.getAppId().trim(),  loadRequest.getCategory().toLowerCase().trim());
            if (resp == null) {
                throw new EnrollmentException("Unable to fetch Policy", "Unable to fetch Policy");
            }

            telemetry.setSuccess(true);
            return resp;

        }
        finally {
            telemetry.flush();
        }


    }

       /**
        * Public, non-final factory for the discovery client used by getAppInfoSync, so a subclass
        * can supply a different one.
        */
       public ServiceDiscoveryClient newServiceDiscovery()
    {
        return new ServiceDiscoveryClient(context);
    }


    /**
     * Submits to the shared pool only while it exists and is not shut down; otherwise the task is
     * just logged and not run, so its callback receives no result.
     */
    public void runOnExecutor(Runnable task)
    {
        if ( executor != null && !executor.isShutdown() ) {
            executor.submit(task);
        } else {
            Logger.warn(logTag, "Executor service is null or not started");
        }

    }

    /**
     * Builds an EventContext from the registration JSON in type plus optional data and registers
     * it with RegistrationService. It returns null on success or an error record describing the
     * failing step.
     */
    public ClientResult registerEvent(String appId, String type, String data)
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        try
        {
            telemetry.setAppInfo(appId,
                    sourceName, this.appId, "McCoreClientImpl.registerEvent");
            telemetry.trackMetric("McCoreClientImpl.registerEvent", (type == null ? 0L : type.length()));

            Logger.info(logTag, "Performing Registration");
            // event we want to respond to

            IntentRouter intent = new IntentRouter();
            // The type string is the registration JSON; it must parse and contain a non-empty
            // intent filter before anything is built.
            if ( !intent.load(type) ) {
                return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "RegisterEvent regInfo failed for JSON");
            }
            if ( intent.getIntentFilter() == null || intent.getIntentFilter().isEmpty() )
            {
                return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "No intent filter present in regInfo");
            }
            EventContext ctx = new EventContext();
            EventIdentity id = new EventIdentity();
            id.setPpAppId(appId);
            id.setEventId(intent.getEventId());
            id.setCategory(intent.getCategory());
            // When the registration names no event app id, the caller's app id is used; for
            // example appId "x" with an empty eventAppId registers under "x".
            id.setEventAppId((intent.getEventAppId() == null || intent.getEventAppId().isEmpty() ? appId : intent.getEventAppId()));

            RegistrationComponent component = new RegistrationComponent();

            // The full registration JSON is stored as the receiver, and a null data argument is
            // stored as an empty string.
            component.setReceiver(type);
            component.setData((data == null ? "" : data));

            ctx.setIdentity(id);
            ctx.setContext(component);

            // The dispatcher is stored in the static field before the null check, so a null lookup
            // also replaces the previously stored dispatcher.
            eventDispatcher = RegistrationService.getInstance(context);
            if (eventDispatcher == null)
            {
                return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Event Dispatcher is null");

            }


            if (eventDispatcher.registerListener(ctx) == true)
            {
                telemetry.setSuccess(true);
                return null;
            }
            else {
                return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "registerEvent fails internally");

            }

        }
        finally {
            telemetry.flush();
        }

    }
    /**
     * Dispatches on type, ignoring case: server policy, "CSP_Metering" or server custom policy;
     * any other value is rejected. Returns null on success, an error record otherwise, and needs a
     * non-null type.
     */
    public ClientResult setParamsForApp(String appId, String type, String data, boolean isGlobal)
    {
        TelemetryFacade telemetry = new TelemetryFacade();
        try
        {
            telemetry.setAppInfo(appId,
                    sourceName, this.appId, "McCoreClientImpl.setParamsForApp");
            telemetry.trackMetric("McCoreClientImpl.setParamsForApp", (data == null ? 0 : data.length()));
            Logger.info(logTag, "Performing SetParamsForApp");
            if (type.compareToIgnoreCase(PolicyType.SERVER_POLICY.toString()) == 0) {
                PolicyMetadata metadata = new PolicyMetadata();
                if (!metadata.loadFromJson(data)) {
                    Logger.warn(logTag, "failed to parse input json");
                    return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "failed to parse input json");
                }
                // The raw input JSON is attached under key "json" to the success log entry.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", data);

                // A successful save whose value is true also marks the app pending, so the next
                // getPolicySync passes isPending true for it.
                RegexResult<Boolean> r = createPolicyClient().savePolicyRequest(appId, metadata, isGlobal);
                if (r.isSuccess() == true) {
                    telemetry.trackLog("SetParamsForApp  success for policy params update." + "appid " + appId, map);
                    telemetry.setSuccess(true);
                    if (r.getValue() != null && r.getValue() == true)
                        {
                            Logger.info(logTag, String.format("AppId %s added to always hit", appId));
                            SdkManager.getInstance(context).markPending(appId);
                        }
                    // The server-policy branch returns here, so the shared success lines at the
                    // end only run for the metering and custom-policy branches.
                    return null;
                } else {
                    return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Failed to set policy params for app");
                }



            } else if (type.compareToIgnoreCase("CSP_Metering") == 0) {
                // Metering data is passed through unparsed; only the manager's boolean decides
                // success.
                boolean ret = MeteringManager.getInstance(context).setMeteringParams(appId, data);
                if (ret == false) {
                    return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Failed to set metering info for app");
                }


            } else if (type.compareToIgnoreCase(PolicyType.SERVER_CUSTOM_POLICY.toString() ) == 0) {
                CustomPolicyRequest metadata = new CustomPolicyRequest();
                if (!metadata.loadFromJson(data)) {
                    Logger.warn(logTag, "failed to parse input json");
                    return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "failed to parse input json");
                }
                // As in getCustomPolicySync, a custom policy request needs a non-empty category.
                if ( metadata.getCategory().isEmpty() ) {
                    Logger.warn(logTag, "Category cannot be empty");
                    return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Category cannot be empty");
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", data);
                // Uses the same CustomPolicyFetcher constructor arguments as getCustomPolicySync.
                CustomPolicyFetcher fetcher = new CustomPolicyFetcher(context, false, true);
                boolean ret = fetcher.savePolicyParams(appId, metadata, isGlobal);
                if (ret == false) {
                    return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Failed to set policy params for app");
                }
                else {
                    telemetry.trackLog("SetParamsForApp  success for policy params update." + "appid " + appId, map);

                }
            } else {
                Logger.warn(logTag, String.format("Invalid  service name %s. Valid ones are - csp_policy", type));
                return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Invalid service name passed");
            }

            // Reached only by the metering and custom-policy branches after their saves succeed.
            telemetry.setSuccess(true);
            return null;
        }
        finally {
            telemetry.flush();
        }


    }




    /**
     * Runs CspSetup.init only when CspSetup.isUpgradePending returns false for the shared Context.
     * It is called at the start of reportRawEvent, reportClientEvent, getAppInfoSync and
     * getCustomPolicySync, and its check runs again on every call.
     */
    public  void ensureCoreInitialized()
    {
        Logger.info(logTag, "Initialize core");
        if ( !CspSetup.isUpgradePending(context) ) {
            Logger.info(logTag, "Core not initialized. Doing initialization");
            CspSetup.init(context);
            Logger.info(logTag, "Initialize core completed");

        }

    }


}
