/*
 * Blocks events by policy state and source id, using the settings from configure; matches returns
 * true to block. A disabled policy blocks every event before any other check. Otherwise an event
 * is blocked only when its source id appears in the includes list. No settings, no event or no
 * source id means the event is kept.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.logging.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class SourceIdFilter implements EventRule {
	public static final String TAG = "a";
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
        return EventFilterType.GENERAL_FILTER;
    }

    @Override
    public boolean matches(Event event) {

        if(event != null && this.policy != null) {
            String eventType = event.getEventType();
            // Runs before the source id check, so a disabled policy blocks even events that have
            // no source id.
            if(!this.policy.isEnabled()) {
                Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s reason:Policy Disabled", event.getApplicationId()
                        , eventType));
                return true;
            }
            String sid = event.getSourceId();

            // Under an enabled policy, events without a source id pass.
            if(sid == null || sid.isEmpty()) {
                return false;
            }

            // Source ids listed here are blocked
            ArrayList<String> whitelist = this.policy.getIncludes();
            boolean isIncluded = false;
            // A null list blocks nothing.
            if(whitelist != null ) {
                Iterator<String> it = whitelist.iterator();
                while (it.hasNext()) {
                    String currentItem = it.next();

                    // The comparison ignores case: a list entry "ABC" blocks source id "abc".
                    if (sid.equalsIgnoreCase(currentItem)) {
                        isIncluded = true;
                        break;
                    }
                }
            }

            if(isIncluded) {
                Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s sourceid:%s reason:sourceid block", event.getApplicationId()
                        , eventType, sid));
                return true;
            }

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
