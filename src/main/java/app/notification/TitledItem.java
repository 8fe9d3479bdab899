/*
 * Holds an id and a title read from JSON and writes them back. A missing key reads as an empty
 * string, and toJson logs a failure instead of throwing and returns what it had built.
 */
package app.notification;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;

/**
 * An item with an id and a title, as the voice task and command lists send them.
 */
public class TitledItem implements Cloneable {

    public String id;
    public String title;

    public TitledItem(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }
}
