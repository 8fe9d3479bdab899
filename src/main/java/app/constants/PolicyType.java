/*
 * Names every cloud service the SDK talks to, each constant holding the exact service_name string
 * that service is known by.
 */
package app.constants;

/**
 * The cloud services; toString() is the service_name that service discovery answers with.
 */
public enum PolicyType {
    SERVER_DISCOVERY("discovery"),
    SERVER_BASIC_ENROLLMENT("basic_enrollment"),
    SERVER_CONTEXT_ENROLLMENT("context_enrollment"),
    SERVER_COMMAND_TRACKER("command_tracker"),
    SERVER_POLICY("policy"),
    SERVER_CUSTOM_POLICY("custom_policy"),
    SERVER_POLICY_ORCHESTRATION("policy_orchestration"),
    SERVER_LIGHT_STREAMER_LOCATOR("ls_locator"),
    SERVER_MSG("messaging"),
    SERVER_GLOBAL_SERVICE("global_service"),
    SERVER_ENROLLMENT("enrollment"),
    SERVER_DATA_ANALYTICS("data_analytics"),
    SERVER_DATA_ANALYTICS_FLUME("data_analytics_flume"),
    SERVER_SHP_ROUTER("router");

    public final String serviceName;

    PolicyType(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returning serviceName lets a constant be matched against a discovery answer by string; for
     * example, SERVER_SHP_ROUTER gives router.
     */
    @Override
    public String toString() {
        return serviceName;
    }
}
