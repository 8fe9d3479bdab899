package com.elmetor.analytics.clientid;

/**
 * Model class used to store the Client ID
 */
public class ClientId {
    /**
     * May be null when the provider had no value.
     */
    public String clientId;
    public String provider;
    public boolean isLimitAdTrackingEnabled;

    public ClientId(String clientId, String provider, boolean isLimitAdTrackingEnabled) {
        this.clientId = clientId;
        this.provider = provider;
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Limit Ad tracking enabled or disabled.
     * @return true if limit ad tracking is enabled.
     */
    public boolean isLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    /**
     * Mutable so the manager can copy the flag from the advertising-ID result onto a fallback ID.
     */
    public void setLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled){
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }
}
