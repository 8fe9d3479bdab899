/*
 * The category, action and label setters store values under the Keys.Event names through the
 * inherited add. Each returns this, so new EventTracker(name).category(c).action(a) builds a whole
 * event in one expression.
 */
package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.api.Keys;

/**
 * Tracker of an Event type. Its own setters return EventTracker, so they chain.
 */
public class EventTracker extends AnalyticsTracker {

    /**
     * Creates an Event type tracker.
     *
     * @param name the event name, recorded as the unique id.
     */
    public EventTracker(String name) {
        super(AnalyticsTrackerType.EVENT, name);
    }

    /**
     * Add the "category" value into the tracker.
     *
     * @param category the category.
     * @return {@link EventTracker} object.
     */
    public EventTracker category(final String category) {
        // Uses the value string rather than the enum name, so the stored key is Event.Category.
        add(Keys.Event.CATEGORY.value, category);
        return this;
    }

    /**
     * Add the "action" value into the tracker.
     *
     * @param action the action.
     * @return {@link EventTracker} object.
     */
    public EventTracker action(final String action) {
        add(Keys.Event.ACTION.value, action);
        return this;
    }

    /**
     * Add the "label" value into the tracker.
     *
     * @param label the label.
     * @return {@link EventTracker} object.
     */
    public EventTracker label(final String label) {
        add(Keys.Event.LABEL.value, label);
        return this;
    }
}
