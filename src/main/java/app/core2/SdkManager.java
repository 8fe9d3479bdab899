/*
 * Brings the SDK up and hands one outcome to every caller waiting on it. initialize stores the
 * application context and parameters in static fields, then starts an asynchronous chain: CSP
 * initialization, a routing-parameter fetch that falls back to device parameters, a router
 * connection, and finally a profile fetch, which is the only step that sets initialized. Calls
 * that arrive while a chain runs are queued in pendingCallbacks instead of starting a second
 * chain, and every queued callback receives that chain's single result. Results go through
 * dispatchSuccess and dispatchFailure, which move delivery to the main thread. Locale lookup, push
 * registration, analytics setup from an encrypted asset and reset also live here.
 */
package app.core2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.crypto.AES256Decryption;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.shp.fingerprinting.FingerprintingService;

import app.analytics.NetworkManager;
import app.csp.CspManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterIdFetcher;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.telemetry.AppLogger;
import app.telemetry.AppPrefs;
import app.telemetry.StreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SdkManager {

    public static boolean initializing;
    /**
     * Set true only in fetchRouterInfo, after profiles load. The failure handlers in
     * doServiceDiscovery, checkAuthToken, fetchRouterInfo and fetchEndPointsWithRouterInfo set it
     * back to false, as do clearInitialized and reset. initialize returns early while it is true.
     */
    public static boolean initialized;
    public static Map<String, String> initParams;
    public static Map<String, String> serviceDiscoveryParams;
    public static String affiliateId;
    public static Context appContext;
    /**
     * Callbacks waiting for the running chain. The first entry starts the chain and later entries
     * only wait; the list is emptied once all entries are notified. A null callback is still added
     * and is skipped at dispatch.
     */
    public static List<InitCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Returns the live list, not a copy. The handlers in initialize cast it to List<InitCallback>
     * to iterate it.
     */
    public static List getPendingCallbacks() {
        return pendingCallbacks;
    }


    /**
     * Entry point for initializing the SDK. This call registers to the CSP and
     * gets all of the End-Points Needed for all features.
     *
     * @param context    - Application context for all context based operation.
     * @param initParams - Additional params.
     * @param callback   - Init callback function
     */
    public static synchronized void initialize(Context context, String affiliateId,
                                               Map<String, String> serviceDiscoveryParams, Map<String, String> initParams,
                                               final InitCallback callback) {

        AppLogger.logError("initialize() serviceDiscoveryParams=" + serviceDiscoveryParams);
        AppLogger.logError("initialize() initParams=" + initParams);
        AppLogger.logError("initialize() isSDKInitialized=" + initialized);

        // Already initialized: the callback runs at once on the calling thread rather than through
        // dispatchSuccess, and the new arguments are ignored.
        if (initialized) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Checked before any state is stored, so a rejected call leaves the earlier context and
        // parameters in place. Failure goes through dispatchFailure with code 10002.
        if ((context == null) || (context.getApplicationContext() == null)) {
            AppLogger.logError("initialize() failed appContext is null");
            dispatchFailure(callback, new ShpException(10002, "INVALID_PARAM: Context can't be null"));
            return;
        }

        // Keeps the application context rather than the one passed in, so the static field does
        // not hold an Activity.
        appContext = context.getApplicationContext();
        SdkManager.initParams = initParams;
        SdkManager.serviceDiscoveryParams = serviceDiscoveryParams;
        SdkManager.affiliateId = affiliateId;

        NetworkManager.init(context);
        // A null map is replaced so that aff_id can always be added. A non-null map is the
        // caller's own map, and it receives the aff_id entry too.
        if (SdkManager.serviceDiscoveryParams == null) {
            SdkManager.serviceDiscoveryParams = new HashMap<>();
        }
        SdkManager.serviceDiscoveryParams.put("aff_id", SdkManager.affiliateId);

        // A size above one means a chain is already running: this call has already overwritten the
        // context and parameters, but it returns and waits. Example: calls A and B arrive before
        // any result. A adds itself (size 1) and starts the chain; B adds itself (size 2) and
        // returns. The chain's final handler then notifies A and B and clears the list.
        pendingCallbacks.add(callback);
        if (pendingCallbacks.size() > 1) {
            AppLogger.logError("SDK Initialization going on");
            return;
        }

        // The map is sent as a JSON string; for example, aff_id "x" alone gives {"aff_id":"x"}.
        // checkAuthToken connects and fetches profiles only after discovery succeeds.
        doServiceDiscovery(new JSONObject(SdkManager.serviceDiscoveryParams).toString(), new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // This inner InitCallback is the single receiver of the connect and profile
                // results, and it relays them to every queued callback.
                checkAuthToken(new InitCallback() {
                    @Override
                    public void onSuccess() {
                        for (InitCallback k1 : (List<InitCallback>) getPendingCallbacks()) {
                            notifySuccess(k1);
                        }
                        // Cleared after notifying, so the next initialize call finds an empty list
                        // and starts a fresh chain.
                        synchronized (getPendingCallbacks()) {
                            getPendingCallbacks().clear();
                        }
                    }

                    @Override
                    public void onFailure(final ShpException error) {
                        for (InitCallback k1 : (List<InitCallback>) getPendingCallbacks()) {
                            notifyFailure(k1, error);
                        }
                        synchronized (getPendingCallbacks()) {
                            getPendingCallbacks().clear();
                        }
                    }
                });
            }

            // Reached when CSP initialization fails, or when both the routing-parameter fetch and
            // its device-parameter fallback fail.
            @Override
            public void onError(final ShpException error) {
                AppLogger.logError("doServiceDiscovery onFailure():" + error);
                initializing = false;
                for (InitCallback k1 : (List<InitCallback>) getPendingCallbacks()) {
                    notifyFailure(k1, error);
                }
                synchronized (getPendingCallbacks()) {
                    getPendingCallbacks().clear();
                }
            }
        });
        // Runs right after the chain is started, without waiting for it, and only in the call that
        // starts a chain. Queued and already-initialized calls return before reaching it.
        initAnalytics();
    }


    /**
     * Copies the discovery parameters, aff_id included, into initParams (mutating the caller's map
     * in place) and connects with them. On success it hands the same callback to fetchRouterInfo.
     */
    public static synchronized void checkAuthToken(final InitCallback callback) {

        AppLogger.logError("checkAuthToken()");

        // The merge is skipped when initParams is null, and connect then receives null.
        if ((initParams != null) && (serviceDiscoveryParams != null)) {
            AppLogger.logError("checkAuthToken() add service discovery params to init param");
            initParams.putAll(serviceDiscoveryParams);
        }

        final RouterManager manager = RouterManager.getInstance();
        manager.connect(initParams, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                fetchRouterInfo(manager, callback);
            }

            @Override
            public void onError(final ShpException error) {
                initialized = false;
                initializing = false;
                // Code 40066 reaches the callback unchanged; any other connect error is replaced
                // by a new ShpException with code 10003.
                if (error.errorCode == 40066) {
                    notifyFailure(callback, error);
                } else {
                    notifyFailure(callback, new ShpException(10003));
                }
            }
        });
    }


    /**
     * Fails at once with code 10001 when initialize has never stored a context. Otherwise it
     * reports the routerId field of a new RouterIdFetcher as the locale. The callback is called
     * directly, not through the dispatchers, so it runs on whatever thread the fetcher reports on.
     * A null callback is allowed.
     */
    public static void fetchLocale(final LocaleCallback callback) {
        if (appContext == null) {
            if (callback != null) {
                callback.onFailure(new ShpException(10001));
            }
            return;
        }

        final RouterIdFetcher fetcher = new RouterIdFetcher();
        fetcher.fetchRouterIds(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(fetcher.routerId);
                }
            }

            @Override
            public void onError(final ShpException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Registers push channels of the given type with CSP and reports through the main-thread
     * dispatchers, using code 10051 on failure.
     */
    public static void registerCspMessaging(CspManager.PushType pushType, final RouterApiBase.Callback callback) {
        CspManager.getInstance().registerChannels(pushType, new CspManager.CspCallback() {
            @Override
            public void onSuccess() {
                AppLogger.logWarning("CSP Messaging Registration Successful");
                notifySuccess(callback);
            }

            @Override
            public void onFailure() {
                AppLogger.logError("CSP Messaging Registration Failed");
                notifyFailure(callback, new ShpException(10051));
            }
        });
    }

    /**
     * Fallback used when routing parameters cannot be fetched with the discovery string.
     */
    public static void getEndPoints(RouterApiBase.Callback callback) {
        fetchEndPointsWithRouterInfo(callback);
    }

    /**
     * initialized is set before refreshLocale and before the callback, so the callback already
     * sees isInitialized() as true.
     */
    public static void fetchRouterInfo(final RouterManager manager, final InitCallback callback) {
        AppLogger.logError("fetchRouterInfo()");

        manager.fetchProfiles(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                AppLogger.logError("fetchRouterInfo() onSuccess() setting isSdkInitialized to true");

                initialized = true;
                initializing = false;

                refreshLocale();
                final Router activeRouterContext = RouterManager.getInstance().getActiveRouter();
                AppLogger.logError("fetchRouterInfo() activeRouterContext=" + activeRouterContext);

                // Fingerprinting starts only when the active router's subscription is marked as
                // mobile fingerprinting. Any exception there is logged, and initialization still
                // succeeds.
                if (activeRouterContext != null) {
                    Subscription subInfo = activeRouterContext.getSubscription();
                    if (subInfo != null && subInfo.isMobileFp()) {
                        try {
                            FingerprintingService.start(getAppContext(), null);
                        } catch (Exception e) {
                            AppLogger.logError("Exception " + e);
                        }
                    }
                }
                SdkManager.notifySuccess(callback);
            }

            @Override
            public void onError(final ShpException error) {
                initialized = false;
                initializing = false;
                SdkManager.notifyFailure(callback, error);
            }
        });
    }

    /**
     * Accepts any Object. Only InitCallback and RouterApiBase.Callback targets are invoked; null
     * and other types are ignored.
     */
    public static void notifySuccess(final Object target) {
        dispatchSuccess(target);
    }

    /**
     * Uses the same target rules as notifySuccess: an InitCallback gets onFailure, and a
     * RouterApiBase.Callback gets onError.
     */
    public static void notifyFailure(final Object target, final ShpException error) {
        dispatchFailure(target, error);
    }

    public static void getEndPointsForDiscovery(String serviceDiscoveryParams, RouterApiBase.Callback callback) {
        getEndPointsWithDiscoveryParams(serviceDiscoveryParams, callback);
    }

    /**
     * Sends the current locale tag to the current router with no callback, so the result is not
     * reported.
     */
    public static void refreshLocale() {
        updateLocale();
    }

    /**
     * Loads CSP device parameters. Success calls the callback directly on whatever thread CSP
     * reports on. Failure clears initialized and goes through dispatchFailure with code 10005.
     */
    public static void fetchEndPointsWithRouterInfo(final RouterApiBase.Callback callback) {
        AppLogger.logError("getEndPointsWithRouterInfo()");

        CspManager.getInstance().loadDeviceParams(new CspManager.CspCallback() {
            @Override
            public void onSuccess() {
                AppLogger.logError("getEndPointsWithRouterInfo() onSuccess()");
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                AppLogger.logError("getEndPointsWithRouterInfo() onFailure()");
                initialized = false;
                SdkManager.notifyFailure(callback, new ShpException(10005));
            }
        });
    }

    /**
     * Runs the success callback of an InitCallback or RouterApiBase.Callback on the main thread.
     */
    public static void dispatchSuccess(final Object target) {
        if (target == null) {
            return;
        }

        // Looper.myLooper() is null on a thread without a looper; null also differs from the main
        // looper, so such calls are posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // InitCallback is checked first, so an object implementing both interfaces
                    // receives only the InitCallback method.
                    if (target instanceof InitCallback) {
                        ((InitCallback) target).onSuccess();
                    } else if (target instanceof RouterApiBase.Callback) {
                        ((RouterApiBase.Callback) target).onSuccess();
                    }
                }
            });
        } else {
            if (target instanceof InitCallback) {
                ((InitCallback) target).onSuccess();
            } else if (target instanceof RouterApiBase.Callback) {
                ((RouterApiBase.Callback) target).onSuccess();
            }
        }
    }

    /**
     * Runs the failure callback of an InitCallback or RouterApiBase.Callback on the main thread.
     */
    public static void dispatchFailure(final Object target, final ShpException error) {
        if (target == null) {
            return;
        }

        // Same threading rule as dispatchSuccess: run inline on the main thread, otherwise post to
        // it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (target instanceof InitCallback) {
                        ((InitCallback) target).onFailure(error);
                    } else if (target instanceof RouterApiBase.Callback) {
                        ((RouterApiBase.Callback) target).onError(error);
                    }
                }
            });
        } else {
            if (target instanceof InitCallback) {
                ((InitCallback) target).onFailure(error);
            } else if (target instanceof RouterApiBase.Callback) {
                ((RouterApiBase.Callback) target).onError(error);
            }
        }
    }


    /**
     * First step of the chain: CSP is initialized, then routing parameters are fetched with the
     * JSON string. A CSP failure clears initialized and reports code 10008.
     */
    public static void doServiceDiscovery(final String serviceDiscoveryParams, final RouterApiBase.Callback callback) {
        AppLogger.logError("doServiceDiscovery() initialize CSP Client SDK. serviceDiscoveryParams=" + serviceDiscoveryParams);

        CspManager.getInstance().initializeCsp(new CspManager.CspCallback() {
            @Override
            public void onSuccess() {
                AppLogger.logError("doServiceDiscovery() csp initialization successful.");
                getEndPointsForDiscovery(serviceDiscoveryParams, callback);
            }

            @Override
            public void onFailure() {
                AppLogger.logError("doServiceDiscovery() csp initialization failed");
                initialized = false;
                SdkManager.notifyFailure(callback, new ShpException(10008));
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void registerFcm(final RouterApiBase.Callback callback) {
        registerCspMessaging(CspManager.PushType.FCM, callback);
    }

    /**
     * Tries routing parameters from the discovery string first. On failure the same callback goes
     * to the device-parameter path, so this step fails only when both fail. Success calls
     * finalCallBack directly, not through the dispatchers.
     */
    public static void getEndPointsWithDiscoveryParams(final String serviceDiscoveryParams, final RouterApiBase.Callback finalCallBack) {
        AppLogger.logError("getEndPointsWithDiscoveryParams() serviceDiscoveryParams=" + serviceDiscoveryParams);

        CspManager.getInstance().fetchRoutingParams(serviceDiscoveryParams, new CspManager.CspCallback() {
            @Override
            public void onSuccess() {
                AppLogger.logError("CSPUtility getAppInfo() onSuccess()");
                finalCallBack.onSuccess();
            }

            @Override
            public void onFailure() {
                AppLogger.logError("CSPUtility getAppInfo() failed.Trying with router info.");
                getEndPoints(finalCallBack);
            }
        });
    }


    public static void releaseCsp() {
        CspManager.getInstance().unregisterPush();
    }


    /**
     * Dereferences RouterManager's currentRouter directly, so a router must be current when this
     * runs.
     */
    @Deprecated
    public static void fetchLocaleForParams(final String serviceDiscoveryParam, final RouterApiBase.Callback callback) {
        RouterManager.getInstance().currentRouter.updateLocale(serviceDiscoveryParam, callback);
    }


    public interface LocaleCallback {
        void onFailure(ShpException e);

        void onSuccess(String locale);
    }

    public interface InitCallback {
        /**
         * Callback method to be executed upon success SDK initialization
         */
        void onSuccess();

        /**
         * Callback method to be executed upon SDK initialization failure
         */
        void onFailure(ShpException e);
    }

    /**
     * Returns the aff_id passed to the initialize api
     *
     * @return aff_id
     */
    public static synchronized String getAffiliateId() {
        // Synchronized on the class, which is the same lock initialize holds while it writes
        // affiliateId.
        return affiliateId;
    }


    public static Context getContext() {
        return appContext;
    }


    /**
     * Reads the asset sdk_analytics_config.json, decrypts it into a JSON configuration and
     * initializes the tracker with it. Every exception is logged and swallowed, so analytics setup
     * never changes the initialization result. Needs appContext, which initialize sets before
     * calling this.
     */
    public static void initAnalytics() {
        try {
            String decryptedAnalyticsConfig = new AES256Decryption().decrypt(StreamUtils.readStream(appContext.getAssets().open("sdk_analytics_config.json")));
            JsonConfigurationManager configurationManager = new JsonConfigurationManager(decryptedAnalyticsConfig);
            Track.initialize(appContext, configurationManager);
        } catch (IOException | InitializationException e) {
            AppLogger.logException(e);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Clears the flag first, so isInitialized() is false for the remaining steps. pendingCallbacks
     * and the stored parameters are left unchanged.
     */
    public static void reset() {
        clearInitialized();
        releaseCsp();
        RouterManager.getInstance().clearAllRouters();
        AppPrefs.clearAll(appContext);
    }

    public static void clearInitialized() {
        SdkManager.initialized = false;
    }

    /**
     * Reads the device locale tag and passes it to the current router through
     * fetchLocaleForParams.
     */
    public static void updateLocale() {
        AppLogger.logError("updateLocale()");

        String localeTag = StreamUtils.getLocaleTag();
        fetchLocaleForParams(localeTag, null);
    }
}
