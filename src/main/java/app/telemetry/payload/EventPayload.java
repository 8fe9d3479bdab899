/*
 * Collects the fields of a general log event and builds a json Event from them. appid, eventtype,
 * timestamp, csp_evtcr_time and a non-empty sourceid go into the attributes. Every other field
 * that is not empty goes into the event data under a lowercase key through addField. Some fields
 * have setters and the rest are public, so callers may set them either way before calling
 * buildEvent. Each call reads the current values and returns a new Event.
 */
package app.telemetry.payload;

import app.event.model.Event;
import app.event.model.EventFormat;

import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;

public class EventPayload {
    public String appId = null;
    public String sourceId = null;
    public String timestamp = null;
    public String cspEventTime = null;
    /**
     * Every field starts null: the trailing "= null" covers only the last name in each
     * declaration, and Java gives the others null as their default.
     */
    public String eventType, component, createdBy, severity, message, methodName, logReferenceId, errorId, responseContext, additionalInfo = null;
    public String datacenter, appDomainName, callDuration, callingApplication, logType, machineName = null;
    public String priority, requestContext, stackTrace, stateData, url = null;

    public Event buildEvent() {
        Event event = new Event(EventFormat.json, true);
        event.putAttribute("applicationid", appId, false);
        // Unlike in AggregateEvent, the event type comes from the caller and is passed on even
        // when null.
        event.putAttribute("eventtype", eventType, false);
        event.putAttribute("timestamp", timestamp, false);
        if (DataUtils.isNotEmpty(sourceId)) {
            event.putAttribute("sourceid", sourceId, false);
        }
        event.putAttribute("csp_evtcr_time", cspEventTime, false);
        // Fields such as datacenter, appDomainName, callDuration, priority, stackTrace and url
        // have no setters here, so only direct assignment fills them.
        addField(event, "datacenter", datacenter);
        addField(event, "machinename", machineName);
        addField(event, "component", component);
        addField(event, "methodname", methodName);
        addField(event, "appdomainname", appDomainName);
        addField(event, "callduration", callDuration);
        addField(event, "callingapplication", callingApplication);
        addField(event, "createdby", createdBy);
        addField(event, "errorid", errorId);
        addField(event, "logreferenceid", logReferenceId);
        addField(event, "logtype", logType);
        addField(event, "message", message);
        addField(event, "priority", priority);
        addField(event, "requestcontext", requestContext);
        addField(event, "responsecontext", responseContext);
        addField(event, "severity", severity);
        addField(event, "stacktrace", stackTrace);
        addField(event, "statedata", stateData);
        addField(event, "url", url);

        StringBuffer buf = new StringBuffer();
        // A null additionalInfo is appended as the text "null", and the version and platform parts
        // follow, so the value built here is never empty.
        buf.append(additionalInfo);
        buf.append(" csp_version=" + CspSetup.getVersion());
        buf.append("  platform=" + DeviceUtils2.getOsVersion());
        addField(event, "additionalinfo", buf.toString());
        return event;
    }

    /**
     * Like AggregateEvent, this writes to the event data, not the attributes. Empty values are
     * skipped.
     */
    public final void addField(Event event, String key, String value) {
        if (DataUtils.isNotEmpty(value)) {
            event.putEventData(key, value, false);
        }
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setCspEventTime(String cspEventTime) {
        this.cspEventTime = cspEventTime;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setLogReferenceId(String logReferenceId) {
        this.logReferenceId = logReferenceId;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setResponseContext(String responseContext) {
        this.responseContext = responseContext;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
