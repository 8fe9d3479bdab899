/*
 * Stamps each event with fixed SDK attributes and then trims it down to known field names. apply
 * writes sourceid, csp_evtcr_time, initiator, csp_version and platform, and replaces the attribute
 * map with only the keys listed by getCommonFieldNames. For json events it then lower-cases known
 * data keys through normalizeKeys and keeps only the data keys that getFieldNamesFor returns for
 * the event type. filterMap does the trimming for both maps by exact, case-sensitive key match.
 * The lists are rebuilt on every call and no state is kept between events, so configure and
 * initialize have nothing to store.
 */
package csp.event.transform;

import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Adds the standard SDK attributes to an event and keeps only the known
 * attribute fields and, for json events, the known data fields of its event type.
 */
public class SemanticsTransform implements EventRule {

    /**
     * Builds a fresh list of the attribute keys that apply keeps. Every entry is lower-case, so
     * "isHashed" is stored as "ishashed", and an attribute named "isHashed" is dropped by
     * filterMap.
     */
    public final ArrayList<String> getCommonFieldNames() {
        ArrayList<String> result = new ArrayList<String>();
        result.add("applicationid".toLowerCase(Locale.ENGLISH));
        result.add("eventtype".toLowerCase(Locale.ENGLISH));
        result.add("timestamp".toLowerCase(Locale.ENGLISH));
        result.add("sourceid".toLowerCase(Locale.ENGLISH));
        result.add("emailid".toLowerCase(Locale.ENGLISH));
        result.add("profileid".toLowerCase(Locale.ENGLISH));
        result.add("userid".toLowerCase(Locale.ENGLISH));
        result.add("profileuid".toLowerCase(Locale.ENGLISH));
        result.add("groupid".toLowerCase(Locale.ENGLISH));
        result.add("category".toLowerCase(Locale.ENGLISH));
        result.add("processid".toLowerCase(Locale.ENGLISH));
        result.add("eventid".toLowerCase(Locale.ENGLISH));
        result.add("eventseverity".toLowerCase(Locale.ENGLISH));
        result.add("eventsource".toLowerCase(Locale.ENGLISH));
        result.add("csp_evtcr_time".toLowerCase(Locale.ENGLISH));
        result.add("initiator".toLowerCase(Locale.ENGLISH));
        result.add("channelid".toLowerCase(Locale.ENGLISH));
        result.add("csp_version".toLowerCase(Locale.ENGLISH));
        result.add("platform".toLowerCase(Locale.ENGLISH));
        result.add("rawversion".toLowerCase(Locale.ENGLISH));
        result.add("fieldnames".toLowerCase(Locale.ENGLISH));
        result.add("storage_code".toLowerCase(Locale.ENGLISH));
        result.add("isHashed".toLowerCase(Locale.ENGLISH));

        return result;
    }

    /**
     * Picks the allowed data keys by event type. The literal "*", compared case-sensitively, gives
     * the largest list, which holds every name from the other two lists. log, exception, warning
     * and tracking give the error list, and instru and instrumentation give the measurement list;
     * both of these are matched after lower-casing. Any other type returns an empty list, which
     * makes filterMap return the data unchanged.
     */
    public final ArrayList<String> getFieldNamesFor(final String inputEventType) {
        ArrayList<String> result = new ArrayList<String>();
        // Only the key sets of these lookup maps are read; each value just mirrors its key.
        HashMap<String, String> errorEventLookup = new HashMap<>();
        errorEventLookup.put("log", "log");
        errorEventLookup.put("exception", "exception");
        errorEventLookup.put("warning", "warning");
        errorEventLookup.put("tracking", "tracking");

        HashMap<String, String> measurementEventTypeLookup = new HashMap<String, String>();
        measurementEventTypeLookup.put("instru", "instru");
        measurementEventTypeLookup.put("instrumentation", "instrumentation");

        // normalizeKeys also uses this list to decide which data keys to lower-case.
        if (inputEventType.equals("*")) {
            result.add("datacenter");
            result.add("machinename");
            result.add("component");
            result.add("methodname");
            result.add("mintime");
            result.add("maxtime");
            result.add("avgtime");
            result.add("percent50time");
            result.add("percent80time");
            result.add("percent95time");
            result.add("callcount");
            result.add("refreshtimerinterval");
            result.add("vendorid");
            result.add("additionalinfo");
            result.add("appdomainname");
            result.add("callduration");
            result.add("callingapplication");
            result.add("createdby");
            result.add("errorid");
            result.add("logreferenceid");
            result.add("logtype");
            result.add("message");
            result.add("priority");
            result.add("requestcontext");
            result.add("responsecontext");
            result.add("severity");
            result.add("stacktrace");
            result.add("statedata");
            result.add("url");
            result.add("epochtime");
            result.add("applicationname");
            result.add("averagerequestsize");
        } else if (errorEventLookup.containsKey(inputEventType.toLowerCase(Locale.ENGLISH))) {
            result.add("additionalinfo");
            result.add("appdomainname");
            result.add("callduration");
            result.add("callingapplication");
            result.add("component");
            result.add("createdby");
            result.add("datacenter");
            result.add("errorid");
            result.add("logreferenceid");
            result.add("logtype");
            result.add("machinename");
            result.add("message");
            result.add("methodname");
            result.add("priority");
            result.add("requestcontext");
            result.add("responsecontext");
            result.add("severity");
            result.add("stacktrace");
            result.add("statedata");
            result.add("url");
            result.add("vendorid");
            result.add("epochtime");
            result.add("applicationname");
        } else if (measurementEventTypeLookup.containsKey(inputEventType.toLowerCase(Locale.ENGLISH))) {
            result.add("additionalinfo");
            result.add("datacenter");
            result.add("machinename");
            result.add("component");
            result.add("methodname");
            result.add("mintime");
            result.add("maxtime");
            result.add("avgtime");
            result.add("percent50time");
            result.add("percent80time");
            result.add("percent95time");
            result.add("callcount");
            result.add("refreshtimerinterval");
            result.add("errorid");
            result.add("vendorid");
            result.add("averagerequestsize");
            result.add("message");
            result.add("severity");
            result.add("applicationname");
        }
        return result;
    }

    public final HashMap<String, String> filterMap(HashMap<String, String> hmap, ArrayList<String> fields) {
        // Null input, or a null or empty field list, returns the same map object rather than a
        // copy, so nothing is filtered, for example for an event type with no field list.
        if (hmap == null || fields == null || fields.isEmpty()) return hmap;
        HashMap<String, String> result = new HashMap<>();

        for (String key : fields) {
            // containsKey keeps a field whose value is null, and matching is exact, so "Message"
            // does not match "message".
            if (hmap.containsKey(key))
                result.put(key, hmap.get(key));
        }

        return result;
    }

    @Override
    public boolean matches(Event event) {
        // Returns false for every event, whatever its content.
        return false;
    }

    @Override
    public void configure(EventSettings config) {
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void apply(Event event) {
        if (event == null) return;

        String eventType = event.getEventType();

        // An event without a type is left untouched, attributes included.
        if (!DataUtils.isNotEmpty(eventType)) return;

        //check and set instru
        if (eventType.equalsIgnoreCase("instrumentation")) {
            event.putAttribute("eventtype", "instru", false);
        }

        // All five keys written here are in getCommonFieldNames, so they survive the attribute
        // filter below.
        event.putAttribute("sourceid", "NULL", true);
        event.putAttribute("csp_evtcr_time", DeviceUtils2.getLocalTimestamp(), true);
        event.putAttribute("initiator", "CSP_SDK", true);
        event.putAttribute("csp_version", CspSetup.getLibraryVersion(), true);
        event.putAttribute("platform", DeviceUtils2.getOsName() + "|" + DeviceUtils2.getOsVersion(), true);

        // Attributes are filtered for every format, not only json. Keys outside the common list
        // are removed, including keys that differ from a listed name only in case.
        event.setAttributes(filterMap(event.getAttributes(), getCommonFieldNames()));

        if (event.getFormat() == EventFormat.json) {
            // Key lower-casing must run before the data filter, because filterMap compares keys
            // exactly against lower-case names. For example, a data key "StackTrace" on a log
            // event becomes "stacktrace" and is kept; without this step it would be dropped.
            normalizeKeys(event);
            event.setEventData(filterMap(event.getEventData(), getFieldNamesFor(eventType)));
        }
    }

    // Lower-cases the data keys that match a known field name; other keys are kept as they are.
    public final void normalizeKeys(Event event) {
        ArrayList allowedKeys = this.getFieldNamesFor("*");
        Set<String> allowed = new HashSet<>(allowedKeys);
        HashMap<String, String> allowedMap = new HashMap<>();

        if (event.getEventData() == null) return;

        for (String key : event.getEventData().keySet()) {
            // A null key stays null and, not being in the allowed set, is copied as it is. When
            // two keys lower-case to the same allowed name, such as "URL" and "url", only one
            // value remains: whichever the HashMap iteration visits last.
            String lkey = key == null ? key : key.toLowerCase(Locale.ENGLISH);

            if (allowed.contains(lkey)) {
                allowedMap.put(lkey, event.getEventData().get(key));
            } else {
                allowedMap.put(key, event.getEventData().get(key));
            }
        }

        event.setEventData(allowedMap);
    }

    @Override
    public boolean discard(Event event) {
        // Returns true for every event without looking at it.
        return true;
    }

    @Override
    public EventFilterType getType() {
        return EventFilterType.SEMANTICS_TRANSFORM;
    }
}
