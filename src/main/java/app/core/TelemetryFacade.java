/*
 * Collects, for one SDK call, an origin and a batch of raw events, then hands them on. The track
 * methods all funnel into track, which stamps each event and adds it to the batch, and trackMetric
 * starts a timer that flush turns into one binary event. flush or sendAllEvents must come last,
 * since both replace the batch and anything recorded before them is gone afterwards.
 */
package app.core;

import app.data.DeviceUtils2;

import android.content.Context;

import telemetry.aggregation.EventBatch;
import telemetry.aggregation.EventOrigin;
import telemetry.aggregation.EventPipeline;
import telemetry.aggregation.EventValidator;
import telemetry.aggregation.RawEvent;

import java.util.HashMap;

/**
 * What one SDK call reports about itself: who ran it (setAppInfo), the call with its outcome
 * (trackMetric, setSuccess) and named, log, warning and error events. flush hands them as one
 * batch to the SDK's telemetry pipeline, which reports or aggregates them per policy.
 */
public class TelemetryFacade {
    public EventOrigin origin = new EventOrigin();
    public EventBatch batch = new EventBatch();
    public String metricName;
    public long metricValue;
    public long startTime;
    public boolean success;

    /**
     * The method name travels as the origin's version.
     */
    public void setAppInfo(String appId, String module, String component, String method) {
        origin.setAppId(appId);
        origin.setModule(module);
        origin.setComponent(component);
        origin.setVersion(method);
    }

    /**
     * Starts timing the call; the value is the size of its input.
     */
    public void trackMetric(String name, long value) {
        metricName = name;
        metricValue = value;
        // startTime is wall-clock milliseconds; flush subtracts it to get time_taken.
        startTime = System.currentTimeMillis();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void trackNamed(String name) {
        track("named", name, null);
    }

    public void trackLog(String message, HashMap<String, String> attributes) {
        track("log", message, attributes);
    }

    public void trackError(String message, HashMap<String, String> attributes) {
        track("error", message, attributes);
    }

    public void trackErrorId(String errorId, String message) {
        // track returns the event it added, so the id attribute lands on the event already in the
        // batch.
        track("error", message, null).putAttribute("error_id", errorId);
    }

    public void trackWarning(String warningId, String message) {
        track("warning", message, null).putAttribute("warning_id", warningId);
    }

    public RawEvent track(String type, String name, HashMap<String, String> attributes) {
        RawEvent event = new RawEvent();
        event.setType(type);
        event.setName(name);
        event.setTimestamp(DeviceUtils2.getTimestamp());
        if (attributes != null) {
            // Each attribute is copied into the event; a null map adds none.
            for (String key : attributes.keySet()) {
                event.putAttribute(key, attributes.get(key));
            }
        }
        batch.addEvent(event);
        return event;
    }

    /**
     * Adds the tracked call as a binary event (is_success, time_taken in ms, input_size) and
     * submits everything recorded so far. Without a pipeline (SDK not initialized) the events are
     * dropped.
     */
    public void flush() {
        if (metricName != null) {
            RawEvent call = track("binary", metricName, null);
            // success stays false unless setSuccess was called, so an unset outcome reports 0.
            call.putAttribute("is_success", success ? "1" : "0");
            // For example, trackMetric at 1000 ms and flush at 1250 ms give a time_taken of 250.
            call.putAttribute("time_taken", String.valueOf(System.currentTimeMillis() - startTime));
            call.putAttribute("input_size", String.valueOf(metricValue));
            // Cleared so a second flush does not add the same call again.
            metricName = null;
        }
        EventPipeline sink = SdkManager.getEventSink();
        if (sink != null && batch.getEvents() != null) {
            // The origin is attached only now, so setAppInfo may be called at any time before
            // flush.
            batch.setOrigin(origin);
            sink.submit(batch);
        }
        // The batch is replaced even when nothing was submitted, so events recorded while there is
        // no pipeline are lost.
        batch = new EventBatch();
    }

    /**
     * Sends every recorded event in full at once, past the policy and the aggregation store; used
     * where a database may be unusable.
     */
    public void sendAllEvents(Context context) {
        // Only events already in the batch go out; the timed call becomes an event only through
        // flush.
        if (batch.getEvents() != null) {
            EventValidator validator = new EventValidator(context);
            for (RawEvent event : batch.getEvents()) {
                validator.sendRawEvent(origin, event);
            }
        }
        batch = new EventBatch();
    }
}
