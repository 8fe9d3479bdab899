/*
 * Each constant maps to the lowercase trigger string sent with an upload.
 */
package sdk.mobile.csp.client.types;

/**
 * What triggered a context upload; getValue() is the trigger_Flag value sent with it.
 */
public enum TriggerFlag {
    NETWORK("network"),
    APPSTATUS("appstatus"),
    HEARTBEAT("heartbeat");

    public final String value;

    TriggerFlag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
