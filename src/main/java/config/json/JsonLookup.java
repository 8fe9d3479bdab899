package config.json;

import app.exceptions.JsonLookupException;
import app.exceptions.LookupException;
import app.json.reader.JsonReader;

import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves dot-separated keys against the JSON text in `json`. Every lookup parses that text
 * again, so a parse failure shows up at lookup time.
 */
public class JsonLookup implements ValueLookup {

    public JsonReader parser;
    public String json;

    public JsonLookup(String json, String tag) {
        this.json = json;
        parser = new JsonReader();
        try {
            parser.loadJson(json, false);
        } catch (Exception e) {
            // a malformed document is reported by the lookups themselves
        }
    }

    // This method receives key as input and returns the corresponding value in
    // string format from jsonString
    public String getString(String key) throws LookupException {
        String value = null;
        if (key == null || key.isEmpty()) {
            throw new LookupException("Enter valid key",
                    "key should not be empty/null, enter valid key");
        }

        // findValue rethrows LookupException without declaring it, so lookup failures also leave
        // through this call.
        value = findValue(key);

        // If the key returns more than one value or a different value other than
        // string then throw
        if (value == null || isJson(value)) {
            throw new LookupException("Not a String", "Value is not a String");
        }

        return value;

    }

    //This method finds and returns the value found for the corresponding input key
    public String findValue(String key) {
        // the checked lookup exceptions are rethrown undeclared
        try {
            String value = null;
            if (key == null || key.isEmpty()) {
                throw new LookupException("Enter valid key",
                        "key should not be empty/null, enter valid key");
            }
            // Nested keys are separated by a dot(.)
            String[] keyArray = key.split("\\.");

            // A single key is looked up directly at the top level
            if (keyArray.length <= 1) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // If the key is not present in json an exception is thrown
                    if (!jsonObject.has(key))
                        throw new JsonLookupException("Key not present in Json",
                                "Key not present in Json");

                    // If required value is directly obtained using the input key
                    Object jsonValue = jsonObject.remove(key);

                    if (jsonValue != null) {
                        value = jsonValue.toString();
                    }
                } catch (JSONException e) {
                    throw new JsonLookupException("JSONException in getStringValue",
                            "JSONException in getStringValue");
                }
                return value;
            }

            else {
                try {
                    JSONObject obj = new JSONObject(json);

                    // Intermediate json object used while traversing into json
                    JSONObject subobj;

                    // Traversing to the json witch has value as the last key of json input
                    for (int i = 0; i < keyArray.length - 1; i++) {
                        // getJSONObject throws JSONException when an intermediate value is missing
                        // or is not an object.
                        subobj = obj.getJSONObject(keyArray[i]);
                        obj = subobj;

                        // If the key is not present in the json an exception is thrown
                        if (!obj.has(keyArray[i+1])) {
                            throw new LookupException("Key not present in Json",
                                    "Key not present in Json");
                        }

                        value = obj.get(keyArray[i + 1]).toString();
                    }
                } catch (JSONException e) {
                    Logger.error("CspJsonLookup",
                            "JSONException in getStringValue");
                    throw new JsonLookupException("JSONException in getStringValue",
                            "JSONException in getStringValue");
                }
            }
            return value;
        } catch (Throwable thrown) {
            // Lets the checked LookupException and JsonLookupException pass through unchanged and
            // undeclared.
            throw rethrow(thrown);
        }
    }

    // This method checks to see if data is in json format or not
    public boolean isJson(String data) {
        try {
            new JSONObject(data);
        } catch (JSONException ex) {
            try {
                new JSONArray(data);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts it. The cast is
     * erased, so the original throwable is thrown as it is. The return type lets callers write
     * `throw rethrow(...)`.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
