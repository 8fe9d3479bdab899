/*
 * Holds a router's feature flags and an expiry time for them. refresh first fills an empty object
 * from the stored copy, then fetches from the server only when the expiry has passed, calling
 * saveCache after a successful fetch. parseJson sets every flag from "featureSets" and sets
 * expiresAt from "ttl_secs".
 */
package app.notification;

import org.json.JSONException;
import org.json.JSONObject;

import app.error.ShpException;
import app.telemetry.ServiceUrls;

public final class Subscription extends RouterApiBase {
    public boolean homeAway;
    public boolean vulScan;
    public boolean avFingerprinting;
    public boolean inboundSecurity;
    public boolean mobileFp;
    public boolean parentalControl;
    public boolean softReset;
    public boolean deviceBlock;
    public boolean voiceGoogle;
    public boolean voiceCommand;
    public boolean deviceExclusion;
    /**
     * Epoch milliseconds after which refresh fetches again. 0 means nothing is loaded, and
     * RouterManager.clearSubscriptionCache sets it back to 0.
     */
    public long expiresAt;

    public Subscription(String routerId) {
        this.profileId = routerId;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.subscriptionUrl;
    }

    @Override
    public void parseJson(JSONObject data) throws JSONException {
        if (data != null) {
            // getJSONObject throws JSONException when "featureSets" is missing, so no flag changes
            // and the error leaves parseJson.
            JSONObject featureSets = data.getJSONObject("featureSets");

            boolean internetBooster = featureSets.optBoolean("internetBooster", false);
            boolean coppa = featureSets.optBoolean("coppa", false);
            // Each flag missing from featureSets reads as false.
            this.parentalControl = featureSets.optBoolean("parentalControl", false);
            this.avFingerprinting = featureSets.optBoolean("avFingerprinting", false);
            this.softReset = featureSets.optBoolean("softReset", false);
            this.inboundSecurity = featureSets.optBoolean("inboundSecurity", false);
            this.vulScan = featureSets.optBoolean("vulScan", false);
            this.voiceCommand = featureSets.optBoolean("voiceCommand", false);
            this.voiceGoogle = featureSets.optBoolean("voiceGoogle", false);
            this.homeAway = featureSets.optBoolean("homeAway", false);
            this.mobileFp = featureSets.optBoolean("mobileFp", false);
            this.deviceBlock = featureSets.optBoolean("deviceBlock", false);
            this.deviceExclusion = featureSets.optBoolean("deviceExclusion", false);
            String ttl = data.optString("ttl_secs");

            // ttl_secs arrives as a string, and 1000L keeps the product a long. For "3600",
            // expiresAt is now + 3,600,000 ms. A missing or non-numeric value makes parseInt throw
            // NumberFormatException.
            expiresAt = System.currentTimeMillis() + Integer.parseInt(ttl) * 1000L;
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public void refresh(final Callback callback) {
        // The stored copy is read only while nothing is loaded: parsing sets expiresAt afresh.
        if (expiresAt == 0) loadCache("cached_subscription");
        // Example: expiresAt = now + 5000 gives a positive difference, so the callback succeeds at
        // once with the current flags and no request is made.
        if (expiresAt - System.currentTimeMillis() < 0) {
            super.fetch(new Callback() {
                @Override
                public void onSuccess() {
                    // The cache is written only after a successful fetch, so a failed fetch keeps
                    // the old stored copy.
                    saveCache("cached_subscription");
                    notifySuccess(callback);
                }

                @Override
                public void onError(ShpException ex) {
                    reportError(callback, ex);
                }
            });
        } else {
            notifySuccess(callback);
        }
    }

    public boolean isAvFingerprinting() {
        return avFingerprinting;
    }

    public boolean isVoiceCommand() {
        return voiceCommand;
    }

    public boolean isDeviceBlock() {
        return deviceBlock;
    }

    public boolean isDeviceExclusion() {
        return deviceExclusion;
    }

    public boolean isVoiceGoogle() {
        return voiceGoogle;
    }

    public boolean isHomeAway() {
        return homeAway;
    }

    public boolean isInboundSecurity() {
        return inboundSecurity;
    }

    public boolean isMobileFp() {
        return mobileFp;
    }

    public boolean isVulScan() {
        return vulScan;
    }

    public boolean isParentalControl() {
        return parentalControl;
    }

    public boolean isSoftReset() {
        return softReset;
    }
}
