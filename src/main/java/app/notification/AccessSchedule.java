/*
 * Keeps one time block in memory and moves it to and from the cloud through RouterApiBase. toJson
 * builds the create body and parseJson merges a reply back in. requestUrl must be set before
 * getUrl is used, which is why the create helpers set it and then call create. The delete helpers
 * build their own address and leave requestUrl alone.
 */
package app.notification;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

/**
 * An internet time block of a device or a child profile: start and end in minutes since midnight
 * and the weekdays it repeats on. On the wire: {"id", "start_time", "end_time", "days":["sunday",
 * ...]}.
 */
public class AccessSchedule extends RouterApiBase {

    /**
     * Same order as R.array.time_block_repeat_days, Sunday first.
     */
    public enum Weekday {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

        public static Weekday fromIndex(int index) {
            // index must be 0 to 6. values() follows declaration order, so 0 is SUNDAY and 6 is
            // SATURDAY, and any other index throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    public String id;
    public int startTime;
    public int endTime;
    /**
     * parseJson clears and refills this same list, so a list passed to the constructor is changed
     * in place.
     */
    public ArrayList<Weekday> days;
    /**
     * The time-control address of the device or profile the last create was sent to.
     */
    public String requestUrl;

    public AccessSchedule(int startMin, int endMin, ArrayList<Weekday> days, String profileId) {
        this.startTime = startMin;
        this.endTime = endMin;
        this.days = days;
        // profileId names the router whose token authenticates the requests. id stays null until a
        // reply or parsed JSON supplies one.
        this.profileId = profileId;
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    /**
     * Missing keys keep the current values, so a create reply holding only the new id fills in
     * the id.
     */
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        id = json.optString("id", id);
        startTime = json.optInt("start_time", startTime);
        endTime = json.optInt("end_time", endTime);
        JSONArray dayArray = json.optJSONArray("days");
        if (dayArray != null) {
            // A days array replaces the whole list. Each name is upper-cased for valueOf, so
            // "monday" becomes MONDAY; an unknown name throws IllegalArgumentException, which
            // handleResponse reports as 10008.
            days.clear();
            for (int i = 0; i < dayArray.length(); i++) {
                days.add(Weekday.valueOf(dayArray.getString(i).toUpperCase(Locale.ROOT)));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray dayArray = new JSONArray();
        // The id is never sent. Example: start 480, end 1020 and days [MONDAY] give
        // {"start_time":480,"end_time":1020,"days":["monday"]}.
        for (Weekday day : days) {
            dayArray.put(day.name().toLowerCase(Locale.ROOT));
        }
        try {
            json.put("start_time", startTime);
            json.put("end_time", endTime);
            json.put("days", dayArray);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public ArrayList<Weekday> getDays() {
        return days;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void createForDevice(String deviceId, Callback callback) {
        requestUrl = ServiceUrls.deviceTimeControlUrl(deviceId);
        create(callback);
    }

    public void createForProfile(String memberId, Callback callback) {
        requestUrl = ServiceUrls.timeControlPath(memberId);
        create(callback);
    }

    public void deleteForDevice(String ruleId, String deviceId, Callback callback) {
        // Deletes by the given rule id with no body; the object's own id field is not used.
        sendRequest(Request.Method.DELETE, ServiceUrls.deviceTimeControlUrl(deviceId) + "/" + ruleId, null, callback);
    }

    public void deleteForProfile(String ruleId, String memberId, Callback callback) {
        sendRequest(Request.Method.DELETE, ServiceUrls.buildTimeControlPath(memberId, ruleId), null, callback);
    }
}
