/*
 * Fixed set of SDK preference names; each constant carries its string, and toString returns that
 * string unchanged.
 */
package app.common;

/**
 * The SDK's preference keys; toString() names both the preferences file and the key.
 */
public enum PrefKey {
    KEY_SDK_VERSION("csp_sdk_version"),
    KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL("csp_first_data_collection"),
    KEY_LIFECYCLE_EVENT_UPLOADED("csp_lifecycle_event_uploaded"),
    KEY_COOKIE_STORE("csp_cookie_store"),
    KEY_DEVICE_ID("csp_device_id"),
    KEY_HARDWARE_GUID("csp_hardware_guid"),
    KEY_SOFTWARE_GUID("csp_software_guid");

    public final String key;

    PrefKey(String key) {
        this.key = key;
    }

    /**
     * For example, KEY_DEVICE_ID.toString() gives csp_device_id.
     */
    @Override
    public String toString() {
        return key;
    }
}
