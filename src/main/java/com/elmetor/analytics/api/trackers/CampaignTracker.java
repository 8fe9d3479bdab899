/*
 * Fixes the tracker type to campaign so callers supply only the name.
 */
package com.elmetor.analytics.api.trackers;

/**
 * Tracker of a Campaign type.
 */
public class CampaignTracker extends AnalyticsTracker {

    /**
     * Creates a Campaign type tracker.
     *
     * @param name the campaign name, recorded as the unique id.
     */
    public CampaignTracker(String name) {
        super(AnalyticsTrackerType.CAMPAIGN, name);
    }
}
