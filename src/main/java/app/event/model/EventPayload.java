/*
 * Parses one JSON payload object into an id, a header string map, a data string map and an android
 * flag. load fills the fields from the parsed JSON, and isValid then decides whether the result
 * may be kept. PayloadBatch calls both in that order for each array element.
 */
package app.event.model;

import java.util.HashMap;

import app.data.DataUtils;
import app.json.reader.JsonReader;
import app.logging.Logger;

public class EventPayload {
    public static final String TAG = "j";

    public String payloadId;
    public boolean android;
    public HashMap<String, String> header;
    public HashMap<String, String> data;

    public EventPayload() {
        this.header = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        this.android = false;
    }

    public boolean load(String payload) {
        JsonReader parser = new JsonReader();
        try {
            parser.loadJson(payload, false);

            this.payloadId = parser.extractString("id", true, false, false);

            // Replaces the empty maps made by the constructor; isValid still handles either map
            // being null.
            this.header = parser.getStringMap("header", false);
            this.data = parser.getStringMap("data", false);
            this.android = parser.getBooleanFlag("isand", false, false);

        } catch (Exception e) {
            Logger.error(TAG, "Exception in load :" + e.getMessage());
            // Fields assigned before the exception keep their new values, so a failed load can
            // leave the object partly filled.
            return false;
        }

        return true;
    }

    public String getPayloadId() {
        return this.payloadId;
    }

    public HashMap<String, String> getHeader() {
        return header;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public boolean isAndroid() {
        return android;
    }

    public boolean isValid() {
        // Rejects a payload whose header and data are both null or empty; with header {a:1} and
        // empty data it passes this check and is then judged by the entry test below.
        if ( (this.header == null || this.header.isEmpty() ) &&
                (this.data == null || this.data.isEmpty())) {
            return false;
        }

        // Either map being reported by DataUtils.hasEmptyEntry makes the payload invalid.
        return !DataUtils.hasEmptyEntry(this.header) && !DataUtils.hasEmptyEntry(data);
    }
}
