/*
 * Replaces an oversized event with a rejection report. discard flags events larger than the
 * configured maximum when the settings are remote and encrypted. apply then queues an
 * instrumentation event describing the original, empties the original and marks it unknown. Once
 * emptied, matches returns true for the event because its format is unknown.
 */
package csp.event.transform;

import app.core.SdkManager;
import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventQueue;
import app.event.model.EventRule;
import app.event.model.EventSettings;
import app.telemetry.payload.AggregateEvent;
import app.data.DeviceUtils2;
import app.logging.Logger;

import android.content.Context;

/**
 * This transform handles events larger than the configured maximum size. It reports a rejected-event
 * instrumentation event carrying the event size and a truncated json copy, then clears the event
 * and converts it into unknown format.
 *
 */
public class SizeRestrictionTransform implements EventRule {

    public static final String logTag = "c";
    public EventSettings config;

    @Override
    public void configure(EventSettings config) {
        this.config = config;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public boolean matches(Event event) {
        // A null event also counts as a match.
        return event == null || event.getFormat() == EventFormat.unknown;
    }

    @Override
    public void apply(Event event) {
        if (this.config == null || event == null) {
            return;
        }

        String json = "";

        // The json copy is made only for immediate settings; otherwise additionalInfo is an empty
        // string.
        if (this.config.isImmediate()) {
            json = event.toJsonString(false);

            // The batch size caps the copy only when it is positive and below the maximum size.
            // For example, batch 500 with max 2000 gives 500, while batch 0, or batch 3000 with
            // max 2000, gives 1000.
            int maxLen = (this.config.getBatchSize() > 0 && this.config.getBatchSize() < this.config.getMaxSize())
                    ? this.config.getBatchSize()
                    : 1000;

            // Math.min keeps substring in range when the json is shorter than the cap.
            json = json.substring(0, Math.min(maxLen, json.length()));
        }

        AggregateEvent keaEvent = new AggregateEvent();

        keaEvent.setAppId("APP_ID_PLACEHOLDER");
        keaEvent.setDatacenter("instru");
        keaEvent.setTimestamp(DeviceUtils2.getTimestamp());
        keaEvent.setMethodName("EV_RJTD:" + event.getEventType() + ":" + event.getApplicationId());
        keaEvent.setMessage("EV_RJTD:" + event.getEventType() + ":" + event.getApplicationId());
        // The original event's size travels in the average request size field.
        keaEvent.setAverageRequestSize(event.getSize());
        keaEvent.setAdditionalInfo(json);

        Event instruEvent = keaEvent.buildEvent();

        EventQueue service = SdkManager.getBackgroundService();

        // Without a background service the report is dropped, but the event is still cleared
        // below.
        if (service != null) {
            service.accepts(instruEvent);
        }

        //clear content and make it unknown
        event.getEventData().clear();
        event.getAttributes().clear();
        event.setFormat(EventFormat.unknown);
    }

    @Override
    public boolean discard(Event event) {
        // A size equal to the maximum does not count as oversized; only strictly larger events
        // return true.
        if (this.config == null || event == null || !this.config.isRemote() || !this.config.isEncrypted()
                || event.getSize() <= this.config.getMaxSize()) {
            return false;
        }

        Logger.log(logTag, String.format("Transforming event for appid:%s eventtype:%s  size:%d reason:%s",
                event.getApplicationId(), event.getEventType(), event.getSize(), "report rejected event"));

        return true;
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.SIZE_RESTRICTION_TRANSFORM;
    }
}
