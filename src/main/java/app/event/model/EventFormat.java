/*
 * Lists the formats an event can have, each with a matching lowercase label.
 */
package app.event.model;

public enum EventFormat {
    unknown("unknown"), json("json"), raw("raw");

    public String label;

    private EventFormat(String name) {
        this.label = name;
    }

    public String getLabel() {
        return label;
    }
}
