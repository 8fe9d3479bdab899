/*
 * Reads a chosen set of string fields out of a JSON text into a name-to-value map and writes that
 * map back out as a JSON object. load fills the shared keyvalues map, which getKeyValues exposes
 * and toJson copies, and the parser and output object come from overridable factory methods.
 */
package csp.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.reader.JsonReader;
import app.logging.Logger;

public class ChannelKeyInfoSerializer {

    /**
     * This map is never cleared, so each load adds to or overwrites entries left by earlier calls.
     */
    public HashMap<String,String> keyvalues;

    public ChannelKeyInfoSerializer(){
        keyvalues = new HashMap<>();
    }

    public boolean load(String responseBody, ArrayList<String> keys) {
        JsonReader parser = createParser();
        try {
            parser.loadJson(responseBody, false);
            String value = null;

            if (keys == null)
                return false;

            for (String key : keys) {
                value = parser.extractString(key, true, false, false);
                // A key listed twice is extracted twice and the second value overwrites the first;
                // entries put before an exception stay in the map.
                keyvalues.put(key, value);
            }
        } catch (Exception e) {
            Logger.error("CspChannelKeyInfoSerializer", "Exception in load :" + e.getMessage());
            return false;
        }
        return true;
    }

    public HashMap<String,String> getKeyValues(){
        return keyvalues;
    }

    public JsonReader createParser() {
        return new JsonReader();
    }

    public JSONObject createJsonObject() {
        return new JSONObject();
    }

    public JSONObject toJson()
    {
        try{
            JSONObject infoob = createJsonObject();

            for(Map.Entry<String,String> entry: keyvalues.entrySet()){
                infoob.put(entry.getKey(),entry.getValue());
            }

            return infoob;
        }
        catch(JSONException e){
            return  null;
        }
    }
}
