/*
 * Each constant carries the lowercase string form that is stored and sent.
 */
package sdk.mobile.csp.client.types;

/**
 * Kind of network a device is enrolled on; getValue() is the stored and sent form.
 */
public enum NetworkType {
    /**
     * The stored and sent form is "unknown".
     */
    UNKNOWN("unknown"),
    WIFI("wifi"),
    LAN("lan"),
    BLUETOOTH("bluetooth"),
    DIRECT("direct");

    public final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
