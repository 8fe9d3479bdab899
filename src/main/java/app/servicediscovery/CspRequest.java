/*
 * Builds the top-level request body from locale, client id, nonce, op, SDK version, environment
 * and a list of CspAppRequest entries, and toJsonString turns it into compact JSON. Getters return
 * "" or an empty list for unset fields, so those keys are always present.
 */
package app.servicediscovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CspRequest {
    public String locale;
    public String clientId;
    public String nonce;
    public String op;
    public String sdkVersion;
    public String env;

    public ArrayList<CspAppRequest> appList;

    /**
     * appList starts empty; if setAppList(null) is called, getAppList returns a new empty list
     * instead.
     */
    public CspRequest() {
        appList = new ArrayList<CspAppRequest>();
    }

    public void setLocale(String regionalLocale) {
        locale = regionalLocale;
    }

    public void setClientId(String id) {
        clientId = id;
    }

    public void setNonce(String cspNonce) {
        nonce = cspNonce;
    }

    public void setOp(String opcode) {
        op = opcode;
    }

    public void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public void setEnv(String envString) {
        env = envString;
    }

    public void setAppList(ArrayList<CspAppRequest> list) {
        appList = list;
    }

    public String getLocale() {
        if (locale == null) {
            return "";
        }

        return locale;
    }

    public String getClientId() {
        if (clientId == null) {
            return "";
        }

        return clientId;
    }

    public String getNonce() {
        if (nonce == null) {
            return "";
        }

        return nonce;
    }

    public String getOp() {
        if (op == null) {
            return "";
        }

        return op;
    }

    public String getSdkVersion() {
        if (sdkVersion == null) {
            return "";
        }

        return sdkVersion;
    }

    public ArrayList<CspAppRequest> getAppList() {
        if (appList == null) {
            return new ArrayList<CspAppRequest>();
        }

        return appList;
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    public String toJsonString() {
        try {
            JSONObject jsonObject = newJsonObject();

            jsonObject.put("locale", getLocale());
            jsonObject.put("client_id", getClientId());
            jsonObject.put("nonce", getNonce());
            jsonObject.put("op", getOp());
            jsonObject.put("sdk_version", getSdkVersion());
            // env is read directly rather than through a getter, and org.json's put removes a key
            // given null, so an unset env is left out of the body instead of being sent as "".
            jsonObject.put("env", env);

            // app_list appears only when at least one app is present; each entry comes from
            // CspAppRequest.toJson, which catches its own errors.
            if (getAppList().size() > 0) {
                JSONArray appArray = new JSONArray();
                for (CspAppRequest appRequest : getAppList()) {
                    appArray.put(appRequest.toJson());
                }

                jsonObject.put("app_list", appArray);
            }
            return jsonObject.toString();
        } catch (JSONException e) {

        }

        // Reached only when a JSONException is thrown; callers get "" rather than null.
        return "";
    }

}
