/*
 * Checks that an event carries the fields every event needs, and blocks it with a warning when one
 * is missing; matches returns true to block. The checks run in a fixed order and stop at the first
 * failure, whose reason is the only one logged. No settings are kept, so configure has no effect
 * and the result depends only on the event.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.data.CspSetup;
import app.data.DataUtils;

import app.logging.Logger;

import android.content.Context;

public class SemanticsFilter implements EventRule {
    public static final String TAG = "e";

    @Override
    public void initialize(Context ctx) {
        //NA
    }

    @Override
    public void configure(EventSettings policy) {
        //NA
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.SEMANTICS_FILTER;
    }

    @Override
    public boolean matches(Event event) {

        boolean shouldDiscard = false;
        if(event == null) {
            return false;
        }

        String logFormat = "blocked event for appid:%s eventtype:%s  reason:%s";
        String errMessage = null;

        String iAppId = event.getApplicationId();
        String iEventType = event.getEventType();

        // The app id rule is whatever CspSetup.isValidString enforces; the logged reason is fixed
        // text.
        if(!CspSetup.isValidString(iAppId)) {
            errMessage = String.format(logFormat, iAppId, iEventType, "appid empty or greater than 64");
        }

        // Each later check runs only while no earlier one has failed, so one event yields at most
        // one reason.
        if(errMessage == null) {
            if(!DataUtils.isNotEmpty(iEventType)) {
                errMessage = String.format(logFormat, iAppId, iEventType, "eventtype empty");
            }
        }

        if(errMessage == null){
            // Reached only after the event type passed the non-empty check. Events of type
            // genappevent, in any letter case, need no timestamp.
            if(!iEventType.equalsIgnoreCase("genappevent")){
                String ts = event.getTimestamp();
                // A timestamp of "0" counts as missing, the same as null or empty.
                if(ts == null ||ts.isEmpty()  || ts.equals("0")){
                    errMessage = String.format(logFormat, iAppId, iEventType, "timestamp empty or invalid");
                }
            }
        }

        if(errMessage == null) {
            // Raw events must also carry the rawversion and storage_code attributes, checked in
            // that order.
            if(event.getFormat() == EventFormat.raw) {
                //validate raw events now
                String rawVersion = event.getAttribute("rawversion");
                if(!DataUtils.isNotEmpty(rawVersion)) {
                    errMessage = String.format(logFormat, iAppId, iEventType, "rawVersion empty");
                }

                if(errMessage == null) {
                    String storageCodes= event.getAttribute("storage_code");
                    if(!DataUtils.isNotEmpty(storageCodes)) {
                        errMessage = String.format(logFormat, iAppId, iEventType, "storagecodes empty");
                    }
                }
            }
        }

        if(errMessage != null) {
            Logger.warn(TAG, errMessage);
            shouldDiscard = true;
        }
        return shouldDiscard;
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
