/*
 * Assembles the enrollment request body as one JSON string, with the client details under
 * "enroll_request" beside channels, key_types and apps. Each part comes from its own toJson, and
 * getters supply a new empty part when none was set.
 */
package csp.enrollment2;

import app.logging.Logger;

import org.json.JSONObject;

public class EnrollmentRequest {
    public ClientDetails clientInfo;
    public KeyTypes keyTypes;
    public ParamPayload channels;
    public Apps apps;

    public KeyTypes getKeyTypes() {
        return keyTypes == null ? new KeyTypes() : keyTypes;
    }

    public void setKeyTypes(KeyTypes keyTypes) {
        this.keyTypes = keyTypes;
    }

    public void setApps(Apps apps) {
        this.apps = apps;
    }

    public void setClientInfo(ClientDetails clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setChannels(ParamPayload channels) {
        this.channels = channels;
    }

    public Apps getApps() {
        return apps == null ? new Apps() : apps;
    }

    public ClientDetails getClientInfo() {
        return clientInfo == null ? new ClientDetails() : clientInfo;
    }

    public ParamPayload getChannels() {
        return channels == null ? new ParamPayload() : channels;
    }

    /**
     * Any exception while building is logged and turns into an empty string, so callers get ""
     * instead of partial JSON.
     */
    public String toJson() {
        try {
            JSONObject existingJsonObj = new JSONObject();
            existingJsonObj.put("enroll_request", getClientInfo().toJson());
            existingJsonObj.put("channels", getChannels().toJson());
            existingJsonObj.put("key_types", getKeyTypes().toJson());
            existingJsonObj.put("apps", getApps().toJson());
            return existingJsonObj.toString();
        } catch (Exception e) {
            Logger.error("CspContextEnrollRequest", "Exception in toJSON" + e.getMessage());
            return "";
        }
    }
}
