/*
 * Blocks raw-format events unless the settings given to configure are in debug mode; matches
 * returns true to block and logs the reason. With no settings yet, or a null event, nothing is
 * blocked.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.logging.Logger;

import android.content.Context;

public class RawEventFilter implements EventRule {
	public static final String TAG = "c";
    public EventSettings policy;

    @Override
    public void initialize(Context ctx) {
        //NA
    }

    @Override
    public void configure(EventSettings policy) {
        this.policy = policy;
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.RAW_FILTER;
    }

    @Override
    public boolean matches(Event event) {
        // All four conditions must hold, so a json event passes, and so does any event under debug
        // settings.
        if(policy != null && event != null && event.getFormat() == EventFormat.raw && policy.isDebug() == false) {
            Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s reason:raw disabled", event.getApplicationId()
                    , event.getEventType()));
            return true;
        }
        return false;
    }

    @Override
    public void apply(Event event) {
        //NOP
    }

    @Override
    public boolean discard(Event event) {
        return false;
    }
}
