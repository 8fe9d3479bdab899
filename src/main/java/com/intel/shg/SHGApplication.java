/*
 * Holds process-wide state in static fields and routes the user between the tour, login and router
 * screens. That state is the application context, the current foreground context and one DataCache
 * per session key. onCreate sets appContext and instance before the static helpers can use them.
 * It also installs the font interceptor and the activity tracker, and registers a local receiver
 * for incoming notifications. handleAppStart, routeActivity, handleReceivedUri and
 * handleMessageClick check the stored login flag and MAC list, then launch the tour, login or
 * showSelectedRouter; that path initializes the SDK through ensureCountry when needed before
 * openRouter starts MainActivity in a cleared task. A notification click is parked in
 * pendingNotification/pendingAction until handleLaunchFromURL acts on it.
 */
package com.intel.shg;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.CreateSSOAccountActivity;
import com.intel.shg.activities.MLSHelpActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.SplashActivity;
import com.intel.shg.activities.TourSplashActivity;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.cache.DataCache;
import app.ui.dialog.RouterSwitchDialog;
import app.ui.dialog.SecurityTipDialog;
import app.ui.dialog.VulnerabilityResultDialog;
import app.client.core.prefs.Preferences;
import app.device.util.ActivityTracker;
import app.device.util.AppPrefs;
import app.device.util.Logger;
import app.device.util.DeviceUtils2;
import app.device.util.NotificationReceiver;
import app.device.util.RouterProbe;
import app.device.util.ScoreManager;
import app.core2.AuthManager;
import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Notification2;
import app.notification.NotificationAction;
import app.notification.NotificationManager2;
import app.notification.Router;
import app.notification.RouterManager;
import app.data.EnvUtils;
import app.data.CspSetup;
import app.ui.dialog.LoadingDialog;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SHGApplication extends Application {

    /**
     * Set in onCreate; static helpers such as getPrefs and cancelAllNotifications dereference it,
     * so they must not run before onCreate.
     */
    public static Context appContext;
    /**
     * Changed only through setActiveContext; getActiveContext and getCurrentContext both return
     * it, and the dialog helpers build their windows on it, so it must hold a live Activity when
     * they run.
     */
    public static Context activeContext;
    /**
     * One cache per session key, searched linearly by getDataCache; emptied in onCreate and on
     * logout.
     */
    public static List<DataCache> dataCaches = new ArrayList<>();
    public static SHGApplication instance;
    /**
     * Starts as false through the static initializer.
     */
    public static AtomicBoolean active;
    /**
     * Read by handleLaunchFromURL to decide between acting on a parked notification click and
     * launching MainActivity first.
     */
    public AtomicBoolean appStarted;
    public Dialog progressDialog;
    public VulnerabilityResultDialog vulnerabilityDialog;
    public NotificationReceiver notificationReceiver;
    /**
     * A notification click saved by handleMessageClick so that it survives the tour or login;
     * handleLaunchFromURL consumes and clears it, and launchLanding discards it.
     */
    public Notification2 pendingNotification;
    public String pendingAction;

    static {
        active = new AtomicBoolean(false);
    }

    public SHGApplication() {
        final BroadcastReceiver calbackreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses the stored country if present, otherwise fetches one and initializes the
                // SDK with the result; a failed fetch is only logged.
                String country = AppPrefs.getCountry(appContext);
                if (country == null) {
                    RouterProbe.fetchCountry(appContext, new RouterProbe.CountryCallback() {
                        @Override
                        public void onCountry(String country) {
                            initCountry(country);
                        }

                        @Override
                        public void onError() {
                            Logger.logWarning("Failed to get country code");
                        }
                    });
                } else {
                    initCountry(country);
                }
            }

        };
    }

    public static SHGApplication getInstance() {
        return instance;
    }

    /**
     * Starts the vulnerability scan of the router behind the progress dialog; the scan's status
     * broadcast ends it.
     */
    public void startScan(String routerId) {
        // The loading dialog is built on the current context, so an Activity must be in the
        // foreground when a scan starts.
        progressDialog = new LoadingDialog(getCurrentContext());
        progressDialog.show();
        RouterManager.getInstance().findRouter(routerId).getVulnerabilityScan().start();
    }

    public static Context getActiveContext() {
        return activeContext;
    }

    /**
     * getDataCache creates a cache on a miss, so removing an unknown key adds a fresh cache and
     * then removes it again; the method returns early only when no routers exist, because
     * getDataCache then returns null.
     */
    public static void removeDataCache(String sessionKey) {
        DataCache dataCache = getDataCache(sessionKey);
        if(dataCache == null) return;
        if(dataCaches.contains(dataCache)){
            dataCaches.remove(dataCache);
        }
    }

    /**
     * Returns null when no routers are known. A null key falls back to the first router's id, so
     * with routers [A, B] getDataCache(null) looks up "A". An existing cache with an equal key is
     * returned; otherwise a new one is created and kept, so repeated calls for the same key share
     * one instance.
     */
    public static DataCache getDataCache(String sessionKey) {
        DataCache dataCache = null;

        if (RouterManager.getInstance().routers.size() == 0) {
            return dataCache;
        }

        if (null == sessionKey) {
            sessionKey = RouterManager.getInstance().routers.get(0).getRouterId();
        }

        for (DataCache dc : dataCaches)
            if (dc.sessionKey.equals(sessionKey)) {
                return dc;
            }

        dataCache = new DataCache(sessionKey);
        dataCaches.add(dataCache);
        return dataCache;
    }

    public static void cancelAllNotifications() {
        // Cancels every notification this app has posted; appContext must already be set.
        NotificationManager notifyMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancelAll();
    }

    /**
     * The flag is stored as the string "true" or "false", which isLoggedIn compares. On logout the
     * Preferences store is cleared right after the write, which removes the "false" entry too;
     * isLoggedIn still reads false through its default. Logout also resets the score state, the
     * shared preferences, the receiver and every data cache. Login creates the receiver only if
     * none exists.
     */
    public void setLoggedIn(boolean loggedIn) {
        SharedPreferences preferences = getPrefs();
        Preferences spreadtrum_preferences = Preferences.getInstance(SHGApplication.this);
        spreadtrum_preferences.putString("key_logged_in", loggedIn ? "true" : "false");
        if (!loggedIn) {
            ScoreManager.getInstance().clearScoreState();
            preferences.edit().clear().apply();
            spreadtrum_preferences.clear();
            notificationReceiver = null;
            dataCaches.clear();
        } else if (notificationReceiver == null) {
            notificationReceiver = new NotificationReceiver(appContext);
        }
    }

    /**
     * Stores the country, then initializes the SDK with it as the "country" attribute and without
     * a completion callback.
     */
    public final void initCountry(String country) {
        Map<String, String> additionalAttributes = new HashMap<>();
        AppPrefs.setCountry(appContext, country);
        additionalAttributes.put("country", country);
        SdkManager.initialize(this, "1408", additionalAttributes, null, null);
    }

    /**
     * Like the one-argument form, but it continues the routing flow. On success it re-enters
     * showSelectedRouter, which now finds the SDK initialized; on failure it hides the activity's
     * progress bar and shows the generic failure message.
     */
    public final void initCountry(final String country, final BaseActivity activity) {
        Map<String, String> additionalAttributes = new HashMap<>();
        AppPrefs.setCountry(appContext, country);
        additionalAttributes.put("country", country);
        SdkManager.initialize(SHGApplication.this, "1408", additionalAttributes, null, new SdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                showSelectedRouter(activity);
            }

            @Override
            public void onFailure(ShpException e) {
                activity.hideProgressBar();
                activity.showErrorDialog(e, null, getString(R.string.msg_fail4), false, false);
            }
        });
    }

    /**
     * The private preferences file named after the package; setLoggedIn(false) clears it.
     */
    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The stored list is comma-separated and is compared by exact string equality. For example,
     * list "aa,bb" and MAC "bb" returns true, but list "aa, bb" gives the element " bb" and
     * returns false. A missing MAC or a missing list returns false.
     */
    public final boolean isPayloadMacStored() {
        String payloadMac = AppPrefs.getMac(appContext);
        String macList = AppPrefs.getStoredMac(appContext);
        Logger.logInfo("avrcs payload_mac " + payloadMac);
        if (payloadMac == null) return false;
        if (macList == null) return false;
        String[] stringMacList = macList.split(",");
        Logger.logInfo("avrcs maclist" + Arrays.asList(stringMacList));
        for (String mac : stringMacList) {
            if (mac.equals(payloadMac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a MAC is stored, the activity is cast to BaseActivity, so callers on that path must
     * pass one. Otherwise the tour is shown only while it is enabled and nobody is logged in, and
     * every other case goes to login.
     */
    public void handleAppStart(final Activity baseActivity) {
        Logger.logInfo("applicationStarted");
        if (isPayloadMacStored())
            showSelectedRouter((BaseActivity) baseActivity);
        else {
            if (AppPrefs.isShowTour(baseActivity) && !isLoggedIn()) {
                Intent intent = new Intent(baseActivity, TourSplashActivity.class);
                baseActivity.startActivity(intent);
            } else {
                launchLogin(baseActivity);
            }
        }

    }

    /**
     * The URI is only logged; routing depends on the login state and the tour preference, which is
     * read through the current context, so activeContext must be set.
     */
    public void handleReceivedUri(Context context, Uri uri) {
        Logger.logInfo("applicationReceivedURL: " + uri);

        if (isLoggedIn()) {
            launchLanding(context);
        } else {
            if (AppPrefs.isShowTour(getCurrentContext())){
                Intent intent = new Intent(context, TourSplashActivity.class);
                context.startActivity(intent);
            }else
                launchLogin(context);
        }
    }

    /**
     * The click is stored before branching so that a later handleLaunchFromURL call can still run
     * it after the tour or login. The tour is started from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public void handleMessageClick(Context context, Notification2 notification, String action) {
        Logger.logInfo("handleMessageClick");
        pendingNotification = notification;
        pendingAction = action;
        if (isLoggedIn()) {
            handleLaunchFromURL(context);
        } else {
            if (AppPrefs.isShowTour(getCurrentContext())){
                Intent intent = new Intent(appContext, TourSplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else
                launchLogin(appContext);
        }
    }

    /**
     * Does nothing unless a click is parked. Before the app has started it launches MainActivity
     * and returns early, leaving the click stored for a later call. Otherwise it runs the positive
     * or negative action, deletes the notification, broadcasts the change and clears the pending
     * pair.
     */
    public void handleLaunchFromURL(final Context mContext) {
        Logger.logInfo("handleLaunchFromURL");
        if (pendingNotification != null && pendingAction != null) {
            if (!appStarted.get()) {
                // Pending click stays stored until the app has started
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                return;
            } else {
                if (pendingAction.equals("com.intel.shg.ACTION_POSITIVE")) {
                    // The router id is captured now because pendingNotification is nulled before
                    // the asynchronous result may arrive.
                    final String routerId = pendingNotification.getProfileId();
                    pendingNotification.getPositiveAction()
                            .execute(new NotificationAction.ActionListener() {
                                @Override
                                public void onError(ShpException e) {
                                }

                                @Override
                                public void onResult(boolean success, NotificationAction.ActionType target,
                                                     NotificationAction.ActionContext operation, ArrayList<String> items) {
                                    // Only two results navigate: an edit on the device store opens
                                    // the device screen for the captured router, and an MLS result
                                    // opens the help screen in a new task, since it starts from
                                    // the application context. Other results and errors are
                                    // ignored.
                                    if (target == NotificationAction.ActionType.DEVICE_STORE
                                            && operation == NotificationAction.ActionContext.EDIT) {
                                        DeviceUtils2.openDeviceScreen(mContext, target, operation, items, routerId);
                                    } else if (target == NotificationAction.ActionType.MLS) {
                                        Intent mlsIntent = new Intent(appContext, MLSHelpActivity.class);
                                        mlsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        SHGApplication.this.startActivity(mlsIntent);
                                    }
                                }
                            });
                } else {
                    // Any action string other than the positive one counts as negative and runs
                    // without a listener.
                    pendingNotification.getNegativeAction().execute(null);
                }
                NotificationManager2.getInstance()
                        .deleteNotification(pendingNotification, null);
                // Local broadcast so that screens showing the notification list can refresh after
                // the deletion.
                Intent brIntent = new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED");
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(brIntent);
            }
            pendingNotification = null;
            pendingAction = null;
        }
    }

    public final void launchActivity(Context context, Class<?> clz) {
        Intent intent = new Intent(context, clz);
        // Started from the application context (a notification's action) it needs a task of its own.
        if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Finishing a BaseActivity caller removes it from the back stack behind the login screen;
     * other contexts are left alone.
     */
    public final void launchLogin(Context context) {
        Logger.logInfo("launchLogin");
        launchActivity(context, CreateSSOAccountActivity.class);
        Logger.logInfo("avrcs launchLogin");
        if (context instanceof BaseActivity)
            ((BaseActivity) context).finish();
    }

    /**
     * Discards any parked notification click, because landing directly means it will not be
     * handled.
     */
    public void launchLanding(Context context) {
        Logger.logInfo("launchLanding");
        pendingNotification = null;
        pendingAction = null;
        launchActivity(context, MainActivity.class);
    }

    /**
     * With a stored country it continues straight to initCountry with the activity callback;
     * otherwise it fetches one first, and a failed fetch is only logged.
     */
    public final void ensureCountry(final BaseActivity baseActivity) {
        String country = AppPrefs.getCountry(appContext);
        if (country == null) {
            RouterProbe.fetchCountry(appContext, new RouterProbe.CountryCallback() {
                @Override
                public void onCountry(String country) {
                    initCountry(country, baseActivity);
                }

                @Override
                public void onError() {
                    Log.e("avrcs country code is null", "" + country);
                }
            });
        } else
            initCountry(country, baseActivity);
    }

    /**
     * The selected id is read before anything asynchronous, so openRouter receives the previous
     * selection for analytics. If the SDK is not initialized, the path runs through ensureCountry
     * and then initCountry, whose success calls this method again, now taking the initialized
     * branch.
     */
    public void showSelectedRouter(final BaseActivity baseActivity) {
        baseActivity.showProgressBar();
        final Preferences preferences = Preferences.getInstance(activeContext);
        final String selectedRouterId = preferences.getString("selected_router_id", null);

        if (SdkManager.isInitialized()) {
            SdkManager.fetchLocale(new SdkManager.LocaleCallback() {
                @Override
                public void onSuccess(String locale) {
                    Logger.logInfo("avrcs showSelectedRouter onSuccess" + locale);
                    baseActivity.hideProgressBar();
                    // The router is looked up by the string that fetchLocale returned.
                    Router router = RouterManager.getInstance().findRouter(locale);
                    openRouter(router, selectedRouterId);
                }

                @Override
                public void onFailure(ShpException e) {
                    baseActivity.hideProgressBar();
                    baseActivity.showErrorDialog(e, null, getString(R.string.msg_fail4), false, false);
                }
            });
        } else {
            ensureCountry(baseActivity);
        }
    }

    /**
     * A logged-in user with a stored MAC goes to the router screen. A logged-in user without one
     * gets the account screen, and the caller is not finished. Everyone else goes through
     * launchLogin, which finishes a BaseActivity caller.
     */
    public void routeActivity(Activity activity) {
        if (isLoggedIn()) {
            if (isPayloadMacStored()) {
                showSelectedRouter((BaseActivity) activity);
            } else {
                launchActivity(activity, CreateSSOAccountActivity.class);
            }

        } else {
            launchLogin(activity);
        }
    }

    /**
     * A missing key reads as "false", so a fresh install or cleared preferences means logged out.
     */
    public boolean isLoggedIn() {
        return "true".equals(Preferences.getInstance(SHGApplication.this).getString("key_logged_in", "false"));
    }

    @Override
    public void onCreate() {
        // The font interceptor is set up first, then appContext and instance, before any setup
        // step or static helper can need them.
        super.onCreate();

        initFonts();
        appContext = getApplicationContext();
        instance = this;

        // Clear datacache from memory and start again
        dataCaches.clear();
        // The tracker receives every activity lifecycle callback for the whole process.
        registerActivityLifecycleCallbacks(new ActivityTracker(this));

        CspSetup.init(this);

        EnvUtils.writeEnvFile(this, "", true);

        String country = AppPrefs.getCountry(appContext);
        // Here a missing country only triggers a fetch; this callback ignores the result and does
        // not initialize the SDK, which waits for ensureCountry during routing.
        if (country == null) {
            RouterProbe.fetchCountry(appContext, new RouterProbe.CountryCallback() {
                @Override
                public void onCountry(String country) {
                }

                @Override
                public void onError() {
                    Log.e("avrcs country code is null", "" + country);
                }
            });
        } else
            Log.e("avrcs country code is null", "" + country);

        // Registered with the local broadcast manager for the process lifetime, so it hears only
        // broadcasts sent inside this app.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(new NotificationReceiver(this),
                        new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED"));

    }

    // init fontpath for Calligraphy library.
    public final void initFonts() {
        // ViewPump.init applies the interceptor to views inflated afterwards, which is why
        // onCreate calls this before any activity exists.
        ViewPump.Builder builder = ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IntelClear_Rg.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()));
        ViewPump.init(builder.build());
    }

    public static Context getCurrentContext() {
        return activeContext;
    }

    /**
     * Both the dialog and its message string use activeContext, so this needs a foreground
     * Activity; the dialog dismisses itself after the set delay.
     */
    public static void showSecurityScoreDialog(String routerId) {
        SecurityTipDialog dialog = new SecurityTipDialog(getCurrentContext(), routerId);
        dialog.setMessage(activeContext.getString(R.string.tip_dialog_score));
        dialog.setDismissDelay(5);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SecurityScoreDialogAnimation;
        dialog.show();
    }

    /**
     * Returns silently if the foreground activity is already destroyed; the cast requires it to be
     * a BaseActivity. The dialog cannot be cancelled, so one of the three button setups below is
     * always the only way out.
     */
    public void showHardResetDialog(final String routerId, String routerName) {

        final String name = routerName;
        boolean inactive = ((BaseActivity) getCurrentContext()).isActivityDestroyed();
        if (inactive) return;

        AlertDialog dialog = new AlertDialog.Builder(activeContext).create();
        dialog.setCancelable(false);
        dialog.setTitle(String.format(
                getString(R.string.hard_reset_title),
                name));
        dialog.setMessage(String.format(
                getString(R.string.hard_reset_message),
                getString(R.string.app_name_other)));


        final List<Router> routerList = RouterManager.getInstance().routers;
        // With no routers left, OK logs out completely: SDK logout, then local state, then
        // notifications, then a Splash screen in a cleared task carrying the alert extra.
        if (routerList.size() == 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AuthManager.getInstance().logOut(null);
                            setLoggedIn(false);
                            cancelAllNotifications();
                            Intent intent = new Intent(SHGApplication.this, SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("show_dlink_alert", true);
                            SHGApplication.this.startActivity(intent);
                        }
                    });
        } else {
            final String currentRouterId = Preferences.getInstance(activeContext).getString("selected_router_id", null);
            Logger.logDebug("currentRouterId = " + currentRouterId);
            // The switch option appears only when the reset router is the selected one. With
            // exactly one router it is reopened directly; with more, the user picks one in the
            // switch dialog. routerList is the live list, so its size is read at click time.
            if (currentRouterId != null && currentRouterId.equals(routerId)) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.switch_router_view),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (routerList.size() == 1) {
                                    openRouter(routerList.get(0), currentRouterId);
                                    dialog.dismiss();
                                } else {
                                    new RouterSwitchDialog(getActiveContext(), false, null, 0).show();
                                }
                            }
                        });
            } else {
                // When a router other than the selected one was reset, the dialog is only
                // acknowledged and the current view stays.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }

        dialog.show();
    }

    public void showVulnerabilityResult(String routerId) {
        // Dismissing the previous dialog first keeps at most one result dialog open.
        if (vulnerabilityDialog != null) {
            vulnerabilityDialog.dismiss();
        }
        vulnerabilityDialog = new VulnerabilityResultDialog(getCurrentContext(), routerId);
        vulnerabilityDialog.getWindow().getAttributes().windowAnimations = R.style.SecurityScoreDialogAnimation;
        vulnerabilityDialog.show();
    }

    public final void openRouter(Router router, String selectedRouterId) {
        // The new selection is persisted first, so the next showSelectedRouter reads it. Analytics
        // records the new id alongside the previous selection, and MainActivity opens in a cleared
        // task with the router id as an extra.
        Preferences.getInstance(appContext).putString("selected_router_id", router.getRouterId());
        Logger.logInfo("launchHomeForSelectedRouter" + router.getRouterId());
        Map<String, String> scriptData = new HashMap<>();
        scriptData.put("secRouterId", router.getRouterId());

        Analytics.trackEvent(appContext, "router_switching", "Application",
                "Multi Router", "When the user switch the router",
                new String[]{"Success", router.getRouterId()}, null,
                "When the user switch the router", selectedRouterId, scriptData);
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("routerId", router.getRouterId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SHGApplication.this.startActivity(intent);
    }

    /**
     * Static entry point that delegates to the instance method.
     */
    public static void openRouterHome(SHGApplication shero, Router router, String selectedRouterId) {
        shero.openRouter(router, selectedRouterId);
    }

    public void setActiveContext(Context context) {
        activeContext = context;
    }

    /**
     * Static entry points that delegate to the instance's initCountry overloads.
     */
    public static void initCountryFor(SHGApplication shero, String country) {
        shero.initCountry(country);
    }

    public static void initCountryFor(SHGApplication shero, String country, BaseActivity baseActivity) {
        shero.initCountry(country, baseActivity);
    }
    /**
     * Stored in the same Preferences store that setLoggedIn(false) clears, so the saved user name
     * does not survive a logout.
     */
    public void saveLoggedInUser(String userName) {
        Preferences.getInstance(this).putString("LOGGED_IN_USER", userName);
    }
}
