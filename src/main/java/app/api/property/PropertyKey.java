/*
 * Immutable wrapper around a single property name, which getName returns unchanged.
 */
package app.api.property;

/**
 * Key of a client property; the value is stored under this name when the client connects.
 */
public class PropertyKey {
    public final String name;

    public PropertyKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
