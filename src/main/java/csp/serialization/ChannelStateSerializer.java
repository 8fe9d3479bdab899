/*
 * Combines a key-value map of channels and a server request into one JSON string under the names
 * channels and channel_request. The constructor builds both parts through overridable factory
 * methods and getters expose them, so callers fill them before calling toJson.
 */
package csp.serialization;

import app.messaging.registry.ServerRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelStateSerializer {

    public KeyValueMapSerializer channels ;
    public ServerRequest channelRequest;
    public ChannelStateSerializer(){
        channelRequest = createChannelRequest();
        channels = createChannels();
    }

    public  ServerRequest getChannelRequest(){
        return channelRequest;
    }

    public KeyValueMapSerializer getChannels(){
        return channels;
    }

    public KeyValueMapSerializer createChannels(){
        return new KeyValueMapSerializer();
    }

    public  ServerRequest createChannelRequest(){
        return new ServerRequest();
    }

    public JSONObject createJsonObject() {
        return new JSONObject();
    }

    public String toJson()
    {
        try{
            JSONObject csob = createJsonObject();
            // If the map's toJson returns null, org.json drops the channels name instead of
            // writing a null.
            csob.put("channels",getChannels().toJson());           
            csob.put("channel_request",getChannelRequest().toJson());
            return csob.toString();
        }
        catch(JSONException e){
            return  null;
        }
    }
}
