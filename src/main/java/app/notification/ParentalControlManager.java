/*
 * Manages one router's child profiles: a list of profiles, a DeviceAssignments store that maps
 * devices to profiles, and a flag saying whether all profiles are paused. loadProfiles fetches
 * from parentalControlUrl when the cache has expired. It parses the members into profiles, leaving
 * out parent entries, saves a cache, then asks the store to refresh assignments; on failure it
 * falls back to both caches. Methods that change data first check the connection and, mostly, the
 * parental-control subscription. They then call ChildProfile or the store and change the local
 * list only in success callbacks, recomputing the paused flag before they notify and send
 * telemetry. A static instance holds the last manager returned by getInstance, and the reset
 * methods clear it.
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
 * Manages ChildProfiles.
 * Also is responsible for updating device assignments and loading cached data.
 */
public final class ParentalControlManager extends RouterApiBase {

    /**
     * Set by getInstance and set back to null by resetLastRefreshTime and clearInstance.
     */
    public static ParentalControlManager instance;
    /**
     * Final list that parseJson clears and refills in place, so the reference returned by
     * getProfiles stays valid and shows later changes.
     */
    public final List<ChildProfile> profiles = new ArrayList<>();
    /**
     * Created in the constructor with the same router profileId as this manager.
     */
    public DeviceAssignments store;
    /**
     * Comes from the server's meta in parseJson and is recomputed locally by updateAllPaused after
     * each local change.
     */
    public boolean allProfilesPaused;

    public ParentalControlManager(String id) {
        profileId = id;
        store = new DeviceAssignments(profileId);
    }


    /**
     * Returns the manager of the current router, or the last one returned.
     *
     * @return A singleton instance.
     */
    @Deprecated
    public static synchronized ParentalControlManager getInstance() {

        // With no current router, the previous value is returned, which may be null.
        if (RouterManager.getInstance().currentRouter != null) {
            instance = RouterManager.getInstance().currentRouter.getParentalControl();
        }
        return instance;
    }


    /**
     * Finds the kid profile the device belongs to.
     *
     * @param device A managed device.
     * @return the profile that contains the device.
     */

    public ChildProfile findProfileForDevice(Device device) {
        if (store == null) {
            return null;
        }

        // The local profileId shadows the field and holds the store's profile id for the device. A
        // null id matches no profile, since equalsIgnoreCase(null) is false.
        String profileId = store.getProfileIdForDevice(device);
        for (ChildProfile profile : profiles) {
            // Compares ids ignoring case, unlike findProfileById, which compares them exactly.
            if (profile.getProfileId().equalsIgnoreCase(profileId)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Gets all assigned devices for a certain profile.
     *
     * @param profile A association between devices.
     * @return a list of devices assigned to this profile.
     */

    public List<Device> getProfileDevices(ChildProfile profile) {
        return store.getDevicesForProfile(profile);
    }

    /**
     * Resets the refresh time of this manager and of its device assignments, and drops the singleton.
     */
    @Override
    public void resetLastRefreshTime() {
        super.resetLastRefreshTime();
        if (store != null) {
            store.resetLastRefreshTime();
        }
        ParentalControlManager.instance = null;
    }

    /**
     * Enable or disable the device with certain profile.
     *
     * @param device The device to modify.
     * @param status status
     */

    public void setDeviceParentalControl(final Device device,
                                         boolean status,
                                         final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        // Devices that are not NOT_EXCLUDED are refused with error 10012 before the store is used.
        if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
            reportError(callback, new ShpException(10012));
            return;
        }

        if (store != null) {
            List<Device> devices = new ArrayList<>();
            devices.add(device);
            // The device keeps its current profile; only its enabled state changes to status.
            store.assignDevices(devices, findProfileForDevice(device), status, callback);
        }

        // Telemetry is sent as soon as the request is issued, without waiting for its result. It
        // is skipped when the device has no profile.
        ChildProfile profile = findProfileForDevice(device);
        if (profile != null) {
            Map<String, String> param1 = new HashMap<>();
            param1.put("profileId", profile.getProfileId());
            param1.put("deviceId", device.getId());
            if (status) {
                EventReporter.sendTracker(SdkManager.getContext(), "device_parental_control_on", "SDK",
                        "Parental Control", "Device - Parental control - on", null, null, null,
                        profileId, param1);
            } else {
                EventReporter.sendTracker(SdkManager.getContext(), "device_parental_control_off", "SDK",
                        "Parental Control", "Device - Parental control - off", null, null, null,
                        profileId, param1);
            }
        }
    }

    public void deleteProfile(final ChildProfile profile, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        final Router router = RouterManager.getInstance().findRouter(profileId);
        // Checks the subscription after the connection, and reports 10004 without calling the
        // server when parental control is not included.
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Built before the asynchronous call so both callbacks report the same profile id.
        final Map<String, String> param = new HashMap<>();
        param.put("profileId", profile.getProfileId());

        profile.delete(new Callback() {
            @Override
            public void onSuccess() {
                // The profile leaves the local list only after the server confirms the delete, and
                // the paused flag is then recomputed without it.
                profiles.remove(profile);
                updateAllPaused();
                notifySuccess(callback);
                EventReporter.sendTracker(SdkManager.getContext(), "parental_control_delete_kids_profile",
                        "SDK", "Parental Control", "Parental control - Delete kids profile",
                        new String[]{"Success"}, null, null, profileId, param);
            }

            @Override
            public void onError(ShpException error) {
                reportError(callback, error);
                EventReporter.sendTracker(SdkManager.getContext(), "parental_control_delete_kids_profile",
                        "SDK", "Parental Control", "Parental control - Delete kids profile",
                        new String[]{"Failure"}, null, null, profileId, param);
            }
        });
    }

    public void removeDevice(ChildProfile profile, Device device, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        // Same exclusion rule as setDeviceParentalControl: only NOT_EXCLUDED devices can be
        // removed, otherwise error 10012.
        if (device.getExclusion() != Device.Exclusion.NOT_EXCLUDED) {
            reportError(callback, new ShpException(10012));
            return;
        }
        store.removeDevice(profile, device, callback);
    }

    public void editProfile(final ChildProfile profile, final String name, final int age, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        final Map<String, String> param = new HashMap<>();
        param.put("profileId", profile.getProfileId());

        profile.editMember(name, age, new Callback() {
            @Override
            public void onSuccess() {
                // The local name and age change only on success. The failure event therefore
                // reports the old, unchanged values.
                profile.setAge(age);
                profile.setName(name);
                EventReporter.sendTracker(SdkManager.getContext(), "parental_control_edit_kids_profile",
                        "SDK", "Parental Control", "Parental control - Edit kids profile",
                        new String[]{"Success", profile.getName(), profile.getAge() + ""}, null,
                        null, profileId, param);
                notifySuccess(callback);
            }

            @Override
            public void onError(ShpException error) {
                handleError(error, callback);
                EventReporter.sendTracker(SdkManager.getContext(), "parental_control_edit_kids_profile",
                        "SDK", "Parental Control", "Parental control - Edit kids profile",
                        new String[]{"Failure", profile.getName(), profile.getAge() + ""}, null,
                        null, profileId, param);
            }
        });

    }

    /**
     * Pause or un pause certain profile for its member devices can't access Internet.
     *
     * @param isPaused status
     */
    public void setProfilePaused(final ChildProfile child,
                                 final boolean isPaused,
                                 final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        final Map<String, String> param = new HashMap<>();
        param.put("profileId", child.getProfileId());

        // toggleNetworkPause takes no flag. On success the local state is set to the requested
        // isPaused value and the all-paused flag is recomputed.
        child.toggleNetworkPause(new Callback() {
            @Override
            public void onSuccess() {
                child.setNetworkPaused(isPaused);
                updateAllPaused();
                notifySuccess(callback);
                if (isPaused) {
                    EventReporter.sendTracker(SdkManager.getContext(), "parental_control_pause_internet_profile",
                            "SDK", "Parental Control", "Parental control - Pause internet for a profile",
                            new String[]{"Success", null}, null, null, profileId, param);
                } else {
                    EventReporter.sendTracker(SdkManager.getContext(), "parental_control_unpause_internet_profile",
                            "SDK", "Parental Control", "Parental control - Unpause internet for a profile",
                            new String[]{"Success", null}, null, null, profileId, param);
                }
            }

            @Override
            public void onError(ShpException error) {
                handleError(error, callback);
                if (isPaused) {
                    EventReporter.sendTracker(SdkManager.getContext(), "parental_control_pause_internet_profile",
                            "SDK", "Parental Control", "Parental control - Pause internet for a profile",
                            new String[]{"Failure", null}, null, null, profileId, param);
                } else {
                    EventReporter.sendTracker(SdkManager.getContext(), "parental_control_unpause_internet_profile",
                            "SDK", "Parental Control", "Parental control - Unpause internet for a profile",
                            new String[]{"Failure", null}, null, null, profileId, param);
                }
            }
        });
    }

    public void addProfile(String name, int age, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        // Age is checked before any request: 0 or a negative value such as -3 is rejected with
        // error 10002.
        if (age <= 0) {
            reportError(callback, new ShpException(10002,
                    "Age can't be 0"));
            return;
        }
        // A new profile is built for this router but added to the list only after addMember
        // succeeds. The failure event sends null for name and age.
        final ChildProfile profile = new ChildProfile(profileId);
        profile.addMember(name, age, new Callback() {
            @Override
            public void onSuccess() {
                profiles.add(profile);
                updateAllPaused();
                notifySuccess(callback);
                Map<String, String> param = new HashMap<>();
                param.put("profileId", profile.getProfileId());
                EventReporter.sendTracker(SdkManager.getContext(), "parental_control_add_kids_profile",
                        "SDK", "Parental Control", "Parental control - Add kids profile",
                        new String[]{"Success", profile.getName(), profile.getAge() + ""}, null,
                        null, profileId, param);
            }

            @Override
            public void onError(ShpException error) {
                AppLogger.logInfo("failure ");
                handleError(error, callback);
                EventReporter.sendEvent(SdkManager.getContext(), "parental_control_add_kids_profile",
                        "SDK", "Parental Control", "Parental control - Add kids profile",
                        new String[]{"Failure", null, null}, null, null, profileId);
            }
        });
    }

    /**
     * Always assigns with status true, so the devices are enabled under the given profile.
     */
    public void assignDevices(final List<Device> devices, ChildProfile profile, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        store.assignDevices(devices, profile, true, callback);
    }

    @Override
    public void parseJson(JSONObject json) {
        // A missing meta object leaves allProfilesPaused as it was.
        JSONObject metaJs = json.optJSONObject("meta");
        if (metaJs != null) {
            allProfilesPaused = metaJs.optBoolean("is_all_profile_paused", false);
        }

        JSONArray membersJson = json.optJSONArray("members");
        // A missing members array leaves the list untouched, while an empty array clears it. For
        // members [parent, kidA, kidB] the list becomes [kidA, kidB]; null entries are skipped.
        if (membersJson != null) {
            profiles.clear();
            for (int i = 0; i < membersJson.length(); i++) {
                JSONObject child = membersJson.optJSONObject(i);
                if (child != null) {
                    ChildProfile profile = new ChildProfile(profileId);
                    profile.parseJson(child);
                    if (!profile.isParent()) {
                        profiles.add(profile);
                    }
                }
            }
        }
    }

    public void setAllProfilesPaused(final boolean paused, final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Request body is {"is_network_paused": paused}. A JSONException is only logged, and the
        // body is still sent.
        JSONObject obj = new JSONObject();

        try {
            obj.put("is_network_paused", paused);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        sendRequest(Request.Method.PUT, ServiceUrls.getPausedUrl(), obj, new Callback() {
            @Override
            public void onSuccess() {
                // Every local profile gets the new state, then updateAllPaused recomputes the
                // flag. With no profiles the flag ends up false even when paused is true.
                for (ChildProfile child : profiles) {
                    child.setNetworkPaused(paused);
                }
                updateAllPaused();
                notifySuccess(callback);
                if (paused) {
                    EventReporter.sendEvent(SdkManager.getContext(), "parental_control_pause_internet_all_profiles",
                            "SDK", "Parental Control", "Parental control - Pause internet for all profiles",
                            new String[]{"Success"}, null, null, profileId);
                } else {
                    EventReporter.sendEvent(SdkManager.getContext(), "parental_control_unpause_internet_all_profiles",
                            "SDK", "Parental Control", "Parental control - Unpause internet for all profiles",
                            new String[]{"Success"}, null, null, profileId);
                }
            }

            @Override
            public void onError(ShpException error) {
                handleError(error, callback);
                if (paused) {
                    EventReporter.sendEvent(SdkManager.getContext(), "parental_control_pause_internet_all_profiles",
                            "SDK", "Parental Control", "Parental control - Pause internet for all profiles",
                            new String[]{"Failure"}, null, null, profileId);
                } else {
                    EventReporter.sendEvent(SdkManager.getContext(), "parental_control_unpause_internet_all_profiles",
                            "SDK", "Parental Control", "Parental control - Unpause internet for all profiles",
                            new String[]{"Failure"}, null, null, profileId);
                }
            }
        });
    }

    /**
     * Returns an empty object; this manager sends only request-specific bodies.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    /**
     * Whether the device belongs to an existing profile.
     *
     * @param device A managed device.
     * @return true when device is assigned to a member.
     */
    public boolean isDeviceManaged(Device device) {
        // Without a store every device counts as unmanaged.
        return store != null ? store.isDeviceEnabled(device) : false;
    }

    /**
     * The parameter shadows the field; this looks up a child profile id, not the router's, and
     * compares exactly.
     */
    public ChildProfile findProfileById(String profileId) {
        for (ChildProfile profile : profiles) {
            if (profile.getProfileId().equals(profileId)) {
                return profile;
            }
        }
        return null;
    }


    @Override
    public String getUrl() {
        return ServiceUrls.parentalControlUrl;
    }

    public void loadProfiles(final Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        final Router router = RouterManager.getInstance().findRouter(profileId);
        if (!router.getSubscription().isParentalControl()) {
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // A fresh cache reports success at once with no request. Otherwise the response is parsed,
        // stamped with the current time and saved under "cached_profiles". The callback then goes
        // to store.refreshAssignments, so success is reported only after assignments are
        // refreshed.
        if (isCacheExpired()) {
            sendRequest(Request.Method.GET, getUrl(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        cachedResponse = response.toString();
                        parseJson(response);
                        lastRefreshTime = System.currentTimeMillis();
                        saveCache("cached_profiles");
                        store.refreshAssignments(callback);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure both the profiles cache and the device-assignment cache are
                    // loaded, so the data from the last successful load stays available before the
                    // error reaches the caller.
                    ShpException exception = (ShpException) error;
                    AppLogger.logError("failed " + error + "   " + exception);
                    loadCache("cached_profiles");
                    store.loadCache("cached_device_assignment");
                    handleError(exception, callback);
                }
            });
        } else {
            notifySuccess(callback);
        }
    }

    /**
     * Resets the refresh time and drops the singleton.
     */
    public void clearInstance() {
        // resetLastRefreshTime already drops the instance; setting it to null again under the
        // class lock that getInstance also uses keeps the two in step.
        resetLastRefreshTime();
        synchronized (ParentalControlManager.class) {
            instance = null;
        }
    }

    /**
     * True only when the list is not empty and every profile is paused. For [paused, running] the
     * result is false, and for an empty list it is also false.
     */
    public final void updateAllPaused() {
        boolean isAllPaused = !profiles.isEmpty();
        for (ChildProfile profile : profiles) {
            if (!profile.isNetworkPausedState()) {
                isAllPaused = false;
                break;
            }
        }
        allProfilesPaused = isAllPaused;
    }

    /**
     * Returns the live list, not a copy; parseJson and the success callbacks change it in place.
     */
    public List<ChildProfile> getProfiles() {
        return profiles;
    }


    public boolean getAllProfilesPaused() {
        return allProfilesPaused;
    }

}
