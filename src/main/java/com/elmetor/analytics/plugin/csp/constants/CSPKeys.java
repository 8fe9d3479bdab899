/*
 * Gathers the key names used by the CSP plugins as enum constants. Each constant's text is held in
 * a public value field. The outer enum and CSPHighLevelKeys name event attributes,
 * CspConfigurationKeys names a sink's options, and CspJsonKeys and CSPRawJsonKeys name the fields
 * of the two event formats. Nested enums are implicitly static, so a constant is reached as
 * CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT without an outer value.
 */
package com.elmetor.analytics.plugin.csp.constants;

/**
 * Keys of the CSP plugins: the event attributes they add, the keys of their options in the
 * configuration, and the keys of the JSON they send to the CSP core.
 */
public enum CSPKeys {
    /**
     * Event attributes added by the plugins.
     */
    CSP_JSON_KEY_APP_TRACKER_ID("App_TrackerId"),
    /**
     * The text of this constant is the attribute name App_BuildType, so renaming the constant
     * leaves the written name unchanged.
     */
    CSP_CONFIG_APPLICATION_DEBUG("App_BuildType");

    /**
     * The exact key text; use this rather than name(), which gives the Java constant name, e.g.
     * CSP_JSON_KEY_APP_TRACKER_ID instead of App_TrackerId.
     */
    public final String value;

    CSPKeys(String value) {
        this.value = value;
    }

    /**
     * Keys of a sink's "options" in the configuration.
     */
    public enum CspConfigurationKeys {
        APPLICATION_ID("applicationId"),
        EVENT_TYPE("eventType"),
        GA_TRACKER_ID("gaTrackerId"),
        CUSTOM_POLICY("customPolicy"),
        RAW_VERSION("rawVersion"),
        STORAGE_CODE("storageCode"),
        DATA_INDEXES("dataIndexes");

        public final String value;

        CspConfigurationKeys(String value) {
            this.value = value;
        }
    }

    /**
     * Event attributes about the client, added by the plugins.
     */
    public enum CSPHighLevelKeys {
        CLIENT_ID("Device_ClientId"),
        LIMITED_AD_TRACKING("Device_LimitAdTracking"),
        DEVICE_ID_PROVIDER("Device_IdProvider"),
        DATA_SOURCE("Event_DataSource"),
        CONFIGURATION_VERSION("Config_Version");

        public final String value;

        CSPHighLevelKeys(String value) {
            this.value = value;
        }
    }

    /**
     * Keys of the JSON event; the CSP core reads these names.
     */
    public enum CspJsonKeys {
        CSP_JSON_KEY_APPLICATION_ID("applicationid"),
        CSP_JSON_KEY_EVENT_TYPE("eventtype"),
        CSP_JSON_KEY_EVENT_TIMESTAMP("timestamp"),
        CSP_JSON_KEY_IS_HASHED("isHashed"),
        CSP_JSON_KEY_EVENT_DATA("event_data"),
        CSP_JSON_KEY_EVENT("event");

        public final String value;

        CspJsonKeys(String value) {
            this.value = value;
        }
    }

    /**
     * Keys of the raw event header; the CSP core reads these names.
     */
    public enum CSPRawJsonKeys {
        /**
         * The texts applicationid, eventtype, timestamp and event are the same as in CspJsonKeys;
         * fieldnames, storage_code and rawversion occur only in the raw header.
         */
        CSP_JSON_HEADER_KEY_APPLICATION_ID("applicationid"),
        CSP_JSON_HEADER_KEY_EVENT_TYPE("eventtype"),
        CSP_JSON_HEADER_KEY_FIELD_NAME("fieldnames"),
        CSP_JSON_HEADER_KEY_TIMESTAMP("timestamp"),
        CSP_JSON_HEADER_KEY_STORAGE_CODE("storage_code"),
        CSP_JSON_HEADER_KEY_RAW_VERSION("rawversion"),
        CSP_JSON_HEADER_KEY_ROOT_EVENT("event");

        public final String value;

        CSPRawJsonKeys(String value) {
            this.value = value;
        }
    }
}
