/*
 * Blocks events larger than the maximum size in the settings, but only when those settings are
 * remote and not encrypted. matches returns true to block and logs the event's size. In every
 * other case, including when no settings have been given yet, the event is kept.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.logging.Logger;

import android.content.Context;

public class SizeFilter implements EventRule {
	public static final String TAG = "f";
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
        return EventFilterType.SIZE_RESTRICTION_FILTER;
    }

    @Override
    public boolean matches(Event event) {
        if(this.policy != null && event != null) {
            // Non-remote settings turn the size check off.
            if(!this.policy.isRemote()) {
                return false;
            }

            // Encrypted settings skip the check and fall through to keep the event.
            if(this.policy.isEncrypted() == false) {
                long evtSize = event.getSize();
                long limit = this.policy.getMaxSize();
                // Strictly greater: with a limit of 1024, an event of size 1024 is kept and one of
                // 1025 is blocked.
                boolean discarded = evtSize > limit;

                if(discarded) {
                    Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s  size:%d reason:size greater than limit",event.getApplicationId(), event.getEventType(), evtSize));
                }

                return discarded;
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
