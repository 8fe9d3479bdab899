/*
 * Fixes the tracker type to timing so callers supply only the timing name.
 */
package com.elmetor.analytics.api.trackers;

/**
 * Tracker of a Timing type.
 */
public class TimingTracker extends AnalyticsTracker {

    /**
     * Creates a Timing type tracker.
     *
     * @param name the timing name, recorded as the unique id.
     */
    public TimingTracker(String name) {
        super(AnalyticsTrackerType.TIMING, name);
    }
}
