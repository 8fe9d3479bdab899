package com.elmetor.analytics.api.trackers;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.Tracker;

/**
 * Base for typed trackers. Every instance starts with a type entry and a unique id entry. Setters
 * return this for chaining.
 */
public abstract class AnalyticsTracker extends Tracker {

    /**
     * Analytics tracker types
     */
    public enum AnalyticsTrackerType {
        /**
         * These strings are what gets recorded under the type key. Changing one changes the
         * recorded data.
         */
        CAMPAIGN("Campaign"),
        SCREEN("Screen"), EVENT("Event"),
        TIMING("Timing"),
        EXCEPTION("Exception"),
        TRANSACTION("Transaction"),
        USER_ATTRIBUTE("User_Attribute");

        public final String value;

        AnalyticsTrackerType(String s) {
            value = s;
        }

    }

    /**
     * Enrichment key for data set names; UserAttributes uses the same string.
     */
    public static final String DATA_SET = "DataSet";


    /**
     * Creates a Analytics type tracker.
     *
     * @param type             trackers type.
     * @param uniqueIdentifier trackers unique ID.
     * @deprecated
     */
    @Deprecated
    public AnalyticsTracker(Context context, AnalyticsTrackerType type, String uniqueIdentifier) {
        super(context);
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, uniqueIdentifier);
    }

    /**
     * Creates a Analytics type tracker.
     *
     * @param type             trackers type.
     * @param uniqueIdentifier trackers unique ID.
     */
    public AnalyticsTracker(AnalyticsTrackerType type, String uniqueIdentifier) {
        // Relies on Tracker's no-argument constructor; no context is passed.
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, uniqueIdentifier);
    }


    /**
     * Adds a parameter to the instance of trackers.
     *
     * @param key   name of the parameter
     * @param value value associated with the parameter
     * @return instance of trackers
     */
    @Override
    public final AnalyticsTracker add(String key, String value) {
        // Final, so every setter below goes through Tracker.add unchanged. Unlike UserAttributes,
        // empty or null values are not filtered here.
        super.add(key, value);
        return this;
    }

    /**
     * Sets the data set in which this data will go.
     *
     * @param name data set where this data will be sent.
     * @return instance of the AnalyticsTracker.
     */
    public AnalyticsTracker dataSet(String name) {
        // Empty names are ignored. Each call appends another name, and duplicates are not checked
        // here.
        if (!TextUtils.isEmpty(name)) {
            getEnrichmentData(DATA_SET).add(name);
        }

        return this;
    }

    /**
     * Whether the user interaction was desired or undesired.
     * @param isDesired true, indicates that the user interaction was desired and
     *                  false indicates that it was undesired.
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker desired(boolean isDesired) {
        // The flag is recorded as the fixed text "Desired" or "Undesired", not as a boolean.
        return add(Keys.Engagement.DESIRED.value, isDesired ? "Desired" : "Undesired");
    }

    /**
     * Sets the current feature.
     * @param value feature of the current context.
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker feature(String value) {
        return add(Keys.FEATURE.value, value);
    }

    /**
     * To toggle interactive mode for a screen.
     * @param isInteractive true, indicates it toggle the interactive data
     *                      attribute to given value.
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker interactive(boolean isInteractive) {
        return add(Keys.Engagement.INTERACTIVE.value, isInteractive ? "Interactive" : "Non Interactive");
    }

    /**
     * Add an "label1" value into the tracker.
     *
     * @param label1 the "label1" value.
     * @return {@link AnalyticsTracker} object.
     */
    public AnalyticsTracker label1(final String label1) {
        // Labels use the Event keys on every tracker type, not only event trackers.
        add(Keys.Event.LABEL1.value, label1);
        return this;
    }

    /**
     * Add an "label2" value into the tracker.
     *
     * @param label2 the "label2" value.
     * @return {@link AnalyticsTracker} object.
     */
    public AnalyticsTracker label2(final String label2) {
        add(Keys.Event.LABEL2.value, label2);
        return this;
    }

    /**
     * Add an "label3" value into the tracker.
     *
     * @param label3 the "label3" value.
     * @return {@link AnalyticsTracker} object.
     */
    public AnalyticsTracker label3(final String label3) {
        add(Keys.Event.LABEL3.value, label3);
        return this;
    }

    /**
     * Add an "label4" value into the tracker.
     *
     * @param label4 the "label4" value.
     * @return {@link AnalyticsTracker} object.
     */
    public AnalyticsTracker label4(final String label4) {
        add(Keys.Event.LABEL4.value, label4);
        return this;
    }

    /**
     * Add an "label5" value into the tracker.
     *
     * @param label5 the "label5" value.
     * @return {@link AnalyticsTracker} object.
     */
    public AnalyticsTracker label5(final String label5) {
        add(Keys.Event.LABEL5.value, label5);
        return this;
    }

    /**
     * Sets the screen name and marks the interaction as interactive.
     *
     * @param name name of the screen
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker screen(String name) {
        // Adds the screen entry first, then the interactive entry with the value "Interactive".
        return add(Keys.SCREEN.value, name).interactive(true);
    }


    /**
     * Sets the trigger that started this action.
     *
     * @param value value of the trigger .
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker trigger(String value) {
        return add(Keys.TRIGGER.value, value);
    }


    /**
     * Sets the user identifier.
     *
     * @param value value of the user identifier.
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker userIdentifier(String value) {
        return add(Keys.USER_IDENTIFIER.value, value);
    }

    /**
     * Marks the interaction as user initiated.
     *
     * @return {@link AnalyticsTracker}
     */
    public AnalyticsTracker userInitiated() {
        return add(Keys.Engagement.USER_INITIATED.value, "User Initiated");
    }


}
