/*
 * Keeps the device list of one router profile and sends the per-device requests: antivirus install
 * or stop, blocking, exclusions and forgetting. It also forwards web filter defaults through a
 * WebFilterPolicy. refreshDevices loads the list with the inherited fetch when the cache has
 * expired, and parseJson rebuilds the single devices list, sorted newest first. Each write checks
 * the connection, then the subscription or the device's exclusion, sends a request, and changes
 * the local Device objects only in the success callback before notifying the caller.
 * submitSettings needs initialize to have created the policy first.
 */
package app.notification;

import com.android.volley.Request;
import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrustedDeviceList extends RouterApiBase {
    /**
     * Final and handed out directly by getDevices, so parseJson, removeDevice and callers all work
     * on this same list object.
     */
    public final List<Device> devices = new ArrayList();
    public WebFilterPolicy webFilterPolicy;
    /**
     * Static handle used by the deprecated getInstance and cleared by clearInstance. It is shared
     * by every profile's list.
     */
    public static TrustedDeviceList instance;

    public static void removeDeviceFrom(TrustedDeviceList list, String id) {
        list.removeDevice(id);
    }

    @Deprecated
    public static synchronized TrustedDeviceList getInstance() {
        // Re-reads the current router's list on each call. When no router is current, it returns
        // whatever was stored last, which is null after clearInstance.
        if (RouterManager.getInstance().currentRouter != null) {
            instance = RouterManager.getInstance().currentRouter.getDeviceList();
        }
        return instance;
    }

    public TrustedDeviceList(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Linear scan that returns the position of the first device with this id, or -1. Example: for
     * ids [a, b, c], "b" gives 1 and "z" gives -1. Stored device ids must be non-null, because
     * equals is called on them.
     */
    public final int indexOfDevice(String id, List<Device> list) {
        Iterator it = list.iterator();
        int index = -1;
        int position = -1;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            position++;
            if (((Device) it.next()).getId().equals(id)) {
                index = position;
                break;
            }
        }
        return index;
    }

    public void initialize(final ListCallback listener) {
        if (checkConnection(listener)) {
            // Replaces any earlier policy object. The listener gets the loaded categories, and
            // then success or the error, passed through unchanged.
            this.webFilterPolicy = new WebFilterPolicy(this.profileId);
            this.webFilterPolicy.fetchCategories(new ListCallback() {
                @Override
                public void onCategoriesLoaded(List<WebCategory> list) {
                    if (listener != null) {
                        listener.onCategoriesLoaded(list);
                    }
                }

                @Override
                public void onSuccess() {
                    TrustedDeviceList.this.notifySuccess(listener);
                }

                @Override
                public void onError(ShpException shpException) {
                    TrustedDeviceList.this.reportError(listener, shpException);
                }
            });
        }
    }

    /**
     * Sends a DELETE to the antivirus URL for this device. On success it marks the device
     * AV_NOT_INSTALLED and tracks a request stop. The subscription check comes before the
     * exclusion check, and the not-subscribed error goes straight to the callback only when the
     * callback is non-null.
     */
    public void installAv(final Device device, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isAvFingerprinting()) {
                if (callback != null) {
                    callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
                }
            } else if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                reportError(callback, new ShpException(10012));
            } else {
                sendRequest(Request.Method.DELETE, ServiceUrls.antivirusUrl + device.getId(), null, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.setAvStatus(Device.AvStatus.AV_NOT_INSTALLED);
                        TrustedDeviceList.this.notifySuccess(callback);
                            Map<String, String> params = new HashMap<>();
                            params.put("deviceId", device.getId());
                            EventReporter.sendTracker(SdkManager.getContext(), "device_install_acmeshield_request_stop", "SDK", "Devices", "Device - Install AcmeShield request stop", new String[]{"AV request stopped"}, null, null, profileId, params);
                    }

                    @Override
                    public void onError(ShpException shpException) {
                        TrustedDeviceList.this.reportError(callback, shpException);
                    }
                });
            }
        }
    }

    /**
     * POST variant that puts the message in av_message; success marks the device
     * AV_INSTALL_PENDING. A JSONException while building the body is only logged, so the request
     * still goes out.
     */
    public void installAvWithMessage(final Device device, String message, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isAvFingerprinting()) {
                if (callback != null) {
                    callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
                }
                return;
            } else if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                reportError(callback, new ShpException(10012));
                return;
            } else {
                final Map<String, String> params = new HashMap<>();
                params.put("deviceId", device.getId());
                JSONObject body = new JSONObject();
                try {
                    body.put("av_message", message);
                } catch (JSONException e) {
                    AppLogger.logError(e.getMessage());
                }
                sendRequest(Request.Method.POST, ServiceUrls.antivirusUrl + device.getId(), body, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.setAvStatus(Device.AvStatus.AV_INSTALL_PENDING);
                        TrustedDeviceList.this.notifySuccess(callback);
                        EventReporter.sendTracker(SdkManager.getContext(), "device_install_acmeshield_request_sent", "SDK", "Devices", "Device - Install AcmeShield request sent", new String[]{"AV request sent"}, null, null, profileId, params);
                    }

                    @Override
                    public void onError(ShpException shpException) {
                        TrustedDeviceList.this.reportError(callback, shpException);
                    }
                });
                return;
            }
        }
    }

    public void applyDeviceOption(Device device, String name, Device.DeviceType type, Callback callback) {
        if (checkConnection(callback)) {
            device.editDevice(name, type, callback);
        }
    }

    public void setBlocked(final Device device, final boolean blocked, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isDeviceBlock()) {
                if (callback != null) {
                    callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
                }
            } else if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                reportError(callback, new ShpException(10012));
            } else {
                JSONObject body = new JSONObject();
                // The service receives the flag as the strings "1" and "0", while the local Device
                // stores the integer 1 or 0 after success.
                String value = "1";
                if (!blocked) {
                    value = "0";
                }
                try {
                    body.put("is_blocked", value);
                } catch (JSONException e) {
                    AppLogger.logException(e);
                }
                sendRequest(Request.Method.PUT, ServiceUrls.devicesBlockedPath(device.getId()), body, new Callback() {
                    @Override
                    public void onSuccess() {
                        device.setBlocked(blocked ? 1 : 0);
                        TrustedDeviceList.this.notifySuccess(callback);
                            Map<String, String> params = new HashMap<>();
                            params.put("deviceId", device.getId());
                            if (blocked) {
                                EventReporter.sendTracker(SdkManager.getContext(), "device_block_on", "SDK", "Devices", "Device - Block on", null, null, null, profileId, params);
                            } else {
                                EventReporter.sendTracker(SdkManager.getContext(), "device_block_off", "SDK", "Devices", "Device - Block off", null, null, null, profileId, params);
                            }
                    }

                    @Override
                    public void onError(ShpException shpException) {
                        TrustedDeviceList.this.reportError(callback, shpException);
                    }
                });
            }
        }
    }

    public void submitSettings(List<WebCategory> list, Callback callback) {
        if (checkConnection(callback)) {
            if (this.webFilterPolicy == null) {
                reportError(callback, new ShpException(10009));
            } else {
                this.webFilterPolicy.editDefaultPolicies(list, callback);
            }
        }
    }

    /**
     * The map gives, per device, whether it should be user-excluded. Its Boolean values must be
     * non-null, since they are unboxed both here and in the success callback.
     */
    public void setExclusions(final Map<Device, Boolean> map, final Callback callback) {
        if (checkConnection(callback)) {
            if (!RouterManager.getInstance().findRouter(this.profileId).getSubscription().isDeviceExclusion()) {
                if (callback != null) {
                    callback.onError(new ShpException(10004, "NOT_SUBSCRIBED"));
                }
                return;
            }
            JSONArray array = new JSONArray();
            JSONObject body = new JSONObject();
            for (Map.Entry entry : map.entrySet()) {
                // A system-excluded device anywhere in the map fails the whole call, and nothing
                // is sent even if other entries are valid.
                if (((Device) entry.getKey()).getExclusion() == Device.Exclusion.SYSTEM_EXCLUDED) {
                    reportError(callback, new ShpException(10013));
                    return;
                } else if (((Boolean) entry.getValue()).booleanValue() != (((Device) entry.getKey()).getExclusion() == Device.Exclusion.USER_EXCLUDED)) {
                    JSONObject item = new JSONObject();
                    try {
                        item.put("id", ((Device) entry.getKey()).getId());
                        item.put("excl", entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(item);
                }
            }
            // When nothing would change, the caller gets success without a request.
            if (array.length() == 0) {
                notifySuccess(callback);
                return;
            }
            try {
                body.put("devices", array);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            final Map<String, String> params = new HashMap<>();
            sendRequest(Request.Method.PUT, ServiceUrls.excludedDevicesUrl(), body, new Callback() {
                @Override
                public void onSuccess() {
                    // Every device in the map is set from its value, including those left out of
                    // the request.
                    for (Device device : map.keySet()) {
                        Device.Exclusion exclusion = Device.Exclusion.NOT_EXCLUDED;
                        if (map.get(device)) {
                            exclusion = Device.Exclusion.USER_EXCLUDED;
                        }
                        device.setExclusion(exclusion);
                    }
                    // Router commands are refreshed after the local exclusions change and before
                    // the caller is notified.
                    TrustedDeviceList.this.refreshRouterCommands();
                    TrustedDeviceList.this.notifySuccess(callback);
                        for (Device device : map.keySet()) {
                            params.put("deviceId", device.getId());
                            // The tracker receives the new exclusion's ordinal as a string. params
                            // is shared across the loop, so deviceId is overwritten for each
                            // device.
                            EventReporter.sendTracker(SdkManager.getContext(), "device_exclusion", "SDK", "Devices", "Devices - Exclusion", new String[]{"success", device.getExclusion().ordinal() + ""}, null, null, profileId, params);
                        }
                }

                @Override
                public void onError(ShpException shpException) {
                    TrustedDeviceList.this.reportError(callback, shpException);
                        for (Device device : map.keySet()) {
                            params.put("deviceId", device.getId());
                            EventReporter.sendTracker(SdkManager.getContext(), "device_exclusion", "SDK", "Devices", "Devices - Exclusion", new String[]{"failure", device.getExclusion().ordinal() + ""}, null, null, profileId, params);
                        }
                }
            });
        }
    }

    @Override
    public String getUrl() {
        return ServiceUrls.devicesUrl;
    }

    @Override
    public void parseJson(JSONObject json) {
        // When device_list is absent, the current list is left untouched. When it is present, the
        // same list object is cleared and rebuilt from every entry.
        JSONArray array = json.optJSONArray("device_list");
        if (array != null) {
            getDevices().clear();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject deviceJson = array.optJSONObject(i);
                Device device = new Device(this.profileId);
                device.parseJson(deviceJson);
                this.devices.add(device);
            }
            // Most recently seen devices first
            Collections.sort(getDevices(), new Comparator<Device>() {
                @Override
                public int compare(Device first, Device second) {
                    // Swapping the arguments gives descending order, and Long.compare avoids the
                    // overflow a subtraction could hit. Example: last-seen values 100, 300, 200
                    // sort to 300, 200, 100.
                    return Long.compare(second.getLastSeen(), first.getLastSeen());
                }
            });
        }
    }

    public void refreshDevices(final Callback callback) {
        if (checkConnection(callback)) {
            // When the cache has not expired, the network is skipped and success is reported for
            // the devices already held.
            if (isCacheExpired()) {
                super.fetch(new Callback() {
                    @Override
                    public void onSuccess() {
                        // Stamps the refresh time and saves the new list under cached_devices only
                        // after a successful fetch.
                        TrustedDeviceList.this.lastRefreshTime = System.currentTimeMillis();
                        TrustedDeviceList.this.saveCache("cached_devices");
                        TrustedDeviceList.this.notifySuccess(callback);
                    }

                    @Override
                    public void onError(ShpException shpException) {
                        // On failure, the list is loaded from the cached_devices cache before the
                        // error is passed on.
                        TrustedDeviceList.this.loadCache("cached_devices");
                        TrustedDeviceList.this.reportError(callback, shpException);
                    }
                });
            } else {
                notifySuccess(callback);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Takes the class lock that the static synchronized getInstance also holds, so clearing the
     * field cannot interleave with getInstance setting or reading it.
     */
    public void clearInstance() {
        resetLastRefreshTime();
        synchronized (TrustedDeviceList.class) {
            instance = null;
        }
    }

    public void forgetDevice(final Device device, final Callback callback) {
        if (checkConnection(callback)) {
            if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
                reportError(callback, new ShpException(10012));
            } else {
                // Forgetting sends a DELETE to this device's events URL. The local entry is
                // removed only after success.
                sendRequest(Request.Method.DELETE, ServiceUrls.eventsUrl(device.getId()), null, new Callback() {
                    @Override
                    public void onSuccess() {
                        TrustedDeviceList.removeDeviceFrom(TrustedDeviceList.this, device.getId());
                        TrustedDeviceList.this.notifySuccess(callback);
                            HashMap params = new HashMap();
                            params.put("deviceId", device.getId());
                            EventReporter.sendTracker(SdkManager.getContext(), "device_forget", "SDK", "Devices", "Device - Forget", null, null, null, TrustedDeviceList.this.profileId, params);
                    }

                    @Override
                    public void onError(ShpException shpException) {
                        TrustedDeviceList.this.reportError(callback, shpException);
                    }
                });
            }
        }
    }

    /**
     * Returns the first device with this id, or null when none matches.
     */
    public Device findDevice(String id) {
        for (Device device : getDevices()) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    public final void removeDevice(String id) {
        int index = indexOfDevice(id, getDevices());
        // A missing id gives -1, so the call does nothing.
        if (index >= 0 && index < getDevices().size()) {
            getDevices().remove(index);
        }
    }

    public List<Device> getDevices() {
        return this.devices;
    }

    /**
     * Builds a new list of the NOT_EXCLUDED devices, so changing the result does not change
     * devices.
     */
    public List<Device> getIncludedDevices() {
        List<Device> includedDevices = new ArrayList<>();
        for (Device device : this.devices) {
            if (device.getExclusion() == Device.Exclusion.NOT_EXCLUDED) {
                includedDevices.add(device);
            }
        }
        return includedDevices;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("Trusted: ");
        sb.append(getDevices().toString());
        return sb.toString();
    }
}
