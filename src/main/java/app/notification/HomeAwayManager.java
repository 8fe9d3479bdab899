/*
 * Reads and changes a router's home/away mode and the set of devices marked for it. Both write
 * methods check the connection and the home/away subscription, then send one request. They update
 * the router cached in RouterManager only after the service confirms, then notify the callback and
 * send telemetry. isHomeAway reads that cached router flag, so it reflects the last successful
 * setHomeAwayMode or whatever the router object already held.
 */
package app.notification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAwayManager extends RouterApiBase {
    @Override
    public void parseJson(JSONObject json) {
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public HomeAwayManager(Router router) {
        this.profileId = router.profileId;
    }

    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Looks the router up on every call instead of holding it, so it follows whichever router
     * RouterManager has for this profile id.
     */
    public boolean isHomeAway() {
        return RouterManager.getInstance().findRouter(this.profileId).homeAway;
    }

    /**
     * The list is the complete desired set of home/away device ids, not a change list. Devices
     * missing from it are switched off.
     */
    public void updateHomeAwayDevices(final List<String> list, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isHomeAway()) {
                reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
                return;
            }
            TrustedDeviceList deviceInfo = RouterManager.getInstance().findRouter(this.profileId).getDeviceList();
            // Every id is validated before anything is built. One unknown id or one excluded
            // device fails the whole call, and no request is sent.
            for (String deviceId : list) {
                Device device = deviceInfo.findDevice(deviceId);
                if (device == null) {
                    reportError(callback, new ShpException(10002));
                    return;
                } else if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                    reportError(callback, new ShpException(10012));
                    return;
                }
            }
            // Only devices whose current flag differs from the desired set are sent. Example: with
            // A on, B off, C on and list [A, B], the entries are B true and C false. A is
            // unchanged and left out.
            JSONArray array = new JSONArray();
            for (Device device : deviceInfo.getDevices()) {
                boolean contains = list.contains(device.getId());
                if (device.isHomeAway() != contains) {
                    JSONObject item = new JSONObject();
                    try {
                        item.put("device_id", device.getId());
                        item.put("status", contains);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(item);
                }
            }
            JSONObject body = new JSONObject();
            try {
                body.put("home_away_status", array);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            sendRequest(Request.Method.POST, ServiceUrls.markHomeAwayUrl, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                        Router router = RouterManager.getInstance().findRouter(profileId);
                        // Sets every device of the router from the list, using the same membership
                        // rule that built the request.
                        for (Device device : router.getDeviceList().getDevices()) {
                            device.setHomeAway(list.contains(device.getId()));
                        }
                    HomeAwayManager.this.notifySuccess(callback);
                        // Sends one tracker event per requested id. The same map is reused, so its
                        // deviceId entry is overwritten before each send.
                        Map params = new HashMap();
                        for (String deviceId : list) {
                            params.put("deviceId", deviceId);
                            EventReporter.sendTracker(SdkManager.getContext(), "home_away_add_devices", "SDK", "Home Away", "Add devices In Home Away", null, null, "in SDK when the device list is updated for home_away", HomeAwayManager.this.profileId, params);
                        }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HomeAwayManager.this.reportError(callback, (ShpException) error);
                }
            });
        }
    }

    public void setHomeAwayMode(final boolean enabled, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isHomeAway()) {
                reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("home_away", enabled);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
            sendRequest(Request.Method.PUT, ServiceUrls.homeAwayUrl, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The cached flag changes only after success; on error it keeps its old value.
                    RouterManager.getInstance().findRouter(profileId).homeAway = enabled;
                    HomeAwayManager.this.notifySuccess(callback);
                        EventReporter.sendEvent(SdkManager.getContext(), "home_away_status", "SDK", "Home Away", "In SDK when the change home away mode is called", new String[]{enabled + ""}, null, "In SDK when the change home away mode is called", HomeAwayManager.this.profileId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HomeAwayManager.this.reportError(callback, (ShpException) error);
                }
            });
        }
    }
}
