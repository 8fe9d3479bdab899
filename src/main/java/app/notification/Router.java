/*
 * Holds the state of one router profile and the calls that change that state on the cloud. Most
 * feature objects, such as the security score, device list and voice linkages, are built lazily by
 * synchronized getters. resetLastRefreshTime drops them so the next access builds fresh ones.
 * Router info from the cloud comes in through parseRouterInfo, which also matches the SHP status
 * against a pending change kept in AppPrefs and then runs the app-version check. Name, timezone,
 * locale and SHP changes go out through sendRequest or CommandRequest and update the local fields
 * only on success, reporting through the caller's Callback and EventReporter.
 */
package app.notification;

import com.android.volley.Request;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.AppPrefs;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;
import app.telemetry.StreamUtils;
import app.vulnscan.ScanConfig;
import app.vulnscan.VulnerabilityScanner;

/**
 * Contains details of individual Router.
 */

public class Router extends RouterApiBase {

    public String routerName;
    public SecurityScore securityScore;
    public String locale;
    public CardList cardList;
    /**
     * Starts as "ON" until parseRouterInfo, setShpEnabled or onShpStatusUpdate replaces it.
     * Besides "ON" and "OFF" it can hold "on_in_progress" or "off_in_progress" while a change is
     * pending, and an empty string when the cloud JSON lacks shg_status.
     */
    public String shpStatus = "ON";
    public ScanConfig vulnerabilityScan;
    public VulnerabilityScanner scanStatus;
    public DownloadInfo avDownloadInfo;
    public boolean homeAway;
    public HomeAwayManager homeAwaySettings;
    public VoiceControl alexaLinkage;
    public VoiceControl googleLinkage;
    public Subscription subscription;
    public AccessControlSettings accessControlSettings;
    public TrustedDeviceList deviceList;
    public String timezone;
    public String routerVersion;
    public ParentalControlManager parentalControl;
    public String affId;
    public String accountId;
    /**
     * Stays null until parseRouterInfo runs, which then stores an empty string if user_id is
     * missing.
     */
    public String userId = null;
    public String accessToken;
    public String refreshToken;
    public long tokenExpiryMillis;

    /** Provides the version number of the router. */
    public String getRouterVersion() {
        return routerVersion;
    }

    /**
     * Returns an object representing the existing security tasks applicable for the router.
     */

    public synchronized SecurityScore getSecurityScore() {
        // Lazy creation inside a synchronized method, so concurrent callers get the same instance
        // until resetLastRefreshTime clears the field; the other synchronized getters below follow
        // the same pattern.
        if (securityScore == null) {
            securityScore = new SecurityScore(this);
        }
        return securityScore;
    }

    /**
     * Returns an object that represents an instance of device session data for the router.
     */

    public synchronized CardList getCardList() {
        if (cardList == null) {
            cardList = new CardList(this);
        }
        return cardList;
    }

    /**
     * Calling getShpStatus() on the Router object returns the current SHP status (without
     * waiting for the status on the server)
     */

    public String getShpStatus() {
        return shpStatus;
    }

    /**
     * Returns the network information of the router, or null until
     * {@link #loadSubscription(Callback)} has been called.
     */

    public synchronized Subscription getSubscription() {
        // Synchronized only for visibility. It never creates the object, so it stays null until
        // loadSubscription runs.
        return subscription;
    }

    public String getTimezone() {
        return timezone;
    }

    public synchronized VulnerabilityScanner getScanStatus() {
        if (scanStatus == null) {
            scanStatus = new VulnerabilityScanner(this);
        }
        return scanStatus;
    }

    public synchronized ScanConfig getVulnerabilityScan() {
        if (vulnerabilityScan == null) {
            vulnerabilityScan = new ScanConfig(this);
        }
        return vulnerabilityScan;
    }

    /**
     * Returns an object that represents the cloud synchronization details of the router.
     */

    public synchronized DownloadInfo getAvDownloadInfo() {
        if (avDownloadInfo == null) {
            avDownloadInfo = new DownloadInfo(this);
        }
        return avDownloadInfo;
    }

    /**
     * Returns an object that represents the home/away status of the home router.
     */

    public synchronized HomeAwayManager getHomeAwaySettings() {
        if (homeAwaySettings == null) {
            homeAwaySettings = new HomeAwayManager(this);
        }
        return homeAwaySettings;
    }

    /**
     * Returns an object that represents the alexa status and linkage information of the home router.
     */

    public synchronized VoiceControl getAlexaLinkage() {
        if (alexaLinkage == null) {
            // The platform is set only when the instance is created, so this object and the one
            // from getGoogleLinkage stay separate and each keeps its own platform.
            alexaLinkage = new VoiceControl(this);
            alexaLinkage.setPlatform(VoiceControl.Platform.ALEXA);
        }
        return alexaLinkage;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Returns an object that represents the device information inside the home router.
     */
    public synchronized TrustedDeviceList getDeviceList() {
        if (deviceList == null) {
            // Built from the profile ID rather than from this Router, unlike most of the other
            // lazy objects.
            deviceList = new TrustedDeviceList(profileId);
        }
        return deviceList;
    }

    /**
     * Returns an object that represents the google linkage details of the home router.
     */

    public synchronized VoiceControl getGoogleLinkage() {
        if (googleLinkage == null) {
            googleLinkage = new VoiceControl(this);
            googleLinkage.setPlatform(VoiceControl.Platform.GOOGLE);
        }
        return googleLinkage;
    }

    /**
     * Returns an object that represents the schedule status of the home router.
     */
    public synchronized AccessControlSettings getAccessControlSettings() {
        if (accessControlSettings == null) {
            accessControlSettings = new AccessControlSettings(this);
        }
        return accessControlSettings;
    }

    /**
     * Returns an object that represents the configuration details of the home router.
     */
    public synchronized ParentalControlManager getParentalControl() {
        if (parentalControl == null) {
            parentalControl = new ParentalControlManager(profileId);
        }
        return parentalControl;
    }

    /**
     * Returns the refresh token.
     */

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns the name of the home router.
     */

    public String getRouterName() {
        return routerName;
    }

    /**
     * Returns the router's profile ID.
     */

    public String getRouterId() {
        return profileId;
    }

    /**
     * Router has no URL of its own; its requests pass explicit ServiceUrls endpoints to
     * sendRequest.
     */
    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Resets and then nulls every cached feature object, so the matching getter builds a new one
     * on next access. The scanner, card list, scan config and download info are only nulled, with
     * no reset call.
     */
    @Override
    public void resetLastRefreshTime() {
        if (deviceList != null) {
            deviceList.resetLastRefreshTime();
            deviceList = null;
        }

        if (parentalControl != null) {
            parentalControl.reset();
            parentalControl = null;
        }

        if (homeAwaySettings != null) {
            homeAwaySettings.resetLastRefreshTime();
            homeAwaySettings = null;
        }

        if (alexaLinkage != null) {
            alexaLinkage.resetLastRefreshTime();
            alexaLinkage = null;
        }

        if (googleLinkage != null) {
            googleLinkage.resetLastRefreshTime();
            googleLinkage = null;
        }

        if (accessControlSettings != null) {
            accessControlSettings.resetLastRefreshTime();
            accessControlSettings = null;
        }

        if (securityScore != null) {
            securityScore.resetLastRefreshTime();
            securityScore = null;
        }

        if (scanStatus != null) {
            scanStatus = null;
        }

        if (cardList != null) {
            cardList = null;
        }

        if (vulnerabilityScan != null) {
            vulnerabilityScan = null;
        }

        if (avDownloadInfo != null) {
            avDownloadInfo = null;
        }

        // Runs whether or not any feature object existed.
        NotificationManager2.getInstance().reset();
    }

    /**
     * Sets the name of the home router as given in "name".
     */
    public void setRouterName(final String name, final Callback callback) {
        // A JSON put failure is ignored, so the request is still sent with whatever fields were
        // added.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("router_id", profileId);
            jsonRequest.put("router_name", name);
        } catch (Exception e) {
            // no op
        }

        sendRequest(Request.Method.POST, ServiceUrls.renameRouterUrl, jsonRequest,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The field changes only after the server accepts the name, so the success
                        // callback already sees the new name.
                        routerName = name;
                        notifySuccess(callback);
                        EventReporter.sendEvent(
                                SdkManager.getContext(),
                                "setting_router_name",
                                "SDK",
                                "Multi Router",
                                "When the user sets the router name",
                                new String[]{"Success", null, routerName},
                                null,
                                "When the user sets the router name",
                                profileId);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        // The failure event reports routerName, which at this point still holds
                        // the old name.
                        reportError(callback, (ShpException) error);
                        EventReporter.sendEvent(
                                SdkManager.getContext(),
                                "setting_router_name",
                                "SDK",
                                "Multi Router",
                                "When the user sets the router name",
                                new String[]{"Failure", null, routerName},
                                null,
                                "When the user sets the router name",
                                profileId);
                    }
                });
    }

    /**
     * Sends only the fields that differ from the stored ones, compared case-insensitively.
     * newLocale is dereferenced without a null check. For example, with timezone "UTC" and locale
     * "en-US", a call with ("utc", "en-US") builds an empty object and reports success without a
     * request.
     */
    public void updateTimezoneAndLocale(final String newTimezone, final String newLocale, final Callback callback) {
        JSONObject jsonRequest = new JSONObject();
        try {
            if (TextUtils.isEmpty(newTimezone)) {
                // An empty timezone argument always sends the device's default zone ID, even if it
                // equals the stored one.
                jsonRequest.put("timezone", TimeZone.getDefault().getID());
            } else {
                if (!newTimezone.equalsIgnoreCase(timezone)) {
                    jsonRequest.put("timezone", newTimezone);
                }
            }

            if (!newLocale.equalsIgnoreCase(locale)) {
                jsonRequest.put("locale", newLocale);
            }
        } catch (JSONException e) {
        }

        if (jsonRequest.length() == 0) {
            AppLogger.logError("nothing to update in timezone and locale");
            notifySuccess(callback);
        } else {
            sendRequest(Request.Method.POST, ServiceUrls.settingsUrl, jsonRequest,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Both fields take the argument values, including one that was not
                            // sent because it had not changed.
                            timezone = newTimezone;
                            locale = newLocale;
                            notifySuccess(callback);
                            EventReporter.sendEvent(
                                    SdkManager.getContext(),
                                    "timezone_changed",
                                    "SDK",
                                    "Settings",
                                    "Timezone Changed",
                                    new String[]{newTimezone},
                                    null,
                                    null,
                                    profileId);
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                            reportError(callback, (ShpException) error);
                        }
                    });
        }
    }

    @Override
    public void parseJson(JSONObject data) {
    }

    /**
     * Contacts the server to turn on or off the SHP for the router.
     *
     * @param enable If this is set to True, the method turns the SHP on for the router.
     *               The method turns off the SHP for the router if this is set to False.
     * @param callback A callback for receiving the status.
     */
    public void setShpEnabled(final boolean enable,
            final Callback callback) {
        // Fails fast with error 10001 before building any command; a null callback is skipped
        // instead of dereferenced.
        if (!SdkManager.isInitialized()) {
            if (callback != null) {
                callback.onError(new ShpException(10001));
            }
            return;
        }

        CommandRequest commandRequest = new CommandRequest(this);
        // enable selects opcode 201, disable selects 202.
        commandRequest.opcode = enable?201:202;
        commandRequest.create(new Callback() {
            @Override
            public void onSuccess() {
                AppLogger.logError("SHP on/off successful");
                // This local shadows the field, so the field is assigned through Router.this
                // below.
                String shpStatus;
                if (enable) {
                    shpStatus="on_in_progress";
                } else {
                    shpStatus="off_in_progress";
                }
                // The in-progress value is saved to prefs so that parseRouterInfo can keep it
                // while the cloud still reports the old state.
                AppPrefs.setServicesStatus(SdkManager.getContext(), profileId, shpStatus);
                Router.this.shpStatus = shpStatus;

                refreshRouterCommands();

                // Inform the caller.
                notifySuccess(callback);
                EventReporter.sendEvent(
                        SdkManager.getContext(),
                        "shp_status_change",
                        "SDK",
                        "Settings",
                        enable?"ON":"OFF",
                        new String[]{"Success", null, null},
                        null,
                        "SHP On Off API",
                        profileId);
            }

            @Override
            public void onError(ShpException error) {
                // On failure the stored status and shpStatus are left unchanged.
                reportError(callback, error);
                EventReporter.sendEvent(
                        SdkManager.getContext(),
                        "shp_status_change",
                        "SDK",
                        "Settings",
                        enable?"ON":"OFF",
                        new String[]{"Failure", String.valueOf(error.errorCode), error.errorMessage},
                        null,
                        "SHP On Off API",
                        profileId);
            }
        });
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public void updateLocale(String newLocale, Callback callback) {
        // Reads the timezone of RouterManager's current router, not of this instance, and falls
        // back to the device default when that is empty.
        Router currentRouter = RouterManager.getInstance().currentRouter;
        String timezoneId = currentRouter.timezone;
        if (TextUtils.isEmpty(timezoneId)) {
            timezoneId = TimeZone.getDefault().getID();
        }

        // timezoneId is never empty here, so updateTimezoneAndLocale takes its comparison branch
        // for the timezone.
        updateTimezoneAndLocale(timezoneId, newLocale, callback);
    }

    public void parseRouterInfo(JSONObject jsonObject) {
        // optString yields an empty string for missing keys, so these fields are never null after
        // parsing.
        routerName = jsonObject.optString("router_name");
        routerVersion = jsonObject.optString("router_version");
        locale = jsonObject.optString("locale");
        timezone = jsonObject.optString("timezone");
        if (TextUtils.isEmpty(timezone)) {
            // Pushes the device's default zone when the cloud has none. The timezone field stays
            // empty until that request succeeds, and no callback is passed.
            updateTimezone(TimeZone.getDefault().getID(), null);
        }
        affId = jsonObject.optString("aff_id");
        jsonObject.optString("router_online_status");
        homeAway = jsonObject.optBoolean("home_away");

        // Read before overwriting, so a pending change started by setShpEnabled can win over the
        // cloud value. For example, if prefs hold "off_in_progress" and the cloud says "ON",
        // shpStatus stays "off_in_progress" until the cloud reports "OFF".
        String existingShpStatus = AppPrefs.getServicesStatus(SdkManager.getContext(), profileId);
        shpStatus = jsonObject.optString("shg_status");
        AppLogger.logError("shp status got from cloud : " + shpStatus);
        // Keep a pending change until the cloud reports the new state.
        if ("ON".equals(shpStatus)) {
            if ("off_in_progress".equals(existingShpStatus)) {
                shpStatus = existingShpStatus;
            }
        } else if ("OFF".equals(shpStatus)) {
            if ("on_in_progress".equals(existingShpStatus)) {
                shpStatus = existingShpStatus;
            }
        }
        // The reconciled value is written back, so prefs always mirror the field after a parse.
        AppPrefs.setServicesStatus(SdkManager.getContext(), profileId, shpStatus);
        AppLogger.logError("shp status changed in sdk to : " + shpStatus);
        userId = jsonObject.optString("user_id");

        // Runs on every router-info parse, but checkAppVersion sends only when the version has
        // changed.
        checkAppVersion();
    }

    public final void sendAppVersion(final String appVersion) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("version", appVersion);
            properties.put("os", "Android");
            properties.put("system_version", "3.4");
        } catch (JSONException jException) {
            // If building the body fails, nothing is sent and the stored version is left
            // unchanged.
            return;
        }

        sendRequest(Request.Method.POST, ServiceUrls.propertiesUrl, properties,
                new com.android.volley.Response.Listener<JSONObject>() {
                    // The version is stored only on success, so a failed send is retried on the
                    // next checkAppVersion. Errors are ignored.
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        //Save the current appversion.
                        AppPrefs.setAppVersion(SdkManager.getContext(), appVersion);
                    }

                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                    }

                });
    }

    public void updateTimezone(final String newTimezone, final Callback callback) {
        // Passes the current locale tag from StreamUtils, so the locale is also sent if it differs
        // from the stored one.
        updateTimezoneAndLocale(newTimezone, StreamUtils.getLocaleTag(), callback);
    }

    public final void broadcastShpStatus(String shpStatus) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it. The extras carry the event name and this router's profile ID.
        Intent intent = new Intent("com.zenrivio.shp.SHP_STATUS_CHANGED");
        intent.putExtra("SHP_STATUS", shpStatus);
        intent.putExtra("routerId", profileId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(SdkManager.getContext()).sendBroadcast(intent);
    }

    public void onRouterReady() {
    }

    /**
     * Registers this phone for the router's push notifications. A given name that differs from
     * the router's is saved as the router name first.
     */
    public void enableNotifications(String name, final Callback callback) {
        // An empty name, or one equal to the current name, skips the rename request. Otherwise
        // registration happens only after the rename succeeds, and a rename failure goes to the
        // callback without registering.
        if (TextUtils.isEmpty(name) || name.equals(routerName)) {
            SdkManager.registerFcm(callback);
            return;
        }
        setRouterName(name, new Callback() {
            @Override
            public void onSuccess() {
                SdkManager.registerFcm(callback);
            }

            @Override
            public void onError(ShpException error) {
                reportError(callback, error);
            }
        });
    }

    /**
     * A null status marks a failed command. The pending in-progress value is cleared from prefs,
     * and the failure event for that direction is broadcast. When nothing was pending, nothing is
     * broadcast. shpStatus itself is left unchanged in that case.
     */
    public void onShpStatusUpdate(String status) {
        if (status == null) {
            // Command failed. reset the state.
            String existingStatus = AppPrefs.getServicesStatus(SdkManager.getContext(), profileId);
            AppPrefs.setServicesStatus(SdkManager.getContext(), profileId, null);
            String shpEvent = null;
            // Broadcast the failure event.
            if ("off_in_progress".equals(existingStatus)) {
                shpEvent = "SHP_STATUS_OFF_CHANGE_FAILED";
            } else if ("on_in_progress".equals(existingStatus)) {
                shpEvent = "SHP_STATUS_ON_CHANGE_FAILED";
            }
            if (shpEvent != null) {
                broadcastShpStatus(shpEvent);
            }
        } else {
            String shpEvent = null;
            // Only "ON" or "OFF", in any case, update the field, prefs and broadcast. Any other
            // status is ignored, leaving a pending value in place.
            if ("ON".equalsIgnoreCase(status)) {
                shpStatus = status;
                shpEvent = "SHP_STATUS_CHANGED_ON";
            } else if ("OFF".equalsIgnoreCase(status)) {
                shpStatus = status;
                shpEvent =  "SHP_STATUS_CHANGED_OFF";
            }
            if (shpEvent != null) {
                broadcastShpStatus(shpEvent);
                AppPrefs.setServicesStatus(SdkManager.getContext(), profileId, status);
            }
        }
    }

    /**
     * Returns the account name of the router.
     */

    public String getAccountId() {
        return accountId;
    }

    /**
     * Creates the network information object of the router if needed and refreshes it.
     */

    public void loadSubscription(final Callback callback) {
        // Unlike the getters, this creates the object on first use and refreshes it on every call,
        // which is what makes getSubscription non-null.
        if (subscription == null) {
            subscription = new Subscription(profileId);
        }
        subscription.refresh(callback);
    }

    /**
     * Returns the access token that requests for this router carry.
     */

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the user ID of the router.
     */

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the affiliate ID of the SHP user.
     */

    public String getAffId() {
        return affId;
    }

    /**
     * Sends the app version to the cloud if it differs from the stored one.
     */
    public final void checkAppVersion()
    {
        Context sdkContext       = SdkManager.getContext();
        PackageManager pManager  = SdkManager.getContext().getPackageManager();
        PackageInfo pInfo = null;

        try {
            // If the package lookup fails, the method returns without comparing or sending.
            pInfo = pManager.getPackageInfo(sdkContext.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        String appVersion        = pInfo.versionName;
        String existingVersion = AppPrefs.getAppVersion(sdkContext);
        // A differing version triggers sendAppVersion, which updates the stored value only after
        // the server accepts it.
        if (!existingVersion.equals(appVersion)) {
            // Updating to cloud only if getting different app version
            sendAppVersion(appVersion);
        }
   }
}
