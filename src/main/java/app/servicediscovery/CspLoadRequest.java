/*
 * Parses a load request from a JSON string into application id, op, pp version, device-id callback
 * and routing params, and exposes them through getters that turn null into "" or an empty map.
 * load checks the app id with CspSetup.isValidString before reading the other fields. The enabled
 * flag is separate state, set only through setEnabled.
 */
package app.servicediscovery;

import app.data.CspSetup;
import app.json.reader.JsonReader;
import app.logging.Logger;

import java.util.HashMap;

public class CspLoadRequest {
    public static final String TAG = "c";
    public String applicationId;
    public String op;
    public String ppVersion;
    public String deviceIdCallback;
    public HashMap<String, String> routingParams;
    public boolean enabled;

    public CspLoadRequest() {
        // load never changes this flag; only setEnabled does.
        enabled = false;
    }

    public JsonReader newParser() {
        return new JsonReader();
    }

    public void setApplicationId(String appid) {
        applicationId = appid;
    }

    public void setOp(String opcode) {
        op = opcode;
    }

    public void setPpVersion(String version) {
        ppVersion = version;
    }

    public void setDeviceIdCallback(String value) {
        deviceIdCallback = value;
    }

    public void setRoutingParams(HashMap<String, String> params) {
        routingParams = params;
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    public String getApplicationId() {
        if (applicationId == null) {
            return "";
        }

        return applicationId;
    }

    public String getOp() {
        if (op == null) {
            return "";
        }

        return op;
    }

    public String getPpVersion() {
        if (ppVersion == null) {
            return "";
        }

        return ppVersion;
    }

    public String getDeviceIdCallback() {
        if (deviceIdCallback == null) {
            return "";
        }

        return deviceIdCallback;
    }

    /**
     * When unset, a new empty map is returned on each call and is not stored in the field.
     */
    public HashMap<String, String> getRoutingParams() {
        if (routingParams == null) {
            return new HashMap<String, String>();
        }

        return routingParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * load the Csp String json
     * 
     * @param cspString
     * @return boolean
     */
    public boolean load(String cspString) {
        JsonReader json = newParser();

        try {
            json.loadJson(cspString, false);

            // The id is stored before it is checked, so an id rejected just below still stays in
            // applicationId.
            setApplicationId(json.extractString("application_id", true, false, false));

            // On rejection load returns false before op and the later fields are read, so they
            // keep any values set earlier.
            if (!CspSetup.isValidString(applicationId)) {
                Logger.error(TAG, "App Id length greater than 64 in load()");
                return false;
            }

            setOp(json.extractString("op", true, false, false));

            setPpVersion(json.extractString("pp_version", false, false, false));

            setDeviceIdCallback(json.extractString("device_id_callback", false, false, false));

            setRoutingParams(json.getStringMap("routing_params", false));

        } catch (Exception e) {
            // Any exception from the reads, including the routing_params map, returns false, with
            // the fields read before it already replaced.
            Logger.error(TAG, "Exception in load :" + e.getMessage());
            return false;
        }

        return true;
    }
}
