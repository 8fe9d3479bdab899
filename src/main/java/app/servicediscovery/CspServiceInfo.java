/*
 * Represents one service entry of a discovery response: a name, primary and secondary URLs, a
 * refresh type and nested CspAdditionalParams. loadFromJson creates a JsonReader and hands it to
 * parseFromJson, which fills the fields; toJson writes them back under the same keys.
 */
package app.servicediscovery;

import app.json.reader.JsonReader;
import app.logging.Logger;
import org.json.JSONObject;
import policy.url.UrlHelper;

public class CspServiceInfo {

    public static final String TAG = "f";

    public String serviceName;
    public String primaryUrl;
    public String secondaryUrl;
    public String refreshType;
    public CspAdditionalParams additionalParams;

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    public JsonReader createParser() {
        return new JsonReader();
    }

    public CspAdditionalParams createAdditionalParams() {
        return new CspAdditionalParams();
    }

    public void setServiceName(String name) {
        serviceName = name;
    }

    public void setPrimaryUrl(String url) {
        primaryUrl = url;
    }

    public void setSecondaryUrl(String url) {
        secondaryUrl = url;
    }

    public void setRefreshType(String type) {
        refreshType = type;
    }

    public void setAdditionalParams(CspAdditionalParams params) {
        additionalParams = params;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public String getRefreshType() {
        return refreshType;
    }

    /**
     * Creates and stores an empty CspAdditionalParams on first use, so this never returns null and
     * toJson always writes an additional_params object.
     */
    public CspAdditionalParams getAdditionalParams() {
        if (additionalParams == null) {
            additionalParams = createAdditionalParams();
        }

        return additionalParams;
    }

    public boolean loadFromJson(JSONObject jsonObject) {
        JsonReader json = createParser();
        return parseFromJson(jsonObject, json);
    }

    /** This method is called to load the Csp server json */
    public final boolean parseFromJson(JSONObject jsonObject, JsonReader json) {
        // A failure in any read returns false; fields set before it keep their new values and
        // later ones keep their old values.
        try {
            json.setJson(jsonObject);

            setServiceName(json.extractString("service_name", true, false, false));

            // Both URLs go through UrlHelper.ensureTrailingSlash before being stored.
            setPrimaryUrl(UrlHelper.ensureTrailingSlash(json.extractString("primary_url", true, false, false)));

            setSecondaryUrl(UrlHelper.ensureTrailingSlash(json.extractString("secondary_url", false, false,
                    false)));

            setRefreshType(json.extractString("refresh_type", false, false, false));

            JSONObject additional = json.getJsonObject("additional_params", false, false);

            // When additional_params is absent, the existing params are left unchanged. Errors
            // inside loadAdditionalParams are caught there, so they do not make this method return
            // false.
            if (additional != null) {
                if (additional != null) {
                    getAdditionalParams().loadAdditionalParams(additional);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in load :" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * These getters may return null, and org.json's put drops a key given null, so unset fields
     * are missing from the output rather than written as null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = newJsonObject();

        try {
            jsonObject.put("service_name", getServiceName());

            jsonObject.put("primary_url", getPrimaryUrl());

            jsonObject.put("secondary_url", getSecondaryUrl());

            jsonObject.put("refresh_type", getRefreshType());

            // An entry with no parsed params writes {}, since all three of that object's fields
            // are null and each null put is dropped.
            jsonObject.put("additional_params", getAdditionalParams().toJson());

        } catch (Exception e) {
            Logger.error(TAG, "Exception in toJSON()");
        }

        return jsonObject;
    }

}
