/*
 * Fetches the time-control rules of a device or profile and keeps them in one list. fetchRules or
 * fetchRulesForProfile stores an address in requestUrl, which getUrl reports, and then calls the
 * inherited fetch. parseJson refills rules from a response, and every rule it builds carries the
 * profileId this list was constructed with.
 */
package app.notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.ServiceUrls;

/**
 * The internet time blocks of one device or profile, read from {"rules":[...]} of its
 * time-control address.
 */
public class ScheduleList extends RouterApiBase {

    /**
     * Live list: callers add and remove rules in place, and each fetch refills it.
     */
    public final List<AccessSchedule> rules = new ArrayList<>();
    /**
     * Null until a fetch method runs, so getUrl returns null before then.
     */
    public String requestUrl;

    public ScheduleList() {
    }

    public ScheduleList(String profileId) {
        this.profileId = profileId;
    }

    public void addRule(AccessSchedule rule) {
        rules.add(rule);
    }

    public List<AccessSchedule> getRules() {
        return rules;
    }

    public void fetchRules(String deviceId, Callback callback) {
        requestUrl = ServiceUrls.deviceTimeControlUrl(deviceId);
        fetch(callback);
    }

    public void fetchRulesForProfile(String memberId, Callback callback) {
        requestUrl = ServiceUrls.timeControlPath(memberId);
        fetch(callback);
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("rules");
        // A response without a rules array leaves the current list as it was, but an empty array
        // does clear it.
        if (array == null) {
            return;
        }
        rules.clear();
        for (int i = 0; i < array.length(); i++) {
            // Each rule starts at 0, 0 with no weekdays and this list's profileId, then takes its
            // values from its own JSON object.
            AccessSchedule rule = new AccessSchedule(0, 0, new ArrayList<AccessSchedule.Weekday>(), profileId);
            rule.parseJson(array.getJSONObject(i));
            rules.add(rule);
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
