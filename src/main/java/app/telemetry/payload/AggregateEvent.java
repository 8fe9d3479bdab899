/*
 * Holds one aggregated measurement record, filled through setters or public fields, and turns it
 * into an Event with buildEvent. buildEvent reads the current field values and returns a new Event
 * on each call. The object itself is not changed, so it can be filled again and rebuilt.
 */
package app.telemetry.payload;

import app.event.model.Event;
import app.event.model.EventFormat;

import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;

/**
 * Builds a json event of type "instru": appid, eventtype, timestamp, sourceid and csp_evtcr_time go
 * into the attributes, every other field into the event data (the measurement fields that
 * SemanticsTransform keeps for "instru"). Numeric fields start at -1, which means unset.
 */
public class AggregateEvent {
    public String appId = null;
    public String sourceId = null;
    public String timestamp = null;
    public String cspEventTime = null;
    /**
     * setDatacenter ignores its argument, so only a direct assignment to this public field reaches
     * buildEvent.
     */
    public String component, methodName, additionalInfo, datacenter;
    /**
     * Only values of zero or more reach the event; see addLongField.
     */
    public long minTime = -1;
    public long maxTime = -1;
    public long avgTime = -1;
    public long percent50Time = -1;
    public long percent80Time = -1;
    public long percent95Time = -1;
    public long callCount = -1;
    public long averageRequestSize = -1;
    /**
     * refreshTimerInterval and the percentile and min/max fields have no setters and must be
     * assigned directly.
     */
    public String refreshTimerInterval;
    public String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    public Event buildEvent() {
        Event event = new Event();
        event.setFormat(EventFormat.json);
        // These attributes are passed on even when the field is null; only sourceid is guarded.
        event.putAttribute("applicationid", appId, false);
        // The event type is fixed to "instru"; this class has no field for it.
        event.putAttribute("eventtype", "instru", false);
        event.putAttribute("timestamp", timestamp, false);
        if (DataUtils.isNotEmpty(sourceId)) {
            event.putAttribute("sourceid", sourceId, false);
        }
        event.putAttribute("csp_evtcr_time", cspEventTime, false);
        addStringField("datacenter", datacenter, event);
        addStringField("component", component, event);
        addStringField("methodname", methodName, event);
        addStringField("refreshtimerinterval", refreshTimerInterval, event);
        addStringField("message", message, event);
        addLongField("mintime", minTime, event);
        addLongField("maxtime", maxTime, event);
        addLongField("avgtime", avgTime, event);
        addLongField("percent50time", percent50Time, event);
        addLongField("percent80time", percent80Time, event);
        addLongField("percent95time", percent95Time, event);
        addLongField("callcount", callCount, event);
        addLongField("averagerequestsize", averageRequestSize, event);

        StringBuffer buf = new StringBuffer();
        // StringBuffer.append writes the text "null" for a null reference, so an unset
        // additionalInfo still produces a value. With "retry=2", the stored value is "retry=2
        // csp_version=" plus the version, two spaces, then "platform=" and the OS version.
        buf.append(additionalInfo);
        buf.append(" csp_version=" + CspSetup.getVersion());
        buf.append("  platform=" + DeviceUtils2.getOsVersion());

        addStringField("additionalinfo", buf.toString(), event);
        return event;
    }

    public void setDatacenter(String datacenter){
        // The value is not stored.
    }
    public void setAverageRequestSize(long size) { this.averageRequestSize = size; }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public final void addLongField(String keyName, long value, Event event) {
        // Zero is kept, while -1 (the unset marker) and any other negative are dropped. callCount
        // 0 gives callcount "0".
        if (value >= 0) {
            event.putEventData(keyName, String.valueOf(value), false);
        }
    }

    public final void addStringField(String keyName, String value, Event event) {
        // Strings that DataUtils.isNotEmpty rejects are left out of the event data.
        if (DataUtils.isNotEmpty(value)) {
            event.putEventData(keyName, value, false);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    public void setCallCount(long callCount) {
        this.callCount = callCount;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setCspEventTime(String cspEventTime) {
        this.cspEventTime = cspEventTime;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
