/*
 * Fixes the tracker type to exception so callers supply only the reason.
 */
package com.elmetor.analytics.api.trackers;

/**
 * Tracker of an Exception type.
 */
public class ExceptionTracker extends AnalyticsTracker {

    /**
     * Creates an Exception type tracker.
     *
     * @param reason the reason, recorded as the unique id.
     */
    public ExceptionTracker(String reason) {
        super(AnalyticsTrackerType.EXCEPTION, reason);
    }
}
