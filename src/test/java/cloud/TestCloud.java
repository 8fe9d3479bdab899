/*
 * Puts the app in the state of a new process connected to a new cloud. start resets static state
 * with newProcess, starts a CloudStandIn and points the entry addresses at it. signIn then runs
 * the app's initialization with partner credentials from AppCloud and blocks until its callback
 * fires. waitFor and Outcome turn the app's callback-driven calls into blocking steps by running
 * the main looper, where callbacks arrive, until a condition holds. Calling newProcess alone
 * mid-test imitates a restart: discoveryUrl and idsScriptUrl stay set, so the app still reaches
 * the same cloud.
 */
package cloud;

import app.analytics.NetworkManager;
import app.cache.db.DbFactory;
import app.cache.db.KeyedEntryCache;
import app.common.ConfigMap;
import app.core.CspCoreService;
import app.core.CspConnectionHandler;
import app.core.SdkManager;
import app.csp.CspManager;
import app.csp.store.RegistrationService;
import app.core2.AuthManager;
import app.data.CspSetup;
import app.messaging.MessagingApi;
import app.messaging.fcm.registration.FcmHelper;
import app.messaging.gcm.registration.GcmHelper;
import app.messaging.registry.AckSender;
import app.messaging.registry.CspGetPendingCommands;
import app.notification.CardList;
import app.notification.NotificationManager2;
import app.notification.ParentalControlManager;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.TrustedDeviceList;
import app.notification.WebFilterManager;
import app.scheduler.TaskScheduler;
import app.security.EncryptedPrefs;
import app.servicediscovery.ServiceDiscoveryClient;
import app.telemetry.ServiceUrls;
import keystore.DeviceKeyStore;
import sdk.core.client.CoreClient;

import com.google.firebase.FirebaseApp;

import android.content.Context;
import android.os.Looper;

import app.error.ShpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives a test what a new app process has: the SDK's and the app layer's singletons and caches of
 * an earlier test forgotten, the device's key store, and the cloud stand-in running with the entry
 * addresses pointed at it.
 */
public final class TestCloud {

    public static CloudStandIn start() throws Exception {
        // Resetting before the cloud starts keeps anything left from an earlier test away from the
        // new one.
        newProcess();
        return point(CloudStandIn.start());
    }

    /**
     * Forgets what only the running process holds (singletons, caches, static state), keeping what
     * the device keeps: preferences, databases and the key store's keys.
     */
    public static void newProcess() {
        DbFactory.instance = null;
        KeyedEntryCache.instance = null;
        ServiceDiscoveryClient.serverInfoCache.clear();
        CoreClient.instance = null;
        CoreClient.context = null;
        SdkManager.instance = null;
        SdkManager.context = null;
        SdkManager.backgroundService = null;
        SdkManager.eventSink = null;
        CspCoreService.instance = null;
        CspCoreService.context = null;
        TaskScheduler.instance = null;
        TaskScheduler.tasks = null;
        TaskScheduler.lastRunTimes = null;
        TaskScheduler.nextTask = null;
        RegistrationService.instance = null;
        CspSetup.cspReady = false;
        ConfigMap.instruFlag = false;
        CspConnectionHandler.instance = null;
        AckSender.instance = null;
        CspGetPendingCommands.instance = null;
        FcmHelper.instance = null;
        GcmHelper.instance = null;
        // The channels map is cleared in place, not replaced.
        MessagingApi.MessagingApiBuilder.channels.clear();
        // Firebase's test hook drops every FirebaseApp, so none created by an earlier test
        // remains.
        FirebaseApp.clearInstancesForTest();
        app.core2.SdkManager.initializing = false;
        app.core2.SdkManager.initialized = false;
        app.core2.SdkManager.initParams = null;
        app.core2.SdkManager.serviceDiscoveryParams = null;
        app.core2.SdkManager.affiliateId = null;
        app.core2.SdkManager.appContext = null;
        // These get new empty lists instead of null, as do CardList.cards below.
        app.core2.SdkManager.pendingCallbacks = new ArrayList<>();
        AuthManager.instance = null;
        // RouterManager and CspManager are given new objects rather than null.
        RouterManager.instance = new RouterManager();
        NotificationManager2.instance = null;
        ParentalControlManager.instance = null;
        TrustedDeviceList.instance = null;
        CardList.cards = new ArrayList<>();
        WebFilterManager.domainsUrl = null;
        CspManager.instance = new CspManager();
        CspManager.retryCount = 0;
        if (NetworkManager.requestQueue != null) {
            // an answer of the earlier test still on its way is dropped, not delivered to this one
            NetworkManager.requestQueue.cancelAll(request -> true);
            // The queue is stopped before its reference is dropped.
            NetworkManager.requestQueue.stop();
        }
        NetworkManager.requestQueue = null;
        NetworkManager.instance = null;
        EncryptedPrefs.prefs = null;
        com.elmetor.analytics.framework.AnalyticsContext.mAnalyticsContext = null;
        com.elmetor.analytics.plugin.csp.receiver.CustomPolicyBroadcastReceiver.mCspApiClient = null;
        EncryptedPrefs.context = null;
        // Installs the device key store for the new process after all other state has been
        // cleared.
        DeviceKeyStore.install();
    }

    /** Points the app's entry addresses (discovery, the router's ids.js) at the given cloud. */
    public static CloudStandIn point(CloudStandIn cloud) {
        // Only these two addresses are set here; the rest come from discovery, which now answers
        // from this cloud. The cache is cleared again for callers that use point on its own.
        ServiceDiscoveryClient.discoveryUrl = cloud.discoveryUrl();
        ServiceUrls.idsScriptUrl = cloud.baseUrl() + "ids.js";
        ServiceDiscoveryClient.serverInfoCache.clear();
        return cloud;
    }

    /**
     * Signs in the way the partner app's start does (SdkManager.initialize with the router of the
     * phone's network and the partner's token and iv: discovery, then RouterManager.connect and
     * AuthManager's login, then profile and subscription) and returns the router's id once it is
     * known. Features a test needs are turned on before, with AppCloud.of(cloud).subscribe.
     */
    public static String signIn(Context context, CloudStandIn cloud) throws Exception {
        AppCloud appCloud = AppCloud.of(cloud);
        // The partner extras for the LAN router give msg and iv, passed on as the oauth and iv
        // init params.
        Map<String, String> extras = appCloud.partnerExtras(appCloud.lanRouterId());
        Map<String, String> discoveryParams = new HashMap<>();
        discoveryParams.put("country", "US");
        discoveryParams.put("locale", "en-us");
        Map<String, String> initParams = new HashMap<>();
        initParams.put("router_id", appCloud.lanRouterId());
        initParams.put("oauth", extras.get("msg"));
        initParams.put("iv", extras.get("iv"));
        initParams.put("culture", "en-us");
        // Stays null until one of the callbacks fires; it then holds "ok" or the ShpException.
        final AtomicReference<Object> result = new AtomicReference<>();
        app.core2.SdkManager.initialize(context, "1408", discoveryParams, initParams, new app.core2.SdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(ShpException e) {
                result.set(e);
            }
        });
        // waitFor runs the main looper, so a callback posted there is delivered.
        waitFor(() -> result.get() != null);
        if (result.get() instanceof ShpException) {
            // A failed sign-in throws with the error code in the message and the exception as its
            // cause, so a test never carries on signed out.
            throw new AssertionError("sign-in failed: " + ((ShpException) result.get()).errorCode, (ShpException) result.get());
        }
        return RouterManager.getInstance().currentRouter.getRouterId();
    }

    /** Runs the main looper until the condition holds (the cloud answers on other threads); 20 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from the call. The condition is checked before anything is
        // idled, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs everything posted to the main looper; the 5 ms sleep gives the cloud's
            // threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A callback that keeps what it was told; await() runs the main looper until it is told. */
    public static class Outcome implements RouterApiBase.Callback {
        /**
         * Volatile because the cloud answers on other threads while await reads on the test
         * thread.
         */
        public volatile boolean done;
        public volatile ShpException error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(ShpException e) {
            // error is set before done, so once await sees done the error is visible. Success
            // leaves error null, which tests check with assertNull.
            error = e;
            done = true;
        }

        public Outcome await() throws InterruptedException {
            waitFor(() -> done);
            // Returns itself so a test can read .error straight from await().
            return this;
        }
    }
}
