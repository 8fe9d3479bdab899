package app.servicediscovery;

import app.json.reader.JsonReader;
import app.logging.Logger;
import org.json.JSONObject;

/**
 * Holds the retry_type, http_method and randomize strings of a service's additional_params JSON
 * and writes them back with the same keys.
 */
public class CspAdditionalParams {

    public static final String TAG = "a";
    public String retryType;
    public String httpMethod;
    public String randomize;

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    public JsonReader newParser() {
        return new JsonReader();
    }

    public String getRandomize() {
        return randomize;
    }

    public String getRetryType() {
        return retryType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setRandomize(String random) {
        randomize = random;
    }

    public void setRetryType(String type) {
        retryType = type;
    }

    public void setHttpMethod(String method) {
        httpMethod = method;
    }

    /**
     * Load the additional params
     * 
     * @param jsonObject
     */
    public void loadAdditionalParams(JSONObject jsonObject) {
        JsonReader csp = newParser();
        parseAdditionalParams(jsonObject, csp);
    }

    /**
     * Parse and load the additional params
     * 
     * @param jsonObject
     * @param csp
     */
    public final void parseAdditionalParams(JSONObject jsonObject, JsonReader csp) {
        // On an exception, fields set before the failure keep their new values and the rest keep
        // their old ones. Nothing is thrown to the caller.
        try {
            csp.setJson(jsonObject);

            setRetryType(csp.getStringOrNull("retry_type"));
            setHttpMethod(csp.getStringOrNull("http_method"));
            setRandomize(csp.getStringOrNull("randomize"));
        } catch (Exception e) {
            Logger.error(TAG, "Exception in loadCspAdditionalParams :" + e.getMessage());
        }
    }

    /**
     * returns the additional params as json
     * 
     * @return jsonobject
     */
    public JSONObject toJson() {
        JSONObject jsonObject = newJsonObject();

        try {
            // org.json drops a key whose value is null, so unset fields are left out of the
            // output.
            jsonObject.put("retry_type", getRetryType());
            jsonObject.put("http_method", getHttpMethod());
            jsonObject.put("randomize", getRandomize());
        } catch (Exception e) {
            Logger.error(TAG, "Exception in toJSON()" + e.getMessage());
        }

        return jsonObject;
    }
}
