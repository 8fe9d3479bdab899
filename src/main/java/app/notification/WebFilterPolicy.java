package app.notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

public class WebFilterPolicy extends RouterApiBase {

    /**
     * Static, so every instance shares one value across all profiles.
     */
    public static String requestUrl;
    public ArrayList<WebCategory> categories = new ArrayList();

    public WebFilterPolicy(String profileId) {
        // The profileId field is inherited from RouterApiBase, not declared here.
        this.profileId = profileId;
    }

    private String joinNamesByStatus(AccessStatusHolder.Status status) {
        throw new UnsupportedOperationException();
    }
}
