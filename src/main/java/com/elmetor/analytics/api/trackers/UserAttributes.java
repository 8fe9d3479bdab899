package com.elmetor.analytics.api.trackers;

import android.text.TextUtils;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker for user attributes.
 *
 */
public class UserAttributes  extends Tracker {

    public Map<String, String> userAttributes = new HashMap<>();
    /**
     * General constant to hold the logging tag.
     */
    public static final String TAG = "UserAttributes";
    public boolean isEnabled = true;
    public static final String DATA_SET = "DataSet";


    public UserAttributes() {
        super();
        // Goes through the overriding add below, so it passes the empty-value filter.
        add(Keys.TYPE.value, AnalyticsTracker.AnalyticsTrackerType.USER_ATTRIBUTE.value);

    }

    /**
     * Add the user attributes to the tracker
     * @param tag the tag value.
     * @param value tha value of the tag.
     * @return {@link UserAttributes}
     */
    @Override
    public UserAttributes add(String tag, String value) {
        // Pairs with a null or empty tag or value are dropped silently, and the same instance is
        // still returned.
        if (!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(value))super.add(tag, value);
        return this;
    }


    /**
     * Add collection of user attributes
     * @param userAttributes the collection of values.
     * @return {@link UserAttributes}
     */
    @Override
    public UserAttributes add(Map<String, String> userAttributes){
        // A null map is ignored instead of being passed on.
        if(userAttributes != null)super.add(userAttributes);
        return this;
    }


    /**
     * Sets the data set in which this data will go.
     *
     * @param name data set where this data will be sent.
     * @return instance of the UserAttributes.
     */
    public UserAttributes dataSet(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Same rule as AnalyticsTracker.dataSet: empty names are skipped and each call appends
            // one more.
            super.getEnrichmentData(DATA_SET).add(name);
        }

        return this;
    }



}
