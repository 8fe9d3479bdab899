/*
 * Wraps a string map that callers fill through getValues, which returns the live map, and copies
 * it into a flat JSON object.
 */
package csp.serialization;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueMapSerializer {

    public  HashMap<String,String> values;
    public KeyValueMapSerializer(){
        values = new HashMap<>();
    }

    public HashMap<String,String> getValues(){
        return values;
    }

    public JSONObject createJsonObject() {
        return new JSONObject();
    }

    public JSONObject toJson() {
        try {
            JSONObject valuesob = createJsonObject();

            // An empty map skips the loop and yields an empty object; put drops entries whose
            // value is null.
            if(getValues().size()>0){
                for(String key:getValues().keySet()){
                    valuesob.put(key,getValues().get(key));
                }                
            }           
            return valuesob;
        } catch (JSONException e) {
            return null;
        }
    }
}
