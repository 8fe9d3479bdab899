/*
 * Blocks or keeps non-raw events by testing them against the regex payloads in the settings'
 * payload batch. matches copies the event with its event-data keys lowercased. It then runs
 * evaluateRule on each payload in order until one matches. evaluateRule combines allRulesMatch or
 * anyRuleMatches over the attributes, checked against the payload header, and the event data,
 * checked against the payload data. The sampled flag then decides whether a match blocks the event
 * or a non-match does.
 */
package app.telemetry.filter;

import app.event.model.Event;
import app.event.model.EventFilterType;
import app.event.model.EventFormat;
import app.event.model.EventPayload;
import app.event.model.EventRule;
import app.event.model.EventSettings;

import app.logging.Logger;

import app.model.RegexResult;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFilter implements EventRule {
	public static final String TAG = "d";
    /**
     * Set by configure; when it is null, matches keeps every event.
     */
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
        return EventFilterType.REGEX_FILTER;
    }

    @Override
    public boolean matches(Event event) {
        String module = null;

        if(event != null && this.policy != null) {
            // This filter never blocks a raw event.
            if(event.getFormat() == EventFormat.raw) {
                return false;
            }
            if(this.policy.getPayloadBatch() == null || this.policy.getPayloadBatch().isEmpty()) {
                return false;
            }

            module = event.getComponent();
            // Starts as an empty result; each pass of the loop below replaces it.
            RegexResult<Boolean> regexResult = new RegexResult<>();

            // The copy keeps the format and attributes but builds new event data, so lowercasing
            // never changes the caller's event data.
            Event e1 = new Event();
            e1.setFormat(event.getFormat());
            e1.setAttributes(event.getAttributes());
            HashMap<String, String> orgData = event.getEventData();
            if (orgData != null) {
                //Lowercase
                for (Map.Entry<String, String> cur : orgData.entrySet()) {
                    String k = cur.getKey();
                    if (k != null) {
                        // Only data keys are lowercased, not values or attribute keys. Payload
                        // data keys must therefore be lowercase to be found, while header keys
                        // must equal the attribute keys exactly.
                        k = k.toLowerCase();
                    }
                    e1.putEventData(k, cur.getValue(), false);
                }
            }

            // Counts payloads whose evaluation threw; it is compared with the payload count after
            // the loop.
            int errCount = 0;
            for(EventPayload payload : this.policy.getPayloadBatch().getPayloads()) {
                regexResult = evaluateRule(e1, payload);
                if(!regexResult.isValid()) {
                    //Consider Rule invalid
                    Logger.warn(TAG, "Regex rule invalid :" + payload.getPayloadId());
                    errCount++;
                } else {
                    if(regexResult.getValue() != null && regexResult.getValue().booleanValue() == true) {
                        Logger.debug(TAG, String.format(" regex match : appid:%s eventtype:%s module:%s regexrule:%s", event.getApplicationId()
                                , event.getEventType(), module, payload.getPayloadId()));
                        // The first matching payload decides; later payloads are not evaluated.
                        break;
                    }
                }
            }

            // When every payload is invalid, the event is kept in both modes. Example: two
            // payloads that both throw give errCount 2, equal to the size, so matches returns
            // false.
            if(errCount == this.policy.getPayloadBatch().getPayloads().size()) {
                //All rules are invalid
                Logger.debug(TAG, String.format("All rules invalid for : appid:%s eventtype:%s module:%s", event.getApplicationId()
                        , event.getEventType(),  module));
                return false;
            }

            // After the loop, regexResult holds the matching payload's result, or else the result
            // of the last payload evaluated, valid or not.
            if(this.policy.isSampled()) {
                //Sampled, so discard the matching event
                boolean shouldDiscard = regexResult.getValue() != null && regexResult.getValue().booleanValue() == true;
                if(shouldDiscard) {
                    Logger.debug(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist", event.getApplicationId()
                            , event.getEventType(), module));
                }
                return shouldDiscard;
            }
            else {
                //No Sampling done, so discard only the not matching.
                boolean shouldDiscard = regexResult.getValue() != null && regexResult.getValue().booleanValue() == false;
                if(shouldDiscard) {
                    Logger.debug(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist", event.getApplicationId()
                            , event.getEventType(), module));
                }
                // Example, unsampled: payloads A and B, neither matching, leave value false, so
                // the event is blocked; if B had matched, value true would keep it.
                return shouldDiscard;
            }
        }
        return false;
    }

    /**
     * Returns valid with value false by default; value true means the payload matched. Any
     * exception inside, such as a null rule map or a bad pattern, sets valid to false. The value
     * stays false because it is only set after the checks return.
     */
    public final RegexResult<Boolean> evaluateRule(Event event, EventPayload rule) {
        RegexResult<Boolean> result = new RegexResult<>();
        result.setValue(Boolean.valueOf(false));
        result.setValid(true);
        try {
            // When isAndroid is set, AND logic applies: all header rules must hold on the
            // attributes, and all data rules on the event data. Otherwise OR logic applies, and
            // one hit in either map is enough.
            if(rule.isAndroid()) {
                //Check all key values and follow boolean AND gate
                boolean res = false;
                if(allRulesMatch(event.getAttributes(), rule.getHeader())){
                    res = allRulesMatch(event.getEventData(), rule.getData());
                }else {
                    // A failed header check returns value false without looking at the data rules.
                    return result;
                }

                result.setValue(res);
            }
            else {
                //Check for any key values and follow boolean OR gate

                if(anyRuleMatches(event.getAttributes(), rule.getHeader())){
                    result.setValue(true);
                    return result;
                }

                // Reached only when no header rule hit, so the data rules decide alone.
                boolean res = anyRuleMatches(event.getEventData(), rule.getData());
                result.setValue(res);
            }
        }
        catch (Exception e) {
            //Rule could not be evaluated
            result.setValid(false);
        }
        return result;
    }

    /**
     * Returns false at the first rule key that is present in the source but whose pattern is not
     * found in its value. Keys absent from the source are skipped, so an empty rule map, or one
     * with no shared keys, returns true. Example: rules {level: "^err"} against {level: "Error"}
     * pass, because matching ignores case.
     */
    public final boolean allRulesMatch(HashMap<String, String> srcAttributes, HashMap<String, String> rules) {
        for(Map.Entry<String, String> attr : rules.entrySet()) {
            String key = attr.getKey();
            if(srcAttributes.containsKey(key)) {
                // attrValue holds the rule's pattern and reqValue the source value.
                String attrValue = rules.get(key);
                String reqValue = srcAttributes.get(key);
                // find() accepts a match anywhere in the value, so ^ and $ are needed to match the
                // whole value. Patterns are compiled again on every call.
                Matcher matcher = Pattern.compile(attrValue, Pattern.CASE_INSENSITIVE).matcher(reqValue);
                if(!matcher.find()) {
                    Logger.debug(TAG, String.format("Match failed for Key:%s value:%s", key, srcAttributes.get(key)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first rule key present in the source whose pattern is found anywhere in
     * its value, ignoring case. Keys absent from the source are skipped, so an empty rule map, or
     * one with no shared keys, returns false.
     */
    public final boolean anyRuleMatches(HashMap<String, String> srcAttributes, HashMap<String, String> rules) {
        for(String attr : rules.keySet()) {
            if(srcAttributes.containsKey(attr)) {
                String attrValue = rules.get(attr);
                String reqValue = srcAttributes.get(attr);

                Matcher matcher = Pattern.compile(attrValue, Pattern.CASE_INSENSITIVE).matcher(reqValue);
                if(matcher.find()) {
                    Logger.debug(TAG, String.format("Match for Key:%s value:%s", attr, srcAttributes.get(attr)));
                    return true;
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
