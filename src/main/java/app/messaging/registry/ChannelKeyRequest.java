package app.messaging.registry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is request data structure implementation for messaging
 */
public class ChannelKeyRequest
{
    // The unique application identifier.
    public String appId = "";

    // The unique device client identifier
    public String clientId = "";

    // The nonce to validate the request
    public String nonce = "";

    // Represent the PNS channels to be queried and the default server.
    public HashMap<String, HashMap<String, String>> channels = new HashMap<String, HashMap<String, String>>();

    public ChannelKeyRequest()
    {
    }

    /**
     * Gets the application id.
     * @return String
     */
    public String getAppId() { return appId; }

    /**
     * Sets the application id.
     * @param appId String
     */
    public void setAppId(String appId) { this.appId = appId; }

    /**
     * Sets channels with info defining gateways values.
     * @param channels HashMap<String, HashMap<String, String>>
     */
    public void setChannels(HashMap<String, HashMap<String, String>> channels)
    {
        // Keeps the caller's map itself, so later changes to it show up in toJson. A null map is
        // allowed.
        this.channels = channels;
    }

    /**
     * Serializes the object to json; null on failure.
     * @return String
     */
    public String toJson()
    {
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("application_id", appId);
            jsonObj.put("client_id", clientId);
            jsonObj.put("nonce", nonce);

            // With a null map, only application_id, client_id and nonce are written.
            if (channels != null) {
                // Each channel name becomes a top-level key beside application_id, client_id and
                // nonce.
                for (String channelName : channels.keySet()) {
                    JSONArray channelInfos = new JSONArray();
                    HashMap<String, String> gateways = channels.get(channelName);
                    // A channel whose gateway map is null adds nothing to the array, but its key
                    // is still written.
                    if (gateways != null) {
                        JSONObject channelInfo = new JSONObject();
                        for (Map.Entry<String, String> entry : gateways.entrySet())
                        {
                            channelInfo.put(entry.getKey(), entry.getValue());
                        }
                        channelInfos.put(channelInfo);
                    }
                    jsonObj.put(channelName, channelInfos);
                }
            }
            return jsonObj.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Sets the clientId.
     * @param clientId String
     */
    public void setClientId(String clientId) { this.clientId = clientId; }

    /**
     * Sets the nonce.
     * @param nonce String
     */
    public void setNonce(String nonce) { this.nonce = nonce; }
}
