/*
 * Holds the client id and nonce values for one enrollment call and serialises them as a JSON
 * object with keys client_id, next_nonce and prev_nonce. The getters turn null into an empty
 * string, so fields that were never set are still written out as "". toJson returns an empty
 * string if building the JSON throws.
 */
package app.enroll.basic;

import app.logging.Logger;

import org.json.JSONObject;

/**
 * Request body for basic enrollment calls.
 *
 */
public class EnrollRequest {
    public static final String TAG = "b";

    public String clientId;
    public String nextNonce;
    public String prevNonce;

    public EnrollRequest() {
    }

    public String getClientId() {
        return clientId == null ? "" : clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setNextNonce(String nextNonce) {
        this.nextNonce = nextNonce;
    }

    public String getNextNonce() {
        return nextNonce == null ? "" : nextNonce;
    }

    public void setPrevNonce(String prevNonce) {
        this.prevNonce = prevNonce;
    }

    public String getPrevNonce() {
        return prevNonce == null ? "" : prevNonce;
    }

    /**
     * Public and overridable, so a subclass can supply the JSONObject that toJson fills.
     */
    public JSONObject newJson() {
        return new JSONObject();
    }

    public String toJson() {
        String result = "";
        JSONObject jsonObject = newJson();
        try {
            jsonObject.put("client_id", getClientId());
            jsonObject.put("next_nonce", getNextNonce());
            jsonObject.put("prev_nonce", getPrevNonce());
            result = jsonObject.toString();
        } catch (Exception ex) {
            Logger.error(TAG, "Exception in toJSON()" + ex.getMessage());
        }
        return result;
    }
}
