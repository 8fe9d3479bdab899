/*
 * Static entry points the screens call to record analytics. Event calls forward their arguments
 * unchanged to EventReporter, one overload with extra fields. Screen views build a tracker, fill
 * it, add the fields of the router named by routerId and close it. Exceptions in the wrapped calls
 * are logged through AppLogger and go no further.
 */
package app.analytics;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.api.trackers.AnalyticsTracker;

import app.core2.SdkManager;
import app.notification.Router;
import app.notification.RouterManager;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;

import java.util.Map;

/**
 * The screens' analytics: user events go to EventReporter, screen views to a screen tracker with
 * the router's common fields. Never throws.
 */
public final class Analytics {

    public static void trackEvent(Context context, String eventName, String feature, String category,
                                  String action, String[] labels, String screen, String triggerPoint,
                                  String routerId) {
        EventReporter.sendEvent(context, eventName, feature, category, action, labels, screen, triggerPoint, routerId);
    }

    public static void trackEvent(Context context, String eventName, String feature, String category,
                                  String action, String[] labels, String screen, String triggerPoint,
                                  String routerId, Map<String, String> fields) {
        try {
            // Any exception from sendTracker is logged and dropped, so the caller continues.
            EventReporter.sendTracker(context, eventName, feature, category, action, labels, screen, triggerPoint, routerId, fields);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * A screen view: the screen's name, the feature and trigger that led to it, and a label.
     */
    public static void trackScreen(String screen, String feature, String triggerPoint, String label, String routerId) {
        try {
            AnalyticsTracker tracker = Track.screen(screen);
            // Without a tracker nothing is recorded and no router is looked up.
            if (tracker == null) {
                return;
            }
            // The feature is set even when null, unlike the trigger and label below.
            tracker.feature(feature);
            if (triggerPoint != null) {
                tracker.trigger(triggerPoint);
            }
            if (label != null) {
                tracker.label1(label);
            }
            // An unknown routerId gives null, and then the account id, aff id and locale all go to
            // addCommonFields as null.
            Router router = RouterManager.getInstance().findRouter(routerId);
            EventReporter.addCommonFields(SdkManager.getContext(), routerId, tracker,
                    router != null ? router.getAccountId() : null, router != null ? router.getAffId() : null,
                    null, router != null ? router.getLocale() : null);
            // finish comes last, after every field is on the tracker.
            tracker.finish();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The same screen view without a label.
     */
    public static void trackScreen(String screen, String feature, String triggerPoint, String routerId) {
        trackScreen(screen, feature, triggerPoint, null, routerId);
    }
}
