/*
 * Builds a JsonConfiguration from JSON text given as a string or read from a reader, and keeps it
 * for getConfiguration. Both constructors go through buildConfiguration, which reports null, empty
 * or unparsable text as a NullPointerException instead of a JSONException. In the reader
 * constructor, an IOException while reading is swallowed and leaves configuration null.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigurationManager implements IConfigurationManager {
    /**
     * VARIABLES
     */
    public static final String TAG = "ConfigurationManager";
    public IConfiguration configuration;

    /**
     * CONSTRUCTORS
     */
    public JsonConfigurationManager(String aJSON) {
        this.configuration = buildConfiguration(aJSON);
    }

    public JsonConfigurationManager(InputStreamReader aJSONInputStream){
        if (aJSONInputStream == null) {
            throw new NullPointerException("Parameter in constructor cannot be null");
        }else{
            try {
                BufferedReader buffer = new BufferedReader(aJSONInputStream);
                String line;
                StringBuilder sb = new StringBuilder();
                // readLine drops the line terminators, so the lines are joined with no separator
                // between them.
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
                this.configuration = buildConfiguration(sb.toString());
                buffer.close();
            } catch (IOException e) {

            }
        }
    }


    /**
     * API
     */
    public static IConfiguration buildConfiguration(String json){
        // Whitespace-only text passes this check, but then fails to parse and ends in the same
        // exception below.
        if (json == null ||  "".equalsIgnoreCase(json)) {
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }else{
            try {
                // The JSONObject constructor needs an object at the top level; a top-level array
                // such as "[1]" throws JSONException and is rethrown as a NullPointerException.
                JSONObject object = new JSONObject(json);
                return new JsonConfiguration(object);
            } catch (JSONException e) {
                throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
            }
        }
    }

    /**
     * Gets the configuration based on the provided JSON data
     * @return IConfiguration object
     */
    public IConfiguration getConfiguration(){
        return configuration;
    }
}
