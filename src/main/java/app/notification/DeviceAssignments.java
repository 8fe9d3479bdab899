/*
 * Caches the router's device-to-profile assignments in two maps keyed by device id. parseJson
 * fills them from a GET, and local entries change only after a PUT or DELETE succeeds.
 * refreshAssignments wraps fetch with a persistent encrypted cache, and the query methods read the
 * maps without any network call. getDevicesForProfile joins the maps with the router's
 * TrustedDeviceList to turn ids back into Device objects.
 */
package app.notification;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.ServiceUrls;

/**
 * Which device belongs to which child profile, and whether parental control is on for it. On the
 * wire: {"assignments":[{"device_id", "member_id", "enabled"}]}.
 */
public class DeviceAssignments extends RouterApiBase {

    /**
     * Member id by device id; a device without an entry is unassigned.
     */
    public final Map<String, String> memberByDevice = new HashMap<>();
    /**
     * Parental-control flag by device id; parseJson stores true when an entry has no enabled key.
     */
    public final Map<String, Boolean> enabledByDevice = new HashMap<>();

    public DeviceAssignments(String profileId) {
        this.profileId = profileId;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.assignmentsUrl;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("assignments");
        if (array == null) {
            // A reply without an assignments array keeps the current maps instead of clearing
            // them.
            return;
        }
        memberByDevice.clear();
        enabledByDevice.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            String deviceId = entry.getString("device_id");
            // A JSON null member_id is stored as a null value. The device then has an entry, but
            // isDeviceEnabled treats it as unassigned, and getProfileIdForDevice returns null for
            // it.
            memberByDevice.put(deviceId, entry.isNull("member_id") ? null : entry.optString("member_id"));
            enabledByDevice.put(deviceId, entry.optBoolean("enabled", true));
        }
    }

    @Override
    public JSONObject toJson() {
        // Writes for this class go through assignDevices and removeDevice, which build their own
        // bodies; the inherited create, update and delete would send this null.
        return null;
    }

    /**
     * The member id of the profile the device is assigned to, or null.
     */
    public String getProfileIdForDevice(Device device) {
        return memberByDevice.get(device.getId());
    }

    /**
     * Devices of this router's list that are assigned to the profile.
     */
    public List<Device> getDevicesForProfile(ChildProfile profile) {
        List<Device> devices = new ArrayList<>();
        // Here profileId is the router id, and that router must be known to RouterManager.
        // Assigned ids missing from its device list are skipped, so the result can be shorter than
        // the number of matching entries.
        TrustedDeviceList deviceList = RouterManager.getInstance().findRouter(profileId).getDeviceList();
        for (Map.Entry<String, String> entry : memberByDevice.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(profile.getProfileId())) {
                Device device = deviceList.findDevice(entry.getKey());
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * True when the device is assigned to a profile and parental control is on for it.
     */
    public boolean isDeviceEnabled(Device device) {
        // Boolean.TRUE.equals treats a missing flag as false. For example, an assigned device with
        // no enabled entry is reported as disabled.
        return memberByDevice.get(device.getId()) != null && Boolean.TRUE.equals(enabledByDevice.get(device.getId()));
    }

    /**
     * Assigns the devices to the profile (kept as it is when profile is null) with parental control
     * on or off. Local entries change after the server accepts.
     */
    public void assignDevices(final List<Device> devices, final ChildProfile profile, final boolean enabled, final Callback callback) {
        JSONArray array = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            for (Device device : devices) {
                JSONObject entry = new JSONObject();
                entry.put("device_id", device.getId());
                // With a null profile each device keeps its current member id, which is null for a
                // device with no entry.
                entry.put("member_id", profile != null ? profile.getProfileId() : memberByDevice.get(device.getId()));
                entry.put("enabled", enabled);
                array.put(entry);
            }
            body.put("assignments", array);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        // The maps are written only inside onSuccess, so a failed request leaves the cached
        // assignments as they were.
        sendRequest(Request.Method.PUT, getUrl(), body, new Callback() {
            @Override
            public void onSuccess() {
                for (Device device : devices) {
                    if (profile != null) {
                        // A null profile leaves the member id untouched; only the enabled flag
                        // changes.
                        memberByDevice.put(device.getId(), profile.getProfileId());
                    }
                    enabledByDevice.put(device.getId(), enabled);
                }
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
            }
        });
    }

    public void removeDevice(ChildProfile profile, final Device device, final Callback callback) {
        // The profile argument is not used; the delete is addressed by device id alone, and both
        // map entries go on success.
        sendRequest(Request.Method.DELETE, getUrl() + "/" + device.getId(), null, new Callback() {
            @Override
            public void onSuccess() {
                memberByDevice.remove(device.getId());
                enabledByDevice.remove(device.getId());
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
            }
        });
    }

    /**
     * Fetches the assignments and caches them; on failure the last cached copy is loaded before
     * the error is reported.
     */
    public void refreshAssignments(final Callback callback) {
        fetch(new Callback() {
            @Override
            public void onSuccess() {
                // By this point fetch has already parsed the reply into the maps, and
                // cachedResponse holds its raw JSON. saveCache stores that JSON under
                // cached_device_assignment plus the router id.
                lastRefreshTime = System.currentTimeMillis();
                saveCache("cached_device_assignment");
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException e) {
                // Falls back to the stored copy, so the maps show the last saved assignments; the
                // caller still receives onError.
                loadCache("cached_device_assignment");
                reportError(callback, e);
            }
        });
    }
}
