package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view over a JSONObject. Accessors return null rather than throw when a key is missing
 * or its value has the wrong type.
 */
public class JsonConfiguration implements IConfiguration {
    /**
     * VARIABLES
     */
    public JSONObject store;

    /**
     * CONSTRUCTORS
     */
    public JsonConfiguration(JSONObject store) {
        // Rejects null here so a bad store fails at construction, not on the first lookup.
        if (store == null) throw new NullPointerException("The supplied JSON object cannot be null.");
        this.store = store;
    }

    /**
     * API
     */
    public IConfiguration getConfiguration(String key){
        Object token;
        try {
            // store.get throws JSONException for an absent key; every accessor turns that into
            // null.
            token = this.getToken(key);
        } catch (JSONException e) {
            return null;
        }

        if(token instanceof JSONObject){
            return new JsonConfiguration((JSONObject)token);
        }else{
            return null;
        }
    }

    /**
     * Accessor to get the nested configurations stored in an array for a given key.
     * @param key The field or property of your choice
     * @return  A collection of IConfiguration or null if the given key could not be matched.
     */
    public List<IConfiguration> getConfigurations(String key){
        Object token;
        try {
            token = this.getToken(key);
        } catch (JSONException e) {
            return null;
        }

        if(token instanceof JSONArray) {
            return convertJsonArrayToListOfIConfiguration((JSONArray) token);
        }else{
            return null;
        }
    }

    public JSONObject getStore() {
        return store;
    }

    public Object getToken(String key) throws JSONException {
        // A null or empty key returns null without touching the store.
        if(key ==null || "".equals(key)){
            return null;
        }
        Object token = store.get(key);
        // Only these types pass; any other value, including JSONObject.NULL, becomes null.
        return (token instanceof String || token instanceof JSONArray || token instanceof JSONObject || token instanceof Integer ||
                token instanceof Boolean || token instanceof Long || token instanceof Double || token instanceof Float || token instanceof Character) ? token : null;
    }

    /**
     * Accessor to get the underlying java primitive value for a given key.
     *     <pre>
     *         "menu": {
     *			"id": "file",  -> possible usage
     *			"value": "File",
     *			"popup": {
     *         }
     *     </pre>
     * @param key The field or property of your choice
     * @return  A single String with the value or null
     */
    public String getValue(String key){
       Object token;
        try {
            token = this.getToken(key);
        } catch (JSONException e) {
            return null;
        }

        // Numbers and booleans come back as text, e.g. 5 gives "5" and true gives "true". Objects,
        // arrays and Character values give null.
        if(token instanceof String || token instanceof Integer || token instanceof Boolean || token instanceof Long || token instanceof Double || token instanceof Float) {
            return token.toString();
        }else{
            return null;
        }
    }

    /**
     * Accessor to get the String values stored in an array for a given key.
     *     <pre>
     *         "menu": {
     *			"id": "file",
     *			"value": "File",
     *			"popup": {
     *                 "type" : [ "menuitem", "other thing" ]  -> Possible usage
     *         }
     *     </pre>
     * @param key The field or property of your choice
     * @return  A collection of String values for the key. Or null
     */
    public List<String> getValues(String key){
        Object token;
        try {
            token = this.getToken(key);
        } catch (JSONException e) {
            return null;
        }

        // A single string value is not wrapped in a list; only a JSON array matches.
        if(token instanceof JSONArray) {
            return convertJsonArrayToListOfString((JSONArray) token);
        }else{
            return null;
        }
    }

    /**
     * HELPERS
     */

    // Helper to convert a JSONArray to a list of IConfigurations
    private List<IConfiguration> convertJsonArrayToListOfIConfiguration(JSONArray arrayJSON){
        List<IConfiguration> retVal = new ArrayList<IConfiguration>();
        for(int i=0; i<arrayJSON.length(); i++){
            try {
                // Non-object elements are skipped, so the list can be shorter than the array: [{},
                // 3] gives one entry.
                if (arrayJSON.get(i) instanceof JSONObject)
                {
                    retVal.add(new JsonConfiguration((JSONObject)arrayJSON.get(i)));
                }
            } catch (JSONException e) {
                continue;
            }
        }
        return retVal;
    }

    // Helper to convert a JSONArray to a list of Strings
    private List<String> convertJsonArrayToListOfString(JSONArray arrayJSON){
        List<String> retVal = new ArrayList<String>();
        for(int i=0; i<arrayJSON.length(); i++){
            try {
                // Only string elements are kept, and numbers are not converted as getValue does:
                // ["a", 1] gives ["a"].
                if (arrayJSON.get(i) instanceof String)
                {
                    retVal.add(arrayJSON.getString(i));
                }
            } catch (JSONException e) {
                continue;
            }
        }
        return retVal;
    }
}
