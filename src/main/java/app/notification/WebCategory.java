/*
 * Reads one category from JSON, lets the caller change its status, and writes it back with the
 * status as lowercase text. clone gives a copy whose status can change without touching the
 * original, because every field is a string or an enum.
 */
package app.notification;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;

/**
 * One web-filter category and whether it is allowed. The status travels as "allowed" or
 * "denied".
 */
public class WebCategory implements Cloneable {

    public enum AccessStatus {
        ALLOWED, DENIED
    }

    public String id;
    public String name;
    public AccessStatus status;

    /**
     * A missing status counts as denied.
     */
    public WebCategory(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // Case is ignored, so "Allowed" counts as allowed, while any other text, such as
        // "blocked", counts as denied.
        status = "allowed".equalsIgnoreCase(json.optString("status")) ? AccessStatus.ALLOWED : AccessStatus.DENIED;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            // A null status is written as denied.
            json.put("status", status == AccessStatus.ALLOWED ? "allowed" : "denied");
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AccessStatus getStatus() {
        return status;
    }

    public void setStatus(AccessStatus status) {
        this.status = status;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
