/*
 * Resolves event settings for an application by fetching its merged policy through CspPolicyClient
 * and caching it per application id, with getWithDefault retrying against the default application
 * id when the first lookup gives nothing. All reads and writes of the handler map happen while
 * holding the static lock, so resolve and evict can be called from different threads. An entry
 * removed by evict is fetched again on the next resolve for that id.
 */
package app.event.model;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.constants.CacheMode;
import app.data.CspSetup;
import app.data.DataUtils;
import app.policy.CspPolicyClient;
import app.policy.Policy;
import app.policy.PolicyResponse;

public class ConfigManager {

    /**
     * Static, so every ConfigManager instance shares this one lock even though each has its own
     * map; the true argument makes it fair, handing it to waiting threads in arrival order.
     */
    public static ReentrantLock LOCK = new ReentrantLock(true);

    public Context context;
    /**
     * Maps application id to its merged policy; only non-null policies are stored, so a failed
     * fetch is attempted again on the next resolve.
     */
    public HashMap<String, Policy> handlers;

    public ConfigManager(Context context) {
        this.context = context;
        this.handlers = new HashMap<String, Policy>();
    }

    /**
     * Resolve event settings for an application Id and event type pairing.
     *
     * @param appId     the application Id
     * @param eventType the event type
     * @return event settings for the app Id and the event type
     */
    public EventSettings resolve(String appId, String eventType) {
        EventSettings settings = null;
        // An invalid appId or empty eventType returns null without touching the lock or the cache.
        if (CspSetup.isValidString(appId) && DataUtils.isNotEmpty(eventType)) {
            LOCK.lock();
            try {
                Policy appPolicy = this.handlers.get(appId);

                if (appPolicy == null) {
                    CspPolicyClient client = new CspPolicyClient(context, false, true);
                    // The default application id, matched case-insensitively, uses
                    // cacheThenDefault; every other id uses plain cache mode.
                    PolicyResponse rs =
                            client.getMergedPolicy(appId, ("<DEFAULT_APP_ID>".equalsIgnoreCase(appId)) ? CacheMode.cacheThenDefault : CacheMode.cache);
                    if (rs != null && rs.getPolicy() != null) {
                        appPolicy = rs.getPolicy();
                        this.handlers.put(appId, appPolicy);
                    }
                }

                if (appPolicy != null) {
                    settings = appPolicy.getEventSettings(eventType);
                }
            } finally {
                LOCK.unlock();
            }
        }

        return settings;
    }

    public void evict(String appId) {
        // A null or empty id is ignored without taking the lock.
        if (appId == null || appId.isEmpty()) {
            return;
        }

        LOCK.lock();
        try {
            if (this.handlers.containsKey(appId)) {
                this.handlers.remove(appId);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Resolve with fall back to default application
     */
    public EventSettings getWithDefault(String appId, String eventType) {
        EventSettings settings = this.resolve(appId, eventType);
        if (settings != null) {
            return settings;
        }

        // Only reached when the first lookup returned null; if the default application has no
        // settings either, null is returned.
        return this.resolve("<DEFAULT_APP_ID>", eventType);
    }
}
