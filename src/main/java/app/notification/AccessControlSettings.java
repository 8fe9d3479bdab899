/*
 * Holds one router's three access rules (remote access, LAN management console, WAN management
 * console), fills them from a JSON response and sends changes back. parseJson reads the
 * "remote_access", "mgmt_console_wan" and "mgmt_console_lan" sections into the matching rule.
 * refresh checks the connection and the inbound-security subscription before it fetches. Each
 * AccessRule repeats those checks in applyDevices and applyStatus, sends a telemetry event, then
 * PUTs a payload whose "rule" field is the AccessTarget label. All rules share the outer
 * profileId, which is used to look up the router's subscription and to tag events.
 */
package app.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

/**
 * Remote access and router management console access rules of a router.
 */
public class AccessControlSettings extends RouterApiBase {

    /**
     * Each rule is created in the constructor with its target, so getters and parseJson can use
     * them without null checks.
     */
    public AccessRule remoteAccessRule;
    public AccessRule lanAccessRule;
    public AccessRule wanAccessRule;

    public AccessControlSettings(Router router) {
        profileId = router.profileId;
        if (remoteAccessRule == null) {
            remoteAccessRule = new AccessRule(AccessTarget.remoteLogin);
        }
        if (lanAccessRule == null) {
            lanAccessRule = new AccessRule(AccessTarget.routerLANAccess);
        }

        if (wanAccessRule == null) {
            wanAccessRule = new AccessRule(AccessTarget.routerWANAccess);
        }

    }


    /**
     * A missing section is read as an empty object, so that rule's status becomes 0 (disabled).
     * For the remote and LAN rules the device list is also emptied.
     */
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONObject remote = json.has("remote_access") ? json.getJSONObject("remote_access") : new JSONObject();
        remoteAccessRule.setStatus(remote.optInt("status"));
        ArrayList<String> remoteDevices =
                getRemoteAccessRule().getDevices();
        // The list is cleared and refilled in place, so a reference a caller already got from
        // getDevices sees the new contents.
        remoteDevices.clear();
        JSONArray moteDevs = remote.optJSONArray("devices");
        if (moteDevs != null && moteDevs.length() > 0) {
            for (int i = 0; i < moteDevs.length(); i++) {
                remoteDevices.add(moteDevs.getString(i));
            }
        }

        // Only the status is read for WAN; its device list is never filled here.
        JSONObject wan = json.has("mgmt_console_wan") ? json.getJSONObject("mgmt_console_wan") : new JSONObject();
        wanAccessRule.setStatus(wan.optInt("status"));

        JSONObject lan = json.has("mgmt_console_lan") ? json.getJSONObject("mgmt_console_lan") : new JSONObject();
        lanAccessRule.setStatus(lan.optInt("status"));
        ArrayList<String> lanDevices = lanAccessRule.getDevices();
        lanDevices.clear();
        JSONArray devices = lan.optJSONArray("devices");
        if (devices != null && devices.length() > 0) {
            for (int i = 0; i < devices.length(); i++) {
                lanDevices.add(devices.getString(i));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Read endpoint; writes go to whitelistUrl and inboundRulesStatusUrl inside AccessRule.
     */
    @Override
    public String getUrl() {
        return ServiceUrls.inboundRulesUrl();
    }

    /**
     * Stops early without fetching when there is no connection or when the router's subscription
     * lacks inbound security (error 10004). In both cases the callback is given the error.
     */
    public void refresh(final Callback callback) {
        if (!checkConnection(callback)) {
            AppLogger.logInfo("sdk not init");
            return;
        }
        if (!RouterManager.getInstance().findRouter(profileId).getSubscription().isInboundSecurity()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        super.fetch(callback);
    }

    public AccessRule getRemoteAccessRule() {
        return remoteAccessRule;
    }

    public AccessRule getLanAccessRule() {
        return lanAccessRule;
    }

    public AccessRule getWanAccessRule() {
        return wanAccessRule;
    }

    /**
     * Inner, non-static class, so each rule uses the outer object's profileId, checks and request
     * helpers.
     */
    public class AccessRule {

        /**
         * The invalid target is only a default; the constructor always replaces it.
         */
        public AccessTarget rule = AccessTarget.invalid;
        public boolean enabled;
        public ArrayList<String> devices;

        public AccessRule(AccessTarget rule) {
            this.rule = rule;
            devices = new ArrayList<>();

        }

        public ArrayList<String> getDevices() {
            return devices;
        }

        /**
         * Checks run in a fixed order: connection, subscription (10004), WAN target rejected
         * (10009), then any device whose exclusion is not NOT_EXCLUDED (10012). A failure at any
         * step reports the error and sends no request.
         */
        public void applyDevices(final List<Device> devices, final Callback callback) {

            if (!checkConnection(callback)) {
                return;
            }

            if (!RouterManager.getInstance().findRouter(profileId).getSubscription().isInboundSecurity()) {
                reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
                return;
            }

            if (rule == AccessTarget.routerWANAccess) {
                reportError(callback, new ShpException(10009, "INVALID_OPERATION"));
                return;
            }
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                    reportError(callback, new ShpException(10012));
                    return;
                }
            }
            Map<String, String> param = new HashMap<>();
            // The labels in the switch are AccessTarget labels, so WAN has no case here and sends
            // no tracker. The one map is reused, so each tracker call carries the current device's
            // id.
            switch (rule.toString()) {
                case "remote_access":
                    for (Device device : devices) {
                        param.put("deviceId", device.getId());
                        EventReporter.sendTracker(SdkManager.getContext(), "remote_access_protection_change_status_of_devices",
                                "SDK", "Advance Network controls", "status of devices in Remote access protection", null,
                                null, null, profileId, param);
                    }
                    break;
                case "mgmt_console_lan":
                    for (Device device : devices) {
                        param.put("deviceId", device.getId());
                        EventReporter.sendTracker(SdkManager.getContext(), "router_access_protection__lan_change_status_of_devices",
                                "SDK", "Advance Network controls", "status of devices in Router access protection LAN", null,
                                null, null, profileId, param);
                    }
                    break;
            }

            // The local devices list is not changed here; only parseJson refills it.
            sendRequest(Request.Method.PUT, ServiceUrls.whitelistUrl(),
                    buildDevicesJson(devices),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            notifySuccess(callback);
                            refreshRouterCommands();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            reportError(callback, (ShpException) error);

                        }
                    });
        }

        /**
         * For a remote rule and devices with ids "a" and "b", the result is
         * {"rule":"remote_access","devices":["a","b"]}. A JSONException is logged and the partly
         * built object is still returned.
         */
        public final JSONObject buildDevicesJson(List<Device> devices) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("rule", rule.toString());
                JSONArray deviceIds = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    String id = devices.get(i).getId();
                    deviceIds.put(i, id);
                }
                payload.put("devices", deviceIds);

            } catch (JSONException e) {
                AppLogger.logException(e);
            }
            return payload;
        }


        /**
         * For the LAN rule with enable true, the result is {"rule":"mgmt_console_lan","status":1}.
         */
        public final JSONObject buildStatusJson(boolean enable) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("rule", rule.toString());
                payload.put("status", enable ? 1 : 0);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
            return payload;
        }

        /**
         * Only 1 enables the rule. 0, any other value, or the 0 that optInt gives for a missing
         * key all disable it.
         */
        public void setStatus(int status) {
            enabled = status == 1;
        }

        /**
         * Unlike applyDevices, this also works for the WAN rule. The local enabled flag changes
         * only after the server accepts the request.
         */
        public void applyStatus(final boolean enable, final Callback callback) {

            if (!checkConnection(callback)) {
                return;
            }
            if (!RouterManager.getInstance().
                    findRouter(profileId).getSubscription().isInboundSecurity()) {
                reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
                return;
            }

            switch (rule.toString()) {
                case "remote_access":
                    EventReporter.sendEvent(SdkManager.getContext(), "remote_access_protection_status",
                            "SDK", "Advance Network controls", "Change status of Remote access protection",
                            new String[]{enable + ""}, null, null, profileId);
                    break;
                case "mgmt_console_lan":
                    EventReporter.sendEvent(SdkManager.getContext(), "router_access_protection_lan_status",
                            "SDK", "Advance Network controls", "Change status of Router access protection LAN",
                            new String[]{enable + ""}, null, null, profileId);
                    break;
                case "mgmt_console_wan":
                    EventReporter.sendEvent(SdkManager.getContext(), "router_access_protection_wan_status",
                            "SDK", "Advance Network controls", "Change staus of Router access protection WAN",
                            new String[]{enable + ""}, null, null, profileId);
                    break;
            }

            sendRequest(Request.Method.PUT, ServiceUrls.inboundRulesStatusUrl(),
                    buildStatusJson(enable),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            setStatus(enable ? 1 : 0);
                            notifySuccess(callback);
                            refreshRouterCommands();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            reportError(callback, (ShpException) error);

                        }
                    });
        }


        public boolean getEnabled() {
            return enabled;
        }
    }


    /**
     * Each label is the same string as the JSON section key read in parseJson and the "rule" value
     * sent in payloads.
     */
    public enum AccessTarget {
        remoteLogin("remote_access"),
        routerLANAccess("mgmt_console_lan"),
        routerWANAccess("mgmt_console_wan"),
        invalid("invalid");
        public final String label;

        AccessTarget(String label) {
            this.label = label;
        }

        /**
         * Returns the label, which the switch statements in AccessRule and the payload builders
         * depend on.
         */
        @Override
        public String toString() {
            return label;
        }

    }

}
