/*
 * Process-wide core of the client SDK, kept as a lazily created singleton whose application
 * context is also stored statically. initialize must run before the queue, dispatcher subscription
 * and telemetry pipeline exist. Until then the static getters return null, and callers such as
 * TelemetryFacade drop their events. Outward traffic leaves through sendData for dispatched
 * events, notifyResult for request records and broadcastDeviceId for client id changes. The
 * pending set records apps whose policy must come from the server.
 */
package app.core;

import app.api.model.BaseAttribute;
import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.concurrent.BackgroundExecutor;
import app.constants.CacheMode;
import app.csp.store.EventCallback;
import app.csp.store.EventHolder;
import app.csp.store.EventIdentity;
import app.csp.store.EventPacket;
import app.csp.store.IntentRouter;
import app.csp.store.RegistrationComponent;
import app.csp.store.RegistrationService;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.InstruConfig;
import app.enroll.basic.BasicEnrollment;
import app.environment.DeviceInfoProvider;
import app.error2.ErrorInfo;
import app.event.model.EventQueue;
import app.logging.Logger;
import app.policy.CspPolicyClient;
import sdk.common.errors.ErrorType;
import telemetry.aggregation.EventPipeline;
import telemetry.aggregation.TelemetryPipeline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core of the client SDK. initialize opens the databases and starts the event queue, the event
 * dispatcher's subscriptions, the telemetry pipeline and the scheduled modules; it runs once per
 * process. Results of requests and dispatched events leave the SDK through this class.
 */
public class SdkManager {
    public static final String TAG = "SdkManager";

    /**
     * volatile, so the double-checked getInstance never hands out a partly built object.
     */
    public static volatile SdkManager instance;

    /**
     * The application context, kept statically for the static members.
     */
    public static Context context;

    /**
     * Created by initialize; the policy refresh callback reads it when each event arrives.
     */
    public static BackgroundService backgroundService;
    public static EventPipeline eventSink;

    /**
     * Guarded by initialize's lock; it turns true only after every step has succeeded.
     */
    public boolean initialized = false;

    /**
     * Apps whose policy is always fetched from the server (setParamsForApp asked for it).
     */
    public Set<String> pendingApps = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public SdkManager(Context context) {
        // The constructor sets the static context that the static methods read.
        SdkManager.context = context;
    }

    /**
     * Only the first caller's context is used.
     */
    public static SdkManager getInstance(Context context) {
        // Double-checked locking: the unlocked check serves the common case, and the locked check
        // stops two threads from creating two instances.
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null)
                    instance = new SdkManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Returns true at once when already done. Databases are upgraded first (CspSetup), so nothing
     * opens them before they are renamed and merged; a database that fails to open fails the
     * initialization, which the next call tries again. CspSetup.cspReady is set last, which lets
     * the scheduler run tasks.
     */
    public synchronized boolean initialize() {
        if (initialized)
            return true;

        Logger.info(TAG, "Initializing core");
        // Runs on every attempt, including a retry after a failed open.
        CspSetup.handleDbUpgrade(context);

        // Every registered database file is opened once up front. The first one that fails stops
        // the loop, leaving initialized false and nothing else started.
        for (DatabaseFile dbFile : DbTableRegistry.getAllTypes()) {
            DbHandle dbHandle = DbFactory.getInstance().getHandle(dbFile);
            try {
                if (!dbHandle.open(context, true)) {
                    Logger.error(TAG, "Failed to open " + dbFile.getFileName());
                    return false;
                }
            } finally {
                dbHandle.isValid();
            }
        }

        // The queue service starts before the subscription below, so the refresh callback finds
        // backgroundService set.
        backgroundService = new BackgroundService(context, true, true);
        backgroundService.startQueueService();

        RegistrationService dispatcher = RegistrationService.getInstance(context);
        // Subscribed before the modules start and before fetchSdkPolicies, so refresh events
        // posted during those steps have a handler.
        subscribePolicyRefresh(dispatcher);
        // The telemetry pipeline is built on the same dispatcher instance that holds the
        // subscription.
        eventSink = new TelemetryPipeline(context, dispatcher);

        CspCoreService coreService = CspCoreService.getInstance(context);
        coreService.startModules();
        coreService.sendModuleInitBroadcasts();
        fetchSdkPolicies();

        initialized = true;
        CspSetup.cspReady = true;
        Logger.info(TAG, "Core initialized");
        return true;
    }

    /**
     * A policy refresh posts the app id as an "internal" "policyrefresh" event; the event queue
     * then pulls that app's staged events back in.
     */
    public final void subscribePolicyRefresh(RegistrationService dispatcher) {
        EventIdentity identity = new EventIdentity();
        identity.setPpAppId("00000000-0000-0000-0000-000000000000");
        identity.setEventAppId("00000000-0000-0000-0000-000000000000");
        identity.setEventId("policyrefresh");
        identity.setCategory("internal");

        EventHolder holder = new EventHolder();
        holder.setIdentity(identity);
        holder.setCallback(new EventCallback() {
            @Override
            public boolean onEvent(EventPacket eventPacket, RegistrationComponent notifierRegistration) {
                // The packet data is passed as is to refreshPolicy; an empty packet or a missing
                // queue yields false and no refresh.
                if (backgroundService == null || !DataUtils.isNotEmpty(eventPacket.getData()))
                    return false;
                backgroundService.refreshPolicy(eventPacket.getData());
                return true;
            }
        });
        dispatcher.handleRegistration(holder, "backgroundservice.policyrefresh");
    }

    /**
     * The SDK's own policy (ConfigManager) and the telemetry policy (TelemetryReporter) are read
     * from the cache only, so the start brings them in from the server, in the background. Storing
     * each posts its policy refresh, which reloads the telemetry policy and pulls staged events back.
     */
    public final void fetchSdkPolicies() {
        // A single task on the shared pool fetches both policies in order, so initialize does not
        // wait for them; the returned policies are ignored here.
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // cacheThenServer asks the server only when the cache has no policy.
                for (String appId : new String[] {"00000000-0000-0000-0000-000000000000", "YOUR_CSP_APP_ID"})
                    new CspPolicyClient(context, true).getPolicy(appId, CacheMode.cacheThenServer);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The client id from the stored enrollment; null when the device is not enrolled yet.
     */
    public String getDeviceId() {
        // A new BasicEnrollment is built on each call, so the value reflects whatever is stored at
        // that moment.
        return new BasicEnrollment(context, "YOUR_APP_ID", true).getClientId();
    }

    /**
     * Delivers a dispatched event to the app that registered for it. The registration JSON names
     * the action (intent_filter) and the receiver class; an in-process receiver of the action gets
     * it first, else the receiver class gets it explicitly. False when the registration cannot be
     * read or nobody can receive it.
     */
    public boolean sendData(EventPacket packet, RegistrationComponent registration) {
        if (packet == null || packet.getIdentity() == null || registration == null)
            return false;

        IntentRouter router = new IntentRouter();
        // The registration's receiver field holds the JSON the router parses; without an action
        // there is nothing to broadcast.
        if (!router.load(registration.getReceiver()) || router.getIntentFilter().isEmpty()) {
            Logger.error(TAG, "Invalid registration for event " + packet.getIdentity().getEventId());
            return false;
        }

        Intent intent = new Intent(router.getIntentFilter());
        intent.putExtra("eventid", packet.getIdentity().getEventId());
        intent.putExtra("category", packet.getIdentity().getCategory());
        intent.putExtra("eventappid", packet.getIdentity().getEventAppId());
        intent.putExtra("eventdata", packet.getData());
        intent.putExtra("version", packet.getName());
        // passthrudata gives back the data held by the registration, alongside the event's own
        // fields.
        intent.putExtra("passthrudata", registration.getData());

        // LocalBroadcastManager returns true only when a receiver registered in this process
        // matched the action, so the explicit broadcast below is the fallback.
        if (LocalBroadcastManager.getInstance(context).sendBroadcast(intent))
            return true;

        if (DataUtils.isNotEmpty(router.getReceiver())) {
            // The receiver class is addressed inside this app's package. true is returned without
            // any sign that the receiver ran, since sendBroadcast gives none.
            intent.setComponent(new ComponentName(context.getPackageName(), router.getReceiver()));
            context.sendBroadcast(intent);
            return true;
        }
        Logger.error(TAG, "No receiver for " + router.getIntentFilter());
        return false;
    }

    /**
     * Hands a completed record to its callback, once; a callback set later gets it then.
     */
    public void notifyResult(BaseAttribute record) {
        // The record must already be marked completed; otherwise deliver returns without calling
        // anyone, and only a later setResultCallback can deliver it.
        if (record != null)
            record.deliver();
    }

    /**
     * Stores the environment the SDK runs in. It is written once; afterwards only the same
     * environment is permitted.
     */
    public boolean checkPermission(String env) {
        return new DeviceInfoProvider(context).setEnvironment(env);
    }

    public boolean isPending(String appId) {
        // Null never counts as pending; the set is concurrent, so lookups need no lock.
        return appId != null && pendingApps.contains(appId);
    }

    public void markPending(String appId) {
        // Null ids are ignored, adding an id twice keeps one entry, and nothing here removes ids.
        if (appId != null)
            pendingApps.add(appId);
    }

    /**
     * Whether the SDK's instrumentation is on (instru.cfg marker or build flag).
     */
    public static boolean isEnabled() {
        return InstruConfig.isInstruEnabled(context);
    }

    /**
     * Builds an error record with the given status and message for a failing request.
     */
    public static ErrorInfo createUploadRecord(ErrorType type, String message) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setStatus(type);
        errorInfo.setMessage(message);
        return errorInfo;
    }

    /**
     * Tells an app that registered a device id callback (an action name) that the client id
     * changed. The broadcast stays inside this package.
     */
    public static void broadcastDeviceId(String callback, String id) {
        // Nothing is sent before a context exists or when no callback action was registered.
        if (context == null || !DataUtils.isNotEmpty(callback))
            return;
        Intent intent = new Intent(callback);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("deviceid", id);
        context.sendBroadcast(intent);
    }

    /**
     * Null until initialize has run.
     */
    public static EventQueue getBackgroundService() {
        return backgroundService;
    }

    /**
     * Null before any context was given.
     */
    public static RegistrationService getRegistrationService() {
        return context == null ? null : RegistrationService.getInstance(context);
    }

    /**
     * Null until initialize has run.
     */
    public static EventPipeline getEventSink() {
        return eventSink;
    }
}
