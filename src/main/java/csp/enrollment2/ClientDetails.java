/*
 * Holds the client identity fields of an enrollment request and turns them into one JSON object.
 * Each getter returns an empty string or a new empty map in place of null, so toJson writes all
 * five fixed keys even when nothing was set. Entries from the extras map are then added as
 * top-level keys beside them, so an extra named like a fixed key, such as "client_id", replaces
 * that key's value. Any exception from the JSON library is swallowed and the object filled so far
 * is returned.
 */
package csp.enrollment2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ClientDetails {
    public String clientId;
    public String applicationId;
    /**
     * Extra key/value pairs merged flat into the JSON; while this is null, getExtras hands out a
     * new map each call, so entries put into that map are not kept.
     */
    public HashMap<String, String> extras;
    public String sdkVersion;
    public String additionalInfo;
    public String featureStatus;

    public String getAdditionalInfo() {
        return this.additionalInfo == null ? "" : this.additionalInfo;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public String getApplicationId() {
        return this.applicationId == null ? "" : this.applicationId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return this.clientId == null ? "" : this.clientId;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public String getFeatureStatus() {
        return this.featureStatus == null ? "" : this.featureStatus;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public HashMap<String, String> getExtras() {
        return this.extras == null ? new HashMap<String, String>() : this
                .extras;
    }

    public String getSdkVersion() {
        return this.sdkVersion == null ? "" : this.sdkVersion;
    }

    /**
     * Declared as Object but returns the JSONObject itself, so callers can nest it directly, as
     * EnrollmentRequest does under "enroll_request".
     */
    public Object toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_id", getClientId());
            obj.put("application_id", getApplicationId());
            obj.put("sdk_version", getSdkVersion());
            obj.put("additional_info", getAdditionalInfo());
            obj.put("CSP_Feature_Status", getFeatureStatus());
            // Extras are written after the fixed keys, so a later put with the same key overwrites
            // the fixed value.
            HashMap<String, String> hashMap = getExtras();
            Iterator iter = hashMap.entrySet().iterator();
            while (iter.hasNext()) {
                HashMap.Entry entry = (HashMap.Entry) iter.next();
                obj.put((String) entry.getKey(), (String) entry.getValue());
            }
        } catch (Exception ignored) {
        }
        return obj;
    }
}
