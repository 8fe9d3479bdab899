/*
 * Builds analytics events through the analytics library's tracker builder and dispatches them.
 * createEventTracker sets the event's name, category, action, labels, screen, trigger and feature,
 * then looks up the router by id for its affiliate id and locale. It passes these to
 * addCommonFields, which stamps time, version, platform, locale and identity fields. The send
 * methods differ in where the account id comes from and whether a response time is added; on
 * success each calls finish on the tracker to send the event. Exceptions from building and sending
 * are caught and handed to AppLogger, so a failed event is dropped quietly.
 */
package app.telemetry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.framework.Tracker;

import app.core2.SdkManager;
import app.csp.CspManager;
import app.notification.Router;
import app.notification.RouterManager;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class EventReporter {

    /**
     * Cached package versionName, shared by all events. addCommonFields fills it on first use;
     * while it stays null, each later event retries the lookup.
     */
    public static String appVersion;

    /**
     * Returns a tracker that has all fields set but is not yet sent, or null when building fails.
     * The caller must call finish to dispatch it.
     */
    public static EventTracker createEventTracker(Context context, String eventName, String feature,
                                                  String category, String action, String[] labels,
                                                  String screen, String triggerPoint,
                                                  String routerId, String accountId,
                                                  Map<String, String> fields) {
        try {
            EventTracker tracker = Track.event(eventName)
                    .category(category)
                    .action(action);
            // A null tracker means nothing will be sent. Every caller checks for null before
            // calling finish.
            if (tracker == null) {
                return null;
            }
            if (labels != null) {
                // Labels map by position to label, label1 through label5, and entries past the
                // sixth are ignored. For example, a three-element array fills label, label1 and
                // label2.
                for (int i = 0; i < labels.length; i++) {
                    if (i == 0) {
                        tracker.label(labels[i]);
                    } else if (i == 1) {
                        tracker.label1(labels[i]);
                    } else if (i == 2) {
                        tracker.label2(labels[i]);
                    } else if (i == 3) {
                        tracker.label3(labels[i]);
                    } else if (i == 4) {
                        tracker.label4(labels[i]);
                    } else if (i == 5) {
                        tracker.label5(labels[i]);
                    }
                }
            }
            if (screen != null) {
                tracker.screen(screen);
            }
            if (triggerPoint != null) {
                tracker.trigger(triggerPoint);
            }
            // Set even when feature is null, unlike screen and trigger, which are skipped when
            // null.
            tracker.feature(feature);
            String affId = null;
            String locale = null;
            // When no router matches, the affiliate id and locale stay null, and addCommonFields
            // falls back to the SDK affiliate id and the device locale.
            Router router = RouterManager.getInstance().findRouter(routerId);
            if (router != null) {
                affId = router.getAffId();
                locale = router.getLocale();
            }
            addCommonFields(context, routerId, tracker, accountId, affId, fields, locale);
            return tracker;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Adds fields shared by every event, choosing router-specific values when they are present and
     * falling back to device-wide defaults. Optional ids are added only when non-empty, so their
     * keys are left out rather than sent blank.
     */
    public static Tracker addCommonFields(Context context, String routerId,
                                          AnalyticsTracker tracker,
                                          String accountId,
                                          String affiliateId,
                                          Map<String, String> fields,
                                          String locale) {
        // Client time is sent as epoch milliseconds written as a decimal string.
        tracker.add("Product.Client_Date_Time", String.valueOf(new Date().getTime()));
        tracker.add("Product.Timezone", TimeZone.getDefault().getID());
        try {
            // The package manager is queried only while the cache is null, so the lookup happens
            // once per process when it succeeds.
            if (appVersion == null) {
                appVersion = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionName;
            }
            tracker.add("Product_Version", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // On a lookup failure the version field is still added from the cache. On a first
            // failure that value is null.
            tracker.add("Product_Version", appVersion);
            AppLogger.logException(e);
        }
        tracker.add("Product.Platform", "Android");
        // The router's locale wins when it is non-empty. Otherwise the device default is used with
        // hyphens, for example en_US becomes en-US.
        tracker.add("Device_Culture", TextUtils.isEmpty(locale) ? StreamUtils.getLocaleTag() : locale);
        if (!TextUtils.isEmpty(affiliateId)) {
            tracker.add("Product.AffID", affiliateId);
        } else {
            tracker.add("Product.AffID", SdkManager.getAffiliateId());
        }
        // Only the deviceId, profileId and secondaryRouterId keys are read; any other entries in
        // the map are ignored, and a null map adds none of them.
        if (fields != null) {
            if (fields.containsKey("deviceId")) {
                tracker.add("Product.DeviceID", fields.get("deviceId"));
            }
            if (fields.containsKey("profileId")) {
                tracker.add("Product.ProfileID", fields.get("profileId"));
            }
            if (fields.containsKey("secondaryRouterId")) {
                tracker.add("Product.SecondaryRouterID", fields.get("secondaryRouterId"));
            }
        }
        if (!TextUtils.isEmpty(routerId)) {
            tracker.add("Product.RouterID", routerId);
        }
        String pushToken = CspManager.getInstance().getPushToken();
        if (!TextUtils.isEmpty(pushToken)) {
            tracker.add("Product.Mobilecspid", pushToken);
        }
        if (!TextUtils.isEmpty(accountId)) {
            tracker.add("Product.AccountID", accountId);
        }
        // Every event built here is marked non-interactive.
        tracker.add("Engagement.Interactive", "Non-interactive");
        return tracker;
    }

    /**
     * Finds the router twice to get its account id, or null when no router matches, and sends no
     * extra fields.
     */
    public static void sendEvent(Context context, String eventName, String feature, String category,
                                 String action, String[] labels, String screen,
                                 String triggerPoint, String routerId) {
        try {
            EventReporter.sendTrackerWithSession(context, eventName, feature, category, action, labels, screen,
                    triggerPoint, routerId, RouterManager.getInstance().findRouter(routerId) != null
                            ? RouterManager.getInstance().findRouter(routerId).getAccountId() : null, null);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Uses the account id the caller passes rather than the router's. The response time is added
     * after the common fields and just before finish.
     */
    public static void sendEventWithResponseTime(Context context, String eventName, String feature, String category,
                                                 String action, String[] labels, String screen,
                                                 String triggerPoint, String responseTime,
                                                 String routerId, String accountId, Map<String, String> fields) {
        try {
            EventTracker tracker = createEventTracker(context, eventName, feature, category, action, labels, screen,
                    triggerPoint, routerId, accountId, fields);
            if (tracker != null) {
                tracker.add("Product.ResponseTime", responseTime);
                tracker.finish();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public static void sendTracker(Context context, String eventName, String feature, String category,
                                   String action, String[] labels, String screen,
                                   String triggerPoint, String routerId, Map<String, String> fields) {
        // This router lookup runs before the try block, so an exception thrown here reaches the
        // caller instead of being logged.
        String accountId = RouterManager.getInstance().findRouter(routerId) != null
                ? RouterManager.getInstance().findRouter(routerId).getAccountId() : null;
        try {
            Tracker tracker = EventReporter.createEventTracker(context, eventName, feature, category, action, labels, screen,
                    triggerPoint, routerId, accountId, fields);
            if (tracker != null) {
                tracker.finish();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Shared send path. It builds the tracker with the given account id and fields, then finishes
     * it only if building succeeded.
     */
    public static void sendTrackerWithSession(Context context, String eventName, String feature, String category,
                                              String action, String[] labels, String screen,
                                              String triggerPoint, String routerId, String accountId,
                                              Map<String, String> fields) {
        try {
            Tracker tracker = createEventTracker(context, eventName, feature, category, action, labels, screen,
                    triggerPoint, routerId, accountId, fields);
            if (tracker != null) {
                tracker.finish();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

}
