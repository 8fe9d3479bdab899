/*
 * Enum with a single constant that pairs GET with the lower-case text "get" returned by getValue.
 */
package app.mobile.sdk.core.common;

/**
 * The "op" value of service discovery and enrollment requests.
 */
public enum HttpMethod {
    GET("get");

    public String value;

    private HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
