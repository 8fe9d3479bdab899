/*
 * Parses a JSON array string into EventPayload objects and keeps only those that load and pass
 * isValid. Elements are added one by one in array order.
 */
package app.event.model;

import java.util.ArrayList;

import app.json.reader.JsonReader;
import app.logging.Logger;

public class PayloadBatch {
    public static final String TAG = "k";

    public ArrayList<EventPayload> payloads;

    public PayloadBatch() {
        payloads = new ArrayList<EventPayload>();
    }

    public boolean isEmpty() {
        return this.payloads.isEmpty();
    }

    public boolean load(String payload) {
        JsonReader parser = new JsonReader();
        try {
            // Each array element is handed back as its own JSON string for EventPayload to parse.
            ArrayList<String> json = parser.loadJsonArray(payload);
            if (json != null) {
                for (String j : json) {
                    EventPayload p = new EventPayload();
                    // An element that fails to parse or is invalid is skipped silently, and the
                    // rest are still processed.
                    if (p.load(j) && p.isValid()) {
                        this.payloads.add(p);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in load :" + e.getMessage());
            // Payloads added before the exception stay in the list even though false is returned.
            return false;
        }

        return true;
    }

    public ArrayList<EventPayload> getPayloads() {
        return payloads;
    }
}
