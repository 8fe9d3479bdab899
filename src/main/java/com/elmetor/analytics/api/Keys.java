/*
 * Maps each attribute constant to the dotted string that is recorded, grouped by prefix: the
 * top-level constants use the Event prefix, and nested enums hold the Engagement, Event and
 * Campaign names. Callers use the value field rather than the constant name, so renaming a
 * constant is harmless but changing a string breaks the configuration that refers to it.
 */
package com.elmetor.analytics.api;

/**
 * Attribute names the trackers write. These strings are what gets recorded, and the sinks'
 * dataIndexes and keyMap in the configuration refer to them.
 */
public enum Keys
{
    TYPE("Event.Type"),
    UNIQUE_IDENTIFIER("Event.UniqueId"),
    FEATURE("Event.Feature"),
    SCREEN("Event.Screen"),
    TRIGGER("Event.Trigger"),
    USER_IDENTIFIER("Event.UserId");

    /**
     * The recorded name: SCREEN, for example, gives Event.Screen.
     */
    public final String value;

    Keys(String value)
    {
        this.value = value;
    }

    public enum Engagement
    {
        DESIRED("Engagement.Desired"),
        INTERACTIVE("Engagement.Interactive"),
        USER_INITIATED("Engagement.UserInitiated");

        public final String value;

        Engagement(String value)
        {
            this.value = value;
        }
    }

    public enum Event
    {
        CATEGORY("Event.Category"),
        ACTION("Event.Action"),
        LABEL("Event.Label"),
        LABEL1("Event.Label1"),
        LABEL2("Event.Label2"),
        LABEL3("Event.Label3"),
        LABEL4("Event.Label4"),
        LABEL5("Event.Label5");

        public final String value;

        Event(String value)
        {
            this.value = value;
        }
    }

    public enum Campaign
    {
        CAMPAIGN_URL("Campaign.Url");

        public final String value;

        Campaign(String value)
        {
            this.value = value;
        }
    }
}
