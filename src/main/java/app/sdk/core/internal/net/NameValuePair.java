/*
 * Pairs a header name with its value; both are fixed at construction and are only read afterwards.
 */
package app.sdk.core.internal.net;

/**
 * One request header: name and value.
 */
public class NameValuePair {

    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
