/*
 * Routes telemetry events according to a cached policy. Batch metadata goes straight to the store
 * when aggregation is switched on, while each raw event, depending on its component's flag, is
 * dropped, sent in full, or counted in the store and sent in full only until a per-type threshold
 * is passed. enabled starts false and both report methods return early until register succeeds;
 * register loads the policy and subscribes to a policy-refresh event, and each delivered event
 * reloads the policy through onEvent. The inner PolicyCache holds the global aggregation switch,
 * the per-component flags and the per-type thresholds, and both maps fall back to a default entry.
 */
package telemetry.aggregation;

import android.content.Context;

import app.constants.CacheMode;
import app.model.RegexResult;

import app.core.BasePolicyClient;

import app.csp.store.EventCallback;
import app.csp.store.EventHolder;
import app.csp.store.EventIdentity;
import app.csp.store.EventListener;
import app.csp.store.EventPacket;
import app.csp.store.RegistrationComponent;

import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.policy.PolicyUtils;

import app.logging.Logger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryReporter implements EventCallback {
    public static final String TAG = "d";
    /**
     * Within this class it is set only by register, from the dispatcher's reply; while it is
     * false, reportEvent and reportWithPolicy do nothing.
     */
    public boolean enabled;
    public TelemetryStore store;
    public Context context;
    public PolicyCache policy;
    public String registrationId;

    public TelemetryReporter(Context context, TelemetryStore aggTelemetryStore) {

        this.context = context;
        this.store = aggTelemetryStore;
        policy = new PolicyCache(this.context);
    }

    /**
     * The maps start null and the switch false, so until reloadPolicy runs every lookup returns
     * null and aggregation is off.
     */
    public class PolicyCache {
        public ConcurrentHashMap<String, Integer> eventThresholds;
        public ConcurrentHashMap<String, Integer> componentFlags;
        public AtomicBoolean aggregationEnabled = new AtomicBoolean(false);

        public PolicyCache(Context context) {
        }

        /**
         * Tries the exact component first, then the default entry: with a policy of only default
         * mapped to 2, any component gets 2; it returns null when no policy is loaded or neither
         * entry exists.
         */
        public Integer getComponentFlag(String key) {
            Integer val = null;
            if (componentFlags != null) {
                if (componentFlags.containsKey(key)) {
                    val = componentFlags.get(key);
                } else if (componentFlags.containsKey("default")) {
                    val = componentFlags.get("default");
                }
            }
            return val;
        }

        /**
         * Same exact-then-default lookup as getComponentFlag, keyed by event type.
         */
        public Integer getEventThreshold(String key) {
            Integer val = null;
            if (eventThresholds != null) {
                if (eventThresholds.containsKey(key)) {
                    val = eventThresholds.get(key);
                } else if (eventThresholds.containsKey("default")) {
                    val = eventThresholds.get("default");
                }
            }
            return val;
        }

        /**
         * The key is not consulted; one global switch applies to every component.
         */
        public boolean isAggregationEnabled(String key) {
            return aggregationEnabled.get();
        }

        /**
         * Requests the merged policy in CacheMode.cache and replaces each field with a new object;
         * if the policy or its settings are missing, aggregation is switched off and both maps are
         * cleared, which makes every component flag null and so drops every event in
         * reportWithPolicy.
         */
        public void reloadPolicy() {
            Logger.info(getTag(), "reloading the policy");

            BasePolicyClient policyEvaluator = new BasePolicyClient("telemetry",
                    "telpolicyengine = ");
            CspPolicyClient policyClient = newPolicyClient();
            policyClient.setParent(policyEvaluator);
            PolicyResponse proxyPolicy = policyClient.getMergedPolicy("YOUR_CSP_APP_ID", CacheMode.cache);
            if (proxyPolicy != null && proxyPolicy.getPolicy() != null
                    && proxyPolicy.getPolicy().getSettings() != null) {
                Logger.info(getTag(), "Got cached policy for csp appid.");
                aggregationEnabled = new AtomicBoolean(proxyPolicy.getPolicy().getSettings()
                        .isFcAggregationEnabled());
                componentFlags = PolicyUtils.parseAppMap(proxyPolicy.getPolicy()
                        .getSettings().getComponentToFlag());
                eventThresholds = PolicyUtils.parseAppMap(proxyPolicy.getPolicy()
                        .getSettings().getEventThreshold());
                Logger.info(getTag(),
                        "isFCAggregationEnabled:"
                                + aggregationEnabled.get()
                                + ", componenttoflag:"
                                + proxyPolicy.getPolicy().getSettings().getComponentToFlag()
                                + ", eventthreshold:"
                                + proxyPolicy.getPolicy().getSettings().getEventThreshold());

            } else {
                Logger.error(getTag(),
                        "No cached policy found for CSP Appid.So telemetry sdk will be in OFF conditon");
                aggregationEnabled = new AtomicBoolean(false);
                componentFlags = null;
                eventThresholds = null;
            }

        }

    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Events that arrive before a successful register, or with a null argument, are dropped
     * without logging.
     */
    public void reportEvent(EventOrigin origin, BatchMetadata metadata) {
        if (!enabled)
            return;
        if (origin == null || metadata == null)
            return;
        if (!policy.isAggregationEnabled(origin.getComponent())) {
            Logger.info(TAG, "FCAggregation is disabled.So dropping fc event.");
            return;
        }

        if (store != null) {
            store.recordEvent(origin, metadata);
        }

    }

    public CspPolicyClient newPolicyClient() {
        return new CspPolicyClient(context, false);

    }

    /**
     * Builds a new EventValidator on each call and sends the event unaggregated; this method does
     * not check enabled or the policy itself.
     */
    public void reportFull(EventOrigin origin, RawEvent rawEvent) {
        Logger.info(TAG, "Doing full report for" + rawEvent.getTimestamp());

        EventValidator evalidator = new EventValidator(context);
        evalidator.sendRawEvent(origin, rawEvent);
    }

    public void reportWithPolicy(EventOrigin origin, RawEvent rawEvent) {
        if (!enabled)
            return;
        if (origin == null || rawEvent == null)
            return;

        // A null flag, meaning no loaded policy or no matching or default entry, drops the event.
        Integer rule = policy.getComponentFlag(origin.getComponent());
        if (rule == null) {
            return;
        }
        // Flag 0 drops the event with a log, 1 sends it in full, 2 counts it in the store and may
        // also send it in full; any other value is ignored.
        switch (rule) {
            case 0:
                Logger.info(TAG,
                        "Events disabled for component:"
                                + origin.getComponent());
                break;
            case 1:
                Logger.info(TAG,
                        "Full reporting for component:"
                                + origin.getComponent());

                reportFull(origin, rawEvent);
                break;
            case 2:
                if (store == null) {
                    Logger.error(TAG,
                            "Aggregation model is empty.So dropping");
                    return;
                }

                Logger.info(TAG,
                        "doing aggregation for component:"
                                + origin.getComponent());
                RegexResult<Long> returnedVal = store.recordMetric(
                        origin, rawEvent);
                // An unsuccessful store result, such as one from a non-numeric timestamp, skips
                // full reporting.
                if (!returnedVal.isSuccess())
                    break;
                long reportCount = returnedVal.getValue();
                Integer eventThreshold = policy.getEventThreshold(rawEvent
                        .getType());
                // Full reporting continues while the record's total is at or below the threshold
                // for this event type: with a threshold of 3, the first three events of a record
                // are sent in full and later ones are only counted; with no threshold, none is
                // sent in full.
                if (eventThreshold == null || reportCount > eventThreshold) {
                    Logger.info(TAG,
                            "Threshold crossed"
                                    + reportCount + ".So no full reporting for event" + rawEvent
                                    .getTimestamp());
                } else
                    reportFull(origin, rawEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once when already enabled. The policy is loaded before registering, even when the
     * dispatcher is null; enabled then takes handleRegistration's result, so a failed attempt can
     * be retried by calling again.
     */
    public boolean register(EventListener dispatcher) {
        if (enabled) {
            return true;
        }
        policy.reloadPolicy();

        if (dispatcher != null) {
            Logger.info(TAG,
                    "trying to register with eventdispatcher for policy refresh");
            EventHolder eventholder = new EventHolder();
            eventholder.setCallback(this);
            RegistrationComponent rcomp = new RegistrationComponent();
            rcomp.setReceiver("telemetry.csppolicy");
            eventholder.setRegistration(rcomp);

            EventIdentity dmcid = new EventIdentity();
            dmcid.setPpAppId("YOUR_CSP_APP_ID");
            dmcid.setEventAppId("YOUR_CSP_APP_ID");
            dmcid.setEventId("policyrefresh");
            dmcid.setCategory("core");
            eventholder.setIdentity(dmcid);
            // Each attempt gets a new random id, stored in registrationId.
            registrationId = UUID.randomUUID().toString();
            enabled = dispatcher.handleRegistration(eventholder,
                    registrationId);

        } else
            Logger.error(TAG,
                    "Dispatch object is empty");
        if (enabled) {
            return true;
        } else
            Logger.error(TAG, "load failure");
        return enabled;

    }

    /**
     * Every delivered event causes a full policy reload whatever it contains, and the event is
     * always reported as handled.
     */
    @Override
    public boolean onEvent(EventPacket eventpacket,
                           RegistrationComponent regId) {
        if (policy != null) {
            policy.reloadPolicy();
        }
        return true;
    }
}
