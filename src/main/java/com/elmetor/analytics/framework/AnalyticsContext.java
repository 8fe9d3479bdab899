/*
 * Holds the analytics runtime state for the whole process, built from a configuration manager.
 * getContext lazily creates the single shared instance. initialize reads the "common" section for
 * the enable, debug, hashed and version settings and the attach manager, and builds the hashing
 * manager if needed. It then creates the telemetry sinks with their broadcaster, the enrichers and
 * the schedulers, in that order, marks itself initialized and replays trackers queued earlier.
 * Trackers finished before initialization wait in a capped list. The raw configuration string is
 * kept in shared preferences so updateConfiguration can skip unchanged input.
 */
package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.attach.AttachManager;
import com.elmetor.analytics.framework.attach.IAttachManager;
import com.elmetor.analytics.framework.beatbox.BeatBoxManager;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.deviceinfo.DeviceInformationStore;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.sink.TelemetrySinkManager;
import com.elmetor.analytics.framework.userattribute.UserAttributeCaching;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsContext {

    public static final String TAG = AnalyticsContext.class.getSimpleName();
    public static final String SharedPackageName = "com.elmetor.analytics";
    public static final String CONFIG_KEY = "config_v2";
    /**
     * Caps the queue of trackers finished before initialization; the 61st and later ones are
     * dropped without notice.
     */
    public static final int MAX_CACHING_LIMIT = 60;
    /**
     * Created lazily on the first getContext call; the check-then-assign there holds no lock.
     */
    public static AnalyticsContext mAnalyticsContext = null;
    public UserAttributeCaching userAttributeCaching;
    public String customPolicyApplicationId;
    /**
     * These defaults apply unless the "common" section supplies a value.
     */
    public boolean isEnable = true;
    public boolean isDebug = false;
    public boolean isHashed = false;
    public String version;

    public IConfigurationManager mConfigurationManager;

    public DeviceInformationStore deviceInformationStore;

    public IBroadcaster mBroadcaster;
    public TelemetrySinkManager mTelemetrySinkManager;
    public HashingManager hashingManager;
    public IAttachManager attachManager;
    public BeatBoxManager beatBoxManager;
    public EnrichmentManager enrichmentManager = null;
    /**
     * Set only at the end of initialize, after every manager exists; Tracker.finish queues items
     * while it is false.
     */
    public boolean isInitialized = false;

    public List<Tracker> pendingTrackingItems = new ArrayList<>();

    public static AnalyticsContext getContext() {
        if (null == mAnalyticsContext) {
            mAnalyticsContext = new AnalyticsContext();
        }
        return mAnalyticsContext;
    }


    private void initializeAttach(IConfiguration configuration) {
        attachManager = new AttachManager(configuration);
    }

    private void initializeBeatBox(Context context) throws InitializationException {
        // Builds a BeatBoxManager only for a non-empty "schedulers" list; otherwise beatBoxManager
        // keeps its previous value, which is null on the first run.
        List<IConfiguration> schedulers = this.mConfigurationManager.getConfiguration().getConfigurations("schedulers");
        if (schedulers != null && schedulers.size() != 0) {
            this.beatBoxManager = new BeatBoxManager(context, schedulers);
        }
    }

    private void initializeCommon() {
        // Without a "common" section no flag changes and no attach manager is created, so
        // Tracker.attachDefaults leaves events untouched.
        if (this.mConfigurationManager.getConfiguration().getConfiguration("common") != null) {
            if (this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("enabled") != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a value
                // such as "yes" sets the flag to false.
                this.isEnable = Boolean.parseBoolean(this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("enabled"));
            }

            if (this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("debug") != null) {
                this.isDebug = Boolean.parseBoolean(this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("debug"));
            }

            if (this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("hashed") != null) {
                this.isHashed = Boolean.parseBoolean(this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("hashed"));
            }

            if (this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("version") != null) {
                this.version = this.mConfigurationManager.getConfiguration().getConfiguration("common").getValue("version");
            }

            // The attach manager receives the whole "common" section rather than a sub-section.
            this.initializeAttach(this.mConfigurationManager.getConfiguration().getConfiguration("common"));
        }

    }

    private void initializeEnrichers(Context context) throws InitializationException {
        List<IConfiguration> enrichers = this.mConfigurationManager.getConfiguration().getConfigurations("enrichers");
        // As with schedulers, a missing or empty "enrichers" list is skipped and enrichmentManager
        // keeps its old value.
        if (enrichers != null && enrichers.size() > 0) {
            this.enrichmentManager = new EnrichmentManager(context, enrichers);
        }

    }

    private void initializeTelemetrySinks(Context context) {
        // Sinks are built even when "telemetrySinks" is absent, and the new Broadcaster replaces
        // any broadcaster set earlier through setBroadcaster.
        mTelemetrySinkManager = new TelemetrySinkManager(context, this.mConfigurationManager.getConfiguration().getConfiguration("common"),
                this.mConfigurationManager.getConfiguration().getConfigurations("telemetrySinks"));
        mBroadcaster = new Broadcaster(mTelemetrySinkManager);
    }

    private void intializeHashingManager(Context context, IConfiguration configuration) throws InitializationException {
        // A null root configuration skips hashing without error, but a root with no "hash" section
        // fails initialization.
        if (configuration != null) {
            IConfiguration hashConfiguration = configuration.getConfiguration("hash");
            if (hashConfiguration == null) {
                throw new InitializationException("Initialization is failed as <hash> is not defined.");
            } else {
                hashingManager = new HashingManager(context, hashConfiguration);
            }
        }

    }


    public IAttachManager getAttachManager() {
        return attachManager;
    }

    public String getConfiguration(Context context) {
        // Reads back the raw string that saveConfiguration stored under CONFIG_KEY.
        return Utility.getStringDataFromSharedPref(context, SharedPackageName, CONFIG_KEY);
    }

    public HashingManager getHashingManager() {
        return hashingManager;
    }

    public IBroadcaster getBroadcaster() {
        return mBroadcaster;
    }

    public EnrichmentManager getEnrichmentManager() {
        return enrichmentManager;
    }

    public DeviceInformationStore getDeviceInformationStore() {
        return deviceInformationStore;
    }

    public BeatBoxManager getBeatBoxManager() {
        return beatBoxManager;
    }

    /**
     * The two configuration-independent stores are created before the null check, so even a
     * failing call replaces userAttributeCaching and deviceInformationStore.
     */
    public void initialize(Context context, IConfigurationManager mConfigurationManager) throws InitializationException {
        this.userAttributeCaching = new UserAttributeCaching(context);
        this.deviceInformationStore = new DeviceInformationStore(context);
        this.mConfigurationManager = mConfigurationManager;

        if (this.mConfigurationManager == null) {
            throw new InitializationException("AnalyticsContext:ConfigurationManager is null");
        } else {
            // The order matters: initializeCommon sets isHashed, which gates the hashing manager,
            // and the broadcaster must exist before pending items are replayed.
            this.initializeCommon();
            if (this.isHashed()) {
                this.intializeHashingManager(context, mConfigurationManager.getConfiguration());
            }

            this.initializeTelemetrySinks(context);
            this.initializeEnrichers(context);
            this.initializeBeatBox(context);
            isInitialized = true;
            // isInitialized is already true here, so trackers finished from now on broadcast
            // directly instead of joining the queue being drained.
            broadcastPendingTrackingItem();
        }
    }

    public boolean isHashed() {
        return isHashed;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getVersion() {
        return version;
    }

    public UserAttributeCaching getUserAttributeCaching() {
        return userAttributeCaching;
    }

    public void saveConfiguration(Context context, String configuration) {
        Utility.saveStringDataFromSharedPref(context, SharedPackageName, CONFIG_KEY, configuration);
    }

    /**
     * Stores the string and optionally re-initializes; empty or identical input is ignored.
     * initialize takes its settings from configurationManager, not from this string.
     */
    public void updateConfiguration(Context context, String configuration, IConfigurationManager configurationManager, boolean shouldInitializeNow) {
        if (!TextUtils.isEmpty(configuration)) {
            String currentConfig = Utility.getStringDataFromSharedPref(context, SharedPackageName, CONFIG_KEY);
            if (!configuration.equals(currentConfig)) {
                this.saveConfiguration(context, configuration);
                if (shouldInitializeNow) {
                    try {
                        this.initialize(context, configurationManager);
                    } catch (InitializationException ie) {
                        // Overwrites the stored string with null after a failed initialization, so
                        // a later call with the same text is not treated as unchanged.
                        this.saveConfiguration(context, null);
                    }
                }
            }
        }

    }

    /**
     * Synchronized like broadcastPendingTrackingItem, so queueing and draining do not interleave
     * on this instance.
     */
    synchronized public void addPendingTrackingItem(Tracker event) {
        if (pendingTrackingItems.size() < MAX_CACHING_LIMIT) {
            pendingTrackingItems.add(event);
        }
    }

    synchronized private void broadcastPendingTrackingItem() {
        if (pendingTrackingItems != null && !pendingTrackingItems.isEmpty()) {
            // Each queued tracker broadcasts against this context, then the list is cleared; if a
            // tracker throws, the loop stops and the list is not cleared.
            for (Tracker item : pendingTrackingItems) {
                item.broadcastEvents(AnalyticsContext.this);
            }
            pendingTrackingItems.clear();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public TelemetrySinkManager getTelemetrySinkManager() {
        return mTelemetrySinkManager;
    }
    /**
     * The value lasts only until the next initialize, because initializeTelemetrySinks creates a
     * new Broadcaster.
     */
    public void setBroadcaster(IBroadcaster broadcaster) {
        this.mBroadcaster =  broadcaster;
    }
    public String getCustomPolicyApplicationId() {
        return customPolicyApplicationId;
    }

    public void setCustomPolicyApplicationId(String customPolicyApplicationId) {
        this.customPolicyApplicationId = customPolicyApplicationId;
    }
}
