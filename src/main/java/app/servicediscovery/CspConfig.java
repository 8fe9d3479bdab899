/*
 * Holds one app's service-discovery configuration: load fills it from a JSON string, and
 * toJsonString writes it back as a pretty-printed array holding one object. load reads only
 * application_id, ttl, profile_status and the urls list, parsing each URL entry with a
 * CspServiceInfo; hwid, swid, deviceId, extraId, routingParams and stale are set only through
 * their setters. Most getters turn null into "" or an empty list, but getExtraId and
 * getRoutingParams return the field as it is.
 */
package app.servicediscovery;

import app.json.reader.JsonReader;
import app.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class CspConfig {
    public String applicationId;

    public String ttl;

    public String profileStatus;

    public String hwid;

    public String swid;

    public String deviceId;

    public String extraId;

    public ArrayList<CspServiceInfo> serviceUrls;

    public HashMap<String, String> routingParams;

    public boolean stale;

    public static final String TAG = "g";

    /**
     * Starts with empty collections and stale false, so load can append to serviceUrls and
     * getRoutingParams returns a map unless setRoutingParams(null) is called.
     */
    public CspConfig() {
        serviceUrls = new ArrayList<CspServiceInfo>();
        routingParams = new HashMap<String, String>();
        stale = false;
    }

    public JsonReader newParser() {
        return new JsonReader();
    }

    public void setApplicationId(String id) {
        applicationId = id;
    }

    public void setTtl(String time) {
        ttl = time;
    }

    public void setProfileStatus(String status) {
        profileStatus = status;
    }

    public void setHwid(String id) {
        hwid = id;
    }

    public void setSwid(String id) {
        swid = id;
    }

    public void setDeviceId(String csdid) {
        deviceId = csdid;
    }

    public void setExtraId(String id) {
        extraId = id;
    }

    public void setServiceUrls(ArrayList<CspServiceInfo> list) {
        serviceUrls = list;
    }

    public void setRoutingParams(HashMap<String, String> map) {
        routingParams = map;
    }

    public void setStale(boolean bool) {
        stale = bool;
    }

    public String getApplicationId() {
        if (applicationId == null) {
            return "";
        }

        return applicationId;
    }

    public String getTtl() {
        if (ttl == null) {
            return "";
        }

        return ttl;
    }

    public String getProfileStatus() {
        if (profileStatus == null) {
            return "";
        }

        return profileStatus;
    }

    public String getHwid() {
        if (hwid == null) {
            return "";
        }

        return hwid;
    }

    public String getSwid() {
        if (swid == null) {
            return "";
        }

        return swid;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            return "";
        }

        return deviceId;
    }

    public String getExtraId() {
        return extraId;
    }

    public ArrayList<CspServiceInfo> getServiceUrls() {
        if (serviceUrls == null) {
            return new ArrayList<CspServiceInfo>();
        }

        return serviceUrls;
    }

    public HashMap<String, String> getRoutingParams() {
        return routingParams;
    }

    public boolean isStale() {
        return stale;
    }

    public boolean load(String jsonData) {
        JsonReader cspData = newParser();

        try {

            // A parse failure here, or in any of the three field reads below, makes load return
            // false; fields set before the failure keep their new values.
            cspData.loadJson(jsonData, true);

            setApplicationId(cspData.extractString("application_id", true, false, false));

            setTtl(cspData.extractString("ttl", true, false, false));

            setProfileStatus(cspData.extractString("profile_status", true, false, false));

            // URL parsing has its own catch: a failure stops adding entries, but load still
            // returns true with the entries added so far.
            try {
                JSONArray serverUrls = cspData.getJsonArray("urls", false, false);
                JSONObject serverUrl = null;

                CspServiceInfo server;

                for (int i = 0; i < serverUrls.length(); i++) {
                    serverUrl = serverUrls.getJSONObject(i);

                    server = createServiceInfo();

                    // The boolean from loadFromJson is not checked, so an entry whose parse
                    // stopped part way is still added with the fields it got.
                    server.loadFromJson(serverUrl);

                    // Appends to the existing list, so calling load twice on one object keeps the
                    // entries from both calls.
                    serviceUrls.add(server);
                }

            } catch (Exception e) {
                Logger.error(TAG, "Exception in parsing URL in load :" + e.getMessage());
            }
        }

        catch (Exception e) {
            Logger.error(TAG, "Exception in load :" + e.getMessage());
            return false;
        }

        return true;
    }

    public CspServiceInfo createServiceInfo() {
        return new CspServiceInfo();
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    public String toJsonString() {
        try {
            JSONArray jsonArray = new JSONArray();

            JSONObject jsonObject = newJsonObject();

            jsonObject.put("application_id", getApplicationId());
            jsonObject.put("ttl", getTtl());
            jsonObject.put("profile_status", getProfileStatus());
            jsonObject.put("hwid", getHwid());
            jsonObject.put("swid", getSwid());
            jsonObject.put("deviceid", getDeviceId());

            JSONArray urlsArray = new JSONArray();

            for (CspServiceInfo server : getServiceUrls()) {
                urlsArray.put(server.toJson());
            }

            jsonObject.put("urls", urlsArray);
            // stale is written as data_Status "stale" or "fresh"; extraId and routingParams are
            // not written.
            jsonObject.put("data_Status", (stale) ? "stale" : "fresh");

            jsonArray.put(jsonObject);
            // Output is indented by three spaces per level; any exception in building it returns
            // "" instead.
            return jsonArray.toString(3);
        } catch (Exception e) {

        }

        return "";
    }
}
