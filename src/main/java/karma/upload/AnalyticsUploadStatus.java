/*
 * Collects key/value status strings in insertion order during an upload run. saveSessionEnd writes
 * them as one JSON string in a private SharedPreferences file, and getSavedSessions reads every
 * stored entry back as JSON. Keys passed to putStatus replace earlier values; putOrAppendStatus
 * can join them instead.
 */
package karma.upload;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bookkeeping of one event upload run: status values collected while UploadTask and EventStore
 * work, kept per app id and event type in SharedPreferences when the session ends. The last
 * session of each pair is kept, and KarmaCommandHandler sends them on request.
 */
public class AnalyticsUploadStatus {

    public static final String PREFS_NAME = "analytics_upload_status";

    public Context context;
    /**
     * Insertion ordered; a key put again keeps its first position and takes the new value.
     */
    public LinkedHashMap<String, String> status = new LinkedHashMap<String, String>();

    public AnalyticsUploadStatus(Context context) {
        this.context = context;
    }

    public void putStatus(String key, String value) {
        status.put(key, value);
    }

    /**
     * With append set, a value already held under the key is kept and the new one added after a
     * ";". For example "200" then "404" gives "200;404".
     */
    public void putOrAppendStatus(String key, String value, boolean append) {
        String old = status.get(key);
        // Without append, or with no earlier value, the new value replaces the old one.
        if (append && old != null) {
            value = old + ";" + value;
        }
        status.put(key, value);
    }

    /**
     * Called before each round of posts; the first call of the run marks its start.
     */
    public void saveSessionStart(String appId, String eventType) {
        // Later calls keep the first timestamp, so session_start marks the run's beginning, not
        // the latest round.
        if (!status.containsKey("session_start")) {
            putStatus("session_start", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Stores the collected values as JSON under "appId:eventType", replacing that pair's previous
     * session.
     */
    public void saveSessionEnd(String appId, String eventType) {
        // The map is not cleared here, so a later save from the same object carries this session's
        // values and its original session_start.
        putStatus("session_end", String.valueOf(System.currentTimeMillis()));
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : status.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // On a JSON error nothing is stored and the previous session for the pair stays.
            return;
        }
        // apply writes in the background; a read right after sees the new value from the in-memory
        // preferences.
        getPrefs().edit().putString(appId + ":" + eventType, json.toString()).apply();
    }

    /**
     * The stored sessions as one JSON object keyed by "appId:eventType"; values that are not
     * valid JSON are left out.
     */
    public JSONObject getSavedSessions() {
        JSONObject sessions = new JSONObject();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            try {
                // String.valueOf turns each stored value into text before parsing; a value that
                // does not parse as a JSON object is skipped.
                sessions.put(entry.getKey(), new JSONObject(String.valueOf(entry.getValue())));
            } catch (JSONException e) {
                // skip
            }
        }
        return sessions;
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
