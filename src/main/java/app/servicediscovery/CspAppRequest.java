/*
 * Describes one app entry of a service request and serializes it to a JSONObject. Getters replace
 * null fields with "" or an empty map, so toJson always writes application_id and pp_version as
 * strings.
 */
package app.servicediscovery;

import app.logging.Logger;
import org.json.JSONObject;

import java.util.HashMap;

public class CspAppRequest {
    public String applicationId;
    public String ppVersion;
    public HashMap<String, String> routingParams;

    public void setApplicationId(String appId) {
        applicationId = appId;
    }

    public void setPpVersion(String ppVer) {
        ppVersion = ppVer;
    }

    public void setRoutingParams(HashMap<String, String> params) {
        routingParams = params;
    }

    public String getApplicationId() {
        if (applicationId == null) {
            return "";
        }

        return applicationId;
    }

    public String getPpVersion() {
        if (ppVersion == null) {
            return "";
        }

        return ppVersion;
    }

    /**
     * When unset, returns a new empty map on each call without storing it, so adding to the result
     * does not change this request.
     */
    public HashMap<String, String> getRoutingParams() {
        if (routingParams == null) {
            return new HashMap<String, String>();
        }

        return routingParams;
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    public JSONObject toJson() {
        JSONObject jsonObject = newJsonObject();

        try {
            jsonObject.put("application_id", getApplicationId());
            jsonObject.put("pp_version", getPpVersion());

            // routing_params is written only when non-empty; for example, a map {"k":"v"} becomes
            // "routing_params":{"k":"v"}, while an empty map leaves the key out.
            if (getRoutingParams().size() > 0) {
                JSONObject routingJson = newJsonObject();

                for (String key : getRoutingParams().keySet()) {
                    routingJson.put(key, getRoutingParams().get(key));
                }

                jsonObject.put("routing_params", routingJson);
            }

        } catch (Exception e) {
            // The error is logged and the partly filled object is still returned.
            Logger.error("CspAppRequest", "Exception in getCSPServerInfo :" + e.getMessage());
        }

        return jsonObject;
    }

}
