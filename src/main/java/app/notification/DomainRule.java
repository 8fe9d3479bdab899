/*
 * Holds one domain filtering rule (url, label, allowed or blocked) and converts it to and from the
 * JSON object exchanged with the service. The JSON constructor and toJson both use the lowercase
 * status strings kept in DomainStatus, so a rule read from JSON is written back with the same
 * status text.
 */
package app.notification;

import app.telemetry.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainRule {
    public String url;
    public String label;
    public DomainStatus status;

    public enum DomainStatus {
        ALLOWED("allowed"),
        BLOCKED("blocked");
        
        public String value;

        private DomainStatus(String value) {
            this.value = value;
        }

        /**
         * Maps a status to its lowercase wire string, so BLOCKED gives "blocked". This overload
         * takes an enum, unlike the built-in valueOf(String), and throws NullPointerException for
         * a null status.
         */
        public static String valueOf(DomainStatus status) {
            return status.value;
        }
    }

    public DomainRule(JSONObject json) {
        this.url = json.optString("url");
        this.label = json.optString("label");
        // A missing status counts as "allowed". Any other text, compared ignoring case, becomes
        // BLOCKED, so "Allowed" gives ALLOWED while "blocked" or "denied" give BLOCKED.
        this.status = "allowed".equalsIgnoreCase(json.optString("status", DomainStatus.valueOf(DomainStatus.ALLOWED)))?DomainStatus.ALLOWED:DomainStatus.BLOCKED;
    }

    public DomainRule() {
    }

    public String getUrl() {
        return this.url;
    }

    public void setStatus(DomainStatus status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAllowed(boolean allowed) {
        this.status = allowed?DomainStatus.ALLOWED:DomainStatus.BLOCKED;
    }

    /**
     * Status must be set first, because DomainStatus.valueOf dereferences it and the no-argument
     * constructor leaves it null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", this.url);
            json.put("label", this.label);
            json.put("status", DomainStatus.valueOf(this.status));
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public DomainStatus getStatus() {
        return this.status;
    }
}
