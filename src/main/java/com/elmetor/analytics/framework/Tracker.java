/*
 * Base class for one analytics event held as a string key/value store: callers add values, then
 * call finish. finish either queues the tracker on AnalyticsContext until initialization or
 * broadcasts it right away. Broadcasting merges cached user attributes, applies attach data,
 * enrichment and optional hashing to the store in place, then hands the tracker to the context's
 * broadcaster. The enrichment manager is captured at construction, so trackers created before
 * initialization carry none.
 */
package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.attach.IAttachManager;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.enrich.IEnrichmentItem;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.userattribute.UserAttributeCaching;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class Tracker implements ITrackingItem, IEnrichmentItem {
    public static final String TAG = "Broadcaster";
    public final EnrichmentManager enrichmentManager;
    /**
     * Named sets that callers fill through getEnrichmentData; enrichData runs only once at least
     * one name has been requested.
     */
    public final Map<String, Set<String>> enrichmentData = new HashMap();
    public Context mContext = null;
    public Map<String, String> store = new HashMap();
    /**
     * Cleared by finish, so a tracker reports at most once through finish; a queued tracker is
     * cleared too but is still broadcast on replay.
     */
    public boolean isEnabled = true;

    @Deprecated
    public Tracker(Context context) {
        this.mContext = context;
        this.enrichmentManager = this.getEnricher();
    }

    public Tracker() {
        this.enrichmentManager = this.getEnricher();
    }

    /**
     * Empty or null keys and null values are ignored, and the method returns this for chaining.
     */
    public Tracker add(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            this.store.put(key, value);
        }

        return this;
    }

    /**
     * Returns true only when the tracker was enabled and either analytics is disabled or the event
     * was broadcast.
     */
    public boolean finish() {
        if (!this.isEnabled) {
            return false;
        } else {
            AnalyticsContext context = AnalyticsContext.getContext();
            if (context.isEnable()) {
                // An empty store returns false without disabling the tracker, so values can still
                // be added and finish retried.
                if (this.store.size() <= 0) {
                    return false;
                }

                if (!context.isInitialized()) {
                    context.addPendingTrackingItem(this);
                    this.isEnabled = false;
                    if (AnalyticsContext.getContext().isDebug()){
                        JSONObject json = new JSONObject(this.store);
                        Log.d("Broadcaster", "before SDK Not Initialized::" + json.toString());
                    }
                    return false;
                }

                this.broadcastEvents(context);
            }

            this.isEnabled = false;
            return true;
        }
    }

    public void broadcastEvents(AnalyticsContext context) {
        UserAttributeCaching caching = context.getUserAttributeCaching();
        // Events typed "User_Attribute" are cached without their type key. Cached attributes are
        // then merged into every event, overwriting store values that share a key.
        if ("User_Attribute".equals(this.store.get("Event.Type"))) {
            Map<String, String> cachedEvent = new HashMap(this.store.size());
            cachedEvent.putAll(this.store);
            cachedEvent.remove("Event.Type");
            caching.addAllToCache(cachedEvent);
        }

        this.store.putAll(caching.getAllUserAttribute());
        // attachData may return a different map, which then replaces store.
        this.store = this.attachDefaults(this.store);
        this.enrichData();
        if (AnalyticsContext.getContext().isDebug()) {
            JSONObject json = new JSONObject(this.store);
            Log.d("Broadcaster", "before::" + json.toString());
        }

        // Hashing runs after the debug log, so the log shows values before hashing.
        if (AnalyticsContext.getContext().isHashed()) {
            HashingManager hashingManager = AnalyticsContext.getContext().getHashingManager();
            if (hashingManager != null) {
                hashingManager.applyHash(this.store, true);
            }
        }

        IBroadcaster broadcaster = context.getBroadcaster();
        if (broadcaster != null) {
            broadcaster.broadcast(this);
        }

    }

    /**
     * Unlike the single-pair add, this does no filtering, and HashMap.putAll throws
     * NullPointerException for a null map.
     */
    public Tracker add(Map<String, String> values) {
        this.store.putAll(values);
        return this;
    }

    private void enrichData() {
        if (this.enrichmentManager != null && this.enrichmentData != null && this.enrichmentData.size() > 0) {
            this.enrichmentManager.enrich(this);
        }

    }

    private Map<String, String> attachDefaults(Map<String, String> event) {
        IAttachManager manager = AnalyticsContext.getContext().getAttachManager();
        if (manager != null) {
            event = manager.attachData(event);
        }

        return event;
    }

    @Override
    public Map<String, String> getData() {
        return this.store;
    }

    @Override
    public Set<String> getEnrichmentData(String name) {
        // Creates the set on first request and returns the live set, so later additions feed
        // enrichment.
        if (!this.enrichmentData.containsKey(name)) {
            this.enrichmentData.put(name, new HashSet());
        }

        return this.enrichmentData.get(name);
    }

    /**
     * Read once at construction; it stays null until AnalyticsContext has built an
     * EnrichmentManager.
     */
    public EnrichmentManager getEnricher() {
        return AnalyticsContext.getContext().getEnrichmentManager();
    }
}
