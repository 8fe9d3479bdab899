/*
 * Extends Tracker directly rather than AnalyticsTracker, so every attribute it holds comes from
 * the caller.
 */
package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.framework.Tracker;

/**
 * Tracker without a type or unique id; it holds only what is added to it.
 */
public class RawTracker extends Tracker {

    public RawTracker() {
        super();
    }
}
