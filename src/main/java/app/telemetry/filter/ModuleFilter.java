/*
 * Decides whether to block an event by its component name, using the exclude list from the
 * settings passed to configure. matches returns true to block, as its log lines show. The sampled
 * flag of the same settings sets the mode: either the list blocks the names it holds, or it blocks
 * every name it lacks. Until configure supplies non-null settings, nothing is blocked. initialize
 * and apply do nothing, and discard always returns false.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.logging.Logger;

import android.content.Context;

import java.util.ArrayList;

public class ModuleFilter implements EventRule {
	public static final String TAG = "b";
    /**
     * Set only by configure; while it is null, matches returns false for every event.
     */
    public EventSettings policy;

    @Override
    public void initialize(Context ctx) {
        //NOP
    }

    @Override
    public void configure(EventSettings policy) {
        this.policy = policy;
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.MODULE_FILTER;
    }

    @Override
    public boolean matches(Event event) {
        String module = null;

        if(this.policy != null && event != null) {
            ArrayList<String> blacklist = this.policy.getExcludes();
            // A null or empty list turns the filter off in both modes, so an unsampled policy
            // without a list does not block everything.
            if(blacklist != null && !blacklist.isEmpty()) {
                module = event.getComponent();
                // Events with no component are kept in either mode.
                if(module != null && !module.isEmpty()) {
                    boolean isModuleIncluded = false;
                    for (String currentItem : blacklist) {
                        // The comparison ignores case: with the list ["Auth"], a component "auth"
                        // counts as listed.
                        if (module.equalsIgnoreCase(currentItem)) {
                            isModuleIncluded = true;
                            break;
                        }
                    }

                    if(this.policy.isSampled()) {
                        // Sampled: the list acts as a blacklist
                        boolean shouldDiscard = isModuleIncluded;

                        if(shouldDiscard) {
                            Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist", event.getApplicationId()
                                    , event.getEventType(), module));
                        }
                        return shouldDiscard;
                    }
                    else {
                        // Not sampled: the list acts as a whitelist
                        boolean shouldDiscard = isModuleIncluded == false;

                        if(shouldDiscard) {
                            Logger.warn(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist", event.getApplicationId()
                                    , event.getEventType(), module));
                        }
                        // Example: list ["Auth"], unsampled. Component "net" returns true and is
                        // blocked; "AUTH" returns false and is kept.
                        return shouldDiscard;
                    }
                }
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
