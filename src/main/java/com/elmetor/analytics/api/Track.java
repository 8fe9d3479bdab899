package com.elmetor.analytics.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.api.trackers.CampaignTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.api.trackers.ExceptionTracker;
import com.elmetor.analytics.api.trackers.RawTracker;
import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.api.trackers.TimingTracker;
import com.elmetor.analytics.api.trackers.UserAttributes;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * Static entry points for creating trackers and initializing analytics.
 */
public class Track
{
    public static final String TAG = "Track";

    /**
     * Creates a Campaign type tracker.
     *
     * @param name the content.
     * @return {@link CampaignTracker} object.
     */
    public static CampaignTracker campaign(final String name)
    {
        return new CampaignTracker(name);
    }

    /**
     * @param uri URI of the campaign.
     * @return {@link RawTracker} object.
     */
    public static RawTracker campaignUrl(final String uri)
    {
        RawTracker tracker = new RawTracker();
        // A null or empty uri returns a tracker with no campaign URL entry.
        if (TextUtils.isEmpty(uri))
        {
            return tracker;
        }

        tracker.add(Keys.Campaign.CAMPAIGN_URL.value, uri);
        return tracker;
    }

    /**
     * Creates an Event type tracker.
     *
     * @param name the content.
     * @return {@link EventTracker} object.
     */
    public static EventTracker event(final String name)
    {
        return new EventTracker(name);
    }

    /**
     * Creates a Exception type tracker.
     *
     * @param reason the content
     * @return Returns {@link ExceptionTracker} object.
     */
    public static ExceptionTracker exception(final String reason)
    {
        return new ExceptionTracker(reason);
    }

    /**
     * Initializes analytics from the stored configuration, or else with the specified
     * configuration manager.
     *
     * @param context the context.
     * @param config  {@link IConfigurationManager} object .
     * @throws InitializationException if initialization failed.
     */
    public static void initialize(final Context context, final IConfigurationManager config)
            throws InitializationException
    {
        // Checked before anything else, including the stored configuration.
        if (context == null)
        {
            throw new InitializationException("Context is null");
        }

        // A stored configuration takes precedence. The config argument is used only when nothing
        // is stored or the stored one fails.
        String configJsonData = AnalyticsContext.getContext().getConfiguration(context);
        if (!TextUtils.isEmpty(configJsonData))
        {
            try
            {
                final JsonConfigurationManager jsonConfiguration = new JsonConfigurationManager(
                        configJsonData);
                AnalyticsContext.getContext().initialize(context, jsonConfiguration);
                return;
            }
            catch (InitializationException | NullPointerException e)
            {
                // A stored configuration that fails to load is cleared so later starts do not
                // retry it. Initialization then falls back to config.
                AnalyticsContext.getContext().saveConfiguration(context, null);
            }
        }

        // A null config is accepted whenever the stored configuration succeeded. It only fails
        // here, on the fallback path.
        if (config == null)
        {
            Log.d(TAG, "Initialization is failed as ConfigurationManager is null.");
            throw new InitializationException("Configuration Manager is null");
        }

        AnalyticsContext.getContext().initialize(context, config);
    }

    /**
     * Creates a Screen type tracker.
     *
     * @param name the content.
     * @return {@link ScreenTracker} object.
     */
    public static ScreenTracker screen(final String name)
    {
        return new ScreenTracker(name);
    }

    /**
     * Creates a Timing type tracker.
     *
     * @param name the content.
     * @return {@link TimingTracker} object.
     */
    public static TimingTracker timing(final String name)
    {
        return new TimingTracker(name);
    }

    /**
     * Creates a user attribute tracker.
     *
     * @return {@link UserAttributes} object.
     */
    public static UserAttributes userAttribute()
    {
        return new UserAttributes();
    }

}
