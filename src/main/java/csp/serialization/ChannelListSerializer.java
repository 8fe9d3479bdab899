/*
 * Holds a list of channel keys with a ttl. load reads ttl and the ChannelKeys array, building one
 * ChannelKeySerializer per element with the same key list, and toJson writes both back as a JSON
 * string. isExpired and getExpiryTime both read ttl as whole seconds.
 */
package csp.serialization;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.reader.JsonReader;
import app.logging.Logger;
import app.data.DeviceUtils2;

public class ChannelListSerializer {
    public String ttl;
    /**
     * load appends to this list and never clears it, so a second load adds to the earlier entries.
     */
    public ArrayList<ChannelKeySerializer> channelKeys;
    
    public ChannelListSerializer() {
        channelKeys = new ArrayList<>();
    }

    public String getTtl() {
        return ttl;
    }
    
    public void setTtl(String ttl){
        this.ttl = ttl;
    }

    public boolean load(String responseBody, ArrayList<String> keys) {
        JsonReader parser = createParser();
        try {
            parser.loadJson(responseBody, false);
            ttl = parser.extractString("ttl", true, false, false);
            String channelKeysErrorLabel = "ChannelKeys";            
            String channelKeysResponses = parser.extractString(channelKeysErrorLabel, true, false, false);
            // ChannelKeys is fetched as text and parsed here; a value that is not a JSON array, or
            // an element that is not an object, throws and load returns false.
            JSONArray channelKeysResponseArray = new JSONArray(channelKeysResponses);
            
            for (int count = 0; count < channelKeysResponseArray.length(); count++) {
                JSONObject channelKeyData = channelKeysResponseArray.getJSONObject(count);
                ChannelKeySerializer channelKey = createChannel();
                // On the first element that fails, load stops and returns false; channels added
                // before it remain in the list.
                if (!channelKey.load(channelKeyData.toString(), keys))
                return false;
                channelKeys.add(channelKey);
            }
        } catch (Exception e) {
            Logger.error("CspChannelDetailSerializer", "Exception in load :" + e.getMessage());
            return false;
        }
        return true;
    }

    public JsonReader createParser() {
        return new JsonReader();
    }

    public ChannelKeySerializer createChannel() {
        return new ChannelKeySerializer();
    }

    public JSONObject createJsonObject() { return new JSONObject(); }

    public ArrayList<ChannelKeySerializer> getChannels() {
        return channelKeys;
    }

    public boolean isExpired() {
        try {
            // Compares ttl with the current time as absolute seconds, strictly: with now 1000, ttl
            // 999 gives true and ttl 1000 gives false. A null or non-numeric ttl throws inside the
            // try and counts as not expired.
            long curentTime = DeviceUtils2.getCurrentTimeSeconds();

            long expiryTime = Long.valueOf(getTtl());
            if (curentTime > expiryTime)
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public String toJson() {
        try {

            JSONObject channellistob = createJsonObject();
            JSONArray channellist = new JSONArray();

            for (ChannelKeySerializer channelkeyinst : getChannels()) {
                channellist.put(channelkeyinst.toJson());
            }

            channellistob.put("ChannelKeys", channellist);
            channellistob.put("ttl", getTtl());
            return channellistob.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public long getExpiryTime() {
        // Here ttl is added to the current time: ttl 300 at now 1000 gives 1300. A null or
        // non-numeric ttl throws NumberFormatException to the caller.
        long expirytime = Long.valueOf(getTtl());
        return expirytime + DeviceUtils2.getCurrentTimeSeconds();
    }

}
