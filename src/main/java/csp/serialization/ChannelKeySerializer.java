/*
 * Parses one channel entry: its name from c_nm and a nested keys payload that is handed to a
 * ChannelKeyInfoSerializer along with the caller's key list. toJson rebuilds the same two fields,
 * so a loaded entry can be written back out.
 */
package csp.serialization;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.reader.JsonReader;
import app.logging.Logger;

public class ChannelKeySerializer {

    public String name;
    public ChannelKeyInfoSerializer keyInfo;

    public ChannelKeySerializer(){
        // Created once here, so repeated load calls on one instance add to the same key-value map.
        keyInfo = createKeyInfo();
    }

    public ChannelKeyInfoSerializer getKeyInfo()
    {
        return  keyInfo;
    }

    public String getName()
    {
        return name;
    }

    public ChannelKeyInfoSerializer createKeyInfo()
    {
        return new  ChannelKeyInfoSerializer();
    }

    public boolean load(String responseBody, ArrayList<String> keys) {
        JsonReader parser = createParser();
        try {
            parser.loadJson(responseBody, false);
            String inforesponseerrorlabel = "c_nm";
            name = parser.extractString(inforesponseerrorlabel, true, false, false);

            String explabel = "keys";

            // The nested keys value is read as text and re-parsed by the key-info loader. If that
            // loader returns false, this load also returns false, though name is already set by
            // then.
            String expresponse = parser.extractString(explabel, true, false, false);

            if(!getKeyInfo().load(expresponse,keys))
                return  false;

        } catch (Exception e) {
            Logger.error("CspChannelKeySerializer", "Exception in load :" + e.getMessage());
            return false;
        }
        return true;
    }

    public JSONObject createJsonObject()
    {
        return new JSONObject();
    }

    public JsonReader createParser() {
        return new JsonReader();
    }

    public JSONObject toJson()
    {
        try{
            JSONObject keyinfoob = createJsonObject();

            keyinfoob.put("keys",getKeyInfo().toJson());
            keyinfoob.put("c_nm", name);

            return keyinfoob;
        }
        catch(JSONException e){
            return  null;
        }

    }
}
