/*
 * Identifies who posted an event. EventValidator.validateOrigin requires appId, component and
 * module to be non-empty. Version is not checked and is copied into outgoing payloads as the
 * method name, so it may be null there.
 */
package telemetry.aggregation;

/**
 * class to identify who posted the event
 */
public class EventOrigin {
    public String module;
    public String component;
    public String version;
    public String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
