/*
 * Fixes the tracker type to screen so callers supply only the screen name.
 */
package com.elmetor.analytics.api.trackers;

/**
 * Tracker of a Screen type.
 */
public class ScreenTracker extends AnalyticsTracker {

    /**
     * Creates a Screen type tracker.
     *
     * @param name the screen name, recorded as the unique id.
     */
    public ScreenTracker(String name) {
        super(AnalyticsTrackerType.SCREEN, name);
    }
}
