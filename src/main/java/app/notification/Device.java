/*
 * Models one network device under a router profile and the remote operations on it. parseJson
 * fills the public fields from a server JSON object; a missing key keeps the field's current
 * value, and some fields are read only when the router's subscription enables the matching
 * feature. Each mutating operation first checks the connection through the base class, then calls
 * a helper object or sendRequest. Local state changes only in the success callback, after which
 * the caller is notified and a telemetry event is sent. editDevice chains setHeadlessRemote with
 * EditCallback and EditDoneCallback, which apply the new nickname and type before the update and
 * restore the old ones if it fails.
 */
package app.notification;

import com.android.volley.Request;
import android.text.TextUtils;

import app.core2.SdkManager;
import app.analytics.NetworkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends RouterApiBase {

    /**
     * parseJson maps a "status" of 0 to OFFLINE and any other number to ONLINE.
     */
    public enum Connectivity {
        OFFLINE,
        ONLINE
    }

    public enum Exclusion {
        NOT_EXCLUDED,
        SYSTEM_EXCLUDED,
        USER_EXCLUDED
    }

    /**
     * Each value is the integer code carried in the "has_av" field; parseJson turns codes -1 to 4
     * back into constants with an explicit switch.
     */
    public enum AvStatus {
        AV_UNKNOWN(-1),
        AV_NOT_INSTALLED(0),
        AV_MF_INSALLED(1),
        AV_NON_MF_INSALLED(2),
        AV_INSTALL_PENDING(3),
        AV_NOT_REQUIRED(4);

        public int value;

        AvStatus(int code) {
            this.value = code;
        }

        /**
         * parseJson passes the current code as the default, so a missing "has_av" maps back to the
         * same status.
         */
        public static int getValue(AvStatus avStatus) {
            return avStatus.value;
        }
    }

    /**
     * Each label is the server's "device_type" text; toJson sends it and parseJson reads it back
     * through fromLabel.
     */
    public enum DeviceType {
        ALARM_SYSTEM("alarm"),
        AUDIO_BRIDGE("audio bridge"),
        AV_RECEIVER("av receiver"),
        BABY_MONITOR("baby monitor"),
        BASEPORT("baseport"),
        CAMERA("camera"),
        CONSOLE("console"),
        DESKTOP("desktop"),
        DEVELOPMENT_BOARD("development board"),
        DOORBELL("doorbell"),
        DRONE("drone"),
        DVR("dvr"),
        E_READER("e-reader"),
        GENERIC("generic"),
        HOME_ENERGY_SYSTEM("home energy"),
        HOME_THEATER("home theater"),
        IOT("iot"),
        KITCHEN_APPLIANCE("kitchen appliance"),
        LAPTOP("laptop"),
        LOCK("lock"),
        MEDIA_PLAYER("media player"),
        MEDICAL_DEVICE("medical device"),
        MOBILE("mobile"),
        MULTI_MEDIA("multi-media"),
        NETWORK_ADAPTER("network adapter"),
        NETWORK_MONITOR("network monitor"),
        PHABLET("phablet"),
        PRINTER("printer"),
        ROBOT("robot"),
        ROUTER("router"),
        SECURITY_CONTROLLER("security controller"),
        SENSORS("sensors"),
        SET_TOP_BOX("set top box"),
        SMARTPHONE("smartphone"),
        SMART_BULB("smart-bulb"),
        SMART_HOME_DEVICE("smart home device"),
        SMART_HUB("smart hub"),
        SMART_PLUG("smart plug"),
        SMART_SCALE("smart scale"),
        SPEAKER("speaker"),
        SPRINKLER_SYSTEM("sprinkler"),
        STORAGE("storage"),
        STREAMING_DEVICE("streaming"),
        SWITCH("switch"),
        TABLET("tablet"),
        THERMOSTAT("thermostat"),
        TOYS("toys"),
        TV("tv"),
        TV_TUNER("tv tuner"),
        VOICE_ASSISTANT("voice assistant"),
        VOIP_SYSTEM("voip"),
        WEARABLE("wearable"),
        WIFI_EXTENDER("wifi extender")
        ;
        public String label;

        DeviceType(String label) {
            this.label = label;
        }

       public static String getLabel(DeviceType deviceType) {
            return deviceType.label;
        }

        /**
         * Scans every constant comparing labels case-insensitively; an unmatched or null label
         * gives GENERIC, e.g. "Smart Plug" yields SMART_PLUG and "fridge" yields GENERIC. It is an
         * instance method, so parseJson calls it on the current type.
         */
        public DeviceType fromLabel(String label) {
            for (DeviceType e : values()) {
                if (e.label.equalsIgnoreCase(label)) {
                    return e;
                }
            }
            return DeviceType.GENERIC;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Server id of the device; equals and hashCode use only this, and parseJson stops early while
     * it is empty.
     */
    public String id = null;
    public Connectivity connectivity = Connectivity.OFFLINE;
    public AvStatus avStatus = AvStatus.AV_UNKNOWN;
    public String ipAddress = null;
    public String hostName = null;
    public DeviceType type = DeviceType.GENERIC;
    /**
     * Read from "is_blocked" only when the subscription has device blocking on; otherwise it keeps
     * its value.
     */
    public int blocked = 0;
    public String osVersion = null;
    public String nickname = null;
    public String displayName = null;
    public String manufacturer = null;
    public long lastSeen = 0;
    public String eulaAccepted = null;
    public String typeName = null;
    /**
     * Subscription of the router for profileId, fetched again on every parseJson.
     */
    public Subscription features;
    /**
     * Null until loadPolicies runs; while null, editPolicies reports error 10009 and getPolicies
     * returns an empty list.
     */
    public WebFilterPolicy policies;
    public String model = null;
    /**
     * 1 or 0 as read from "is_headless"; setHeadlessRemote compares against it to skip a request
     * when nothing changes.
     */
    public int headless;
    /**
     * Raw server string; isUpnpUploaded treats only "1" as true.
     */
    public String upnpUploaded = null;
    public String osName = null;
    public String deviceName = null;
    public String deviceCategory = null;
    /**
     * Schedule rules for this device, created in the constructor so the web-time methods can use
     * it right away.
     */
    public ScheduleList webTimes;
    public boolean vulnerable;
    public Exclusion exclusion = Exclusion.NOT_EXCLUDED;
    public boolean homeAway;

    public boolean isUpnpUploaded() {
        return "1".equals(upnpUploaded);
    }

    public boolean isVulnerable() {
        return vulnerable;
    }

    /**
     * The uid becomes profileId, which parseJson uses to find the router and the telemetry events
     * carry; id stays null until parseJson sets it.
     */
    public Device(String uid) {
        this.profileId = uid;
        this.webTimes = new ScheduleList(uid);
    }

    /**
     * Posts name, OS and category to the mobile endpoint for this id with no callback, so the
     * caller never learns the result; a JSONException is only logged and the request is still
     * sent.
     */
    public void sendDeviceInfo() {

        JSONObject body = new JSONObject();
        try {
            body.put("device_name", deviceName);
            body.put("os", osName);
            body.put("device_type", deviceCategory);
            body.put("source", "mobile");
        } catch (JSONException ex) {
            AppLogger.logDebug(ex.getMessage());
        }

        sendRequest(Request.Method.POST,
                ServiceUrls.mobileUrl + "/" + this.id, body, null);
    }

    /**
     * Joins the names of loaded policy categories whose status matches, each followed by "|", e.g.
     * "Games|News|"; gives an empty string before loadPolicies because getPolicies then returns an
     * empty list.
     */
    public final String joinNamesByStatus(WebCategory.AccessStatus status){
        StringBuilder names= new StringBuilder();
        for(WebCategory wc : (List<WebCategory>) getPolicies()){
            if(wc.getStatus()==status)
                names.append(wc.getName()+"|");
        }
        return names.toString();
    }

    public void setBlocked(int status) {
        blocked = status;
    }

    /**
     * Start must be strictly before end; e.g. start 900 with end 900 is rejected with error 40031
     * before any network call.
     */
    public void addWebTime(final int start, final int end, final ArrayList<AccessSchedule.Weekday> days, Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        if (start >= end) {
            reportError(callback,
                    new ShpException(40031, "INVALID_TIME"));

            return;
        }
        // Shared by both telemetry events below so each carries the device id.
        final Map parameters = new HashMap();
        parameters.put("deviceId", id);
        String daysLog="";
        // Builds a day log such as "MONDAY|FRIDAY|" from each day's string form, used only in
        // telemetry.
        Iterator it = days.iterator();
        while (it.hasNext()){
            daysLog += it.next() +"|";
        }
        final String finalDays = daysLog;
        final AccessSchedule schedule = new AccessSchedule(start, end, days, profileId);
        schedule.createForDevice(id, new Callback() {
            @Override
            public void onSuccess() {
                // The rule joins the local list only after the server confirms, so the list
                // mirrors what was saved.
                webTimes.addRule(schedule);
                notifySuccess(callback);
                EventReporter.sendTracker(SdkManager.getContext(), "device_add_web_time", "SDK", "Devices", "Device - Add web time",
                        new String[]{"success", String.valueOf(start),String.valueOf(end),finalDays,type.getLabel()},
                        null, null, profileId,parameters );

            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
                EventReporter.sendTracker(SdkManager.getContext(), "device_add_web_time", "SDK", "Devices", "Device - Add web time",
                        new String[]{"failure",String.valueOf(start),String.valueOf(end),finalDays,type.getLabel()},
                        null, null, profileId,parameters );

            }
        });
    }

    /**
     * A fresh WebFilterPolicy replaces the old one before fetching, so earlier categories are
     * dropped even if the fetch fails.
     */
    public void loadPolicies(final ListCallback callback) {
        if (!checkConnection(callback)) {
            return;
        }

        this.policies = new WebFilterPolicy(profileId);
        policies.fetchCategories(id, new ListCallback() {
            @Override
            public void onSuccess() {
                notifySuccess(callback);
            }

            @Override
            public void onCategoriesLoaded(List<WebCategory> schedules) {
                // Hands the loaded list to the caller, then signals success; a null callback skips
                // both.
                if (callback != null) {
                    callback.onCategoriesLoaded(schedules);
                    notifySuccess(callback);
                }
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
            }
        });
    }

    /**
     * The schedule must already be in the local list by equals, else error 10002; the delete is
     * then sent for the first rule whose id matches case-insensitively.
     */
    public void removeWebTime(final AccessSchedule schedule, Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        if (!webTimes.getRules().contains(schedule)) {
            reportError(callback,
                    new ShpException(10002, "INVALID_PARAM"));
            return;
        }
        final Map parameters = new HashMap();
        parameters.put("deviceId", this.getId());
        String daysLog="";
        Iterator it = schedule.getDays().iterator();
        while (it.hasNext()){
            daysLog += (AccessSchedule.Weekday)it.next() +"|";
        }
        final String daysLogy = daysLog;
        for (final AccessSchedule rule : webTimes.getRules()) {
            if (schedule.getId().equalsIgnoreCase(rule.getId())) {
                rule.deleteForDevice(schedule.getId(), id, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Local removal waits for the server to confirm the delete.
                        webTimes.getRules().remove(rule);
                        notifySuccess(callback);
                        EventReporter.sendTracker(SdkManager.getContext(), "device_remove_web_time", "SDK", "Devices", "Device - Remove web time",
                                new String[]{"success", String.valueOf(schedule.getStartTime()),String.valueOf(schedule.getEndTime()),daysLogy,type.getLabel()},
                                null, null, profileId,parameters );

                    }

                    @Override
                    public void onError(ShpException e) {
                        reportError(callback, e);
                        EventReporter.sendTracker(SdkManager.getContext(), "device_remove_web_time", "SDK", "Devices", "Device - Remove web time",
                                new String[]{"failure", String.valueOf(schedule.getStartTime()),String.valueOf(schedule.getEndTime()),daysLogy,type.getLabel()},
                                null, null, profileId,parameters );

                    }
                });
                // Stops after the first matching rule so only one delete request is sent.
                break;
            }
        }
    }

    public void setAvStatus(AvStatus av_Status) {
        this.avStatus = av_Status;
    }

    public void setExclusion(Exclusion exclusionType) {
        this.exclusion = exclusionType;
    }

    /**
     * The value must parse as an int, or NumberFormatException is thrown before any request. If it
     * equals the current headless value, success is reported at once with no request.
     */
    public final void setHeadlessRemote(String value, Callback callback) {
        final int newHeadless = Integer.parseInt(value);
        if (this.headless == newHeadless) {
            notifySuccess(callback);
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("is_headless", value);
            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }

            sendRequest(Request.Method.PUT, ServiceUrls.headlessUrl(this.id), body, new Callback() {
                @Override
                public void onSuccess() {
                    headless = newHeadless;
                    // A headless device gets AV_NOT_REQUIRED; switching back to 0 resets the
                    // status to AV_UNKNOWN until the next parse fills it.
                    avStatus = (headless == 1) ?
                            AvStatus.AV_NOT_REQUIRED : AvStatus.AV_UNKNOWN;
                    notifySuccess(callback);
                }

                @Override
                public void onError(ShpException e) {
                    reportError(callback, e);
                }
            });
        }
    }

    /**
     * Camera-like types are sent as headless "1", others as "0"; e.g. CAMERA gives "1" and LAPTOP
     * gives "0". The nickname and type are applied only after that step succeeds.
     */
    public void editDevice(final String nickName, final DeviceType type, Callback callback) {
        String value = (isCameraLike(type)) ? "1" : "0";
        setHeadlessRemote(value, new EditCallback(this, nickName, type, callback));
    }

    /**
     * Null arguments leave their fields unchanged; the request goes out only when at least one
     * argument is non-empty, so ("", null, null) sets deviceName to "" but sends nothing.
     */
    public void updateDeviceInfo(String deviceName, String deviceCategory, String osName ){
        if (deviceName != null) {
            this.deviceName = deviceName;
        }
        if (osName != null) {
            this.osName = osName;
        }
        if (deviceCategory != null) {
            this.deviceCategory = deviceCategory;
        }
        if (!TextUtils.isEmpty(deviceName) || !TextUtils.isEmpty(deviceCategory)
                || !TextUtils.isEmpty(osName)) sendDeviceInfo();
    }

    /**
     * Needs loadPolicies to have run first.
     */
    public void editPolicies(List<WebCategory> categories, Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        if (this.policies == null) {
            reportError(callback,
                    new ShpException(10009));
            return;
        }
        final Map parameters = new HashMap();
        parameters.put("deviceId", id);
        this.policies.saveCategories(id, categories, new Callback() {
            @Override
            public void onSuccess() {
                notifySuccess(callback);
                // The allowed and denied names are read after the save, from whatever categories
                // policies then holds.
                EventReporter.sendTracker(SdkManager.getContext(), "device_edit_device_policies", "SDK", "Devices", "Device - Edit Default Device Policies",
                        new String[]{"success", joinNamesByStatus(WebCategory.AccessStatus.ALLOWED), joinNamesByStatus(WebCategory.AccessStatus.DENIED),type.getLabel()},
                        null, null,
                        profileId,parameters);
            }

            @Override
            public void onError(ShpException e) {
                reportError(callback, e);
                EventReporter.sendTracker(SdkManager.getContext(), "device_edit_device_policies", "SDK", "Devices", "Device - Edit Default Device Policies",
                        new String[]{"failure", joinNamesByStatus(WebCategory.AccessStatus.ALLOWED), joinNamesByStatus(WebCategory.AccessStatus.DENIED),type.getLabel()},
                        null, null,
                        profileId, parameters);
            }
        });
    }

    @Override
    public void parseJson(JSONObject json) {
        // Falls back to the current id when the key is absent.
        id = json.optString("id", id);

        // if id is empty, skip this device
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // A router must exist for profileId. Its feature flags decide which fields below are read;
        // before its subscription has loaded, none is on.
        features = RouterManager.getInstance().findRouter(profileId).getSubscription();
        // An empty Subscription stands in when the router has none yet, so every feature check
        // below returns normally.
        if (features == null) features = new Subscription(profileId);
        // The default is the current ordinal, OFFLINE 0 or ONLINE 1, so a missing key keeps the
        // current state.
        int conn = json.optInt("status", connectivity.ordinal());
        connectivity = (conn == 0) ? Connectivity.OFFLINE : Connectivity.ONLINE;

        model = json.optString("device_model", model);
        ipAddress = json.optString("ip_address", ipAddress);
        hostName = json.optString("host_name", hostName);
        if (features.isDeviceBlock()) {
            blocked = json.optInt("is_blocked", blocked);
        }
        osVersion = json.optString("os", osVersion);
        manufacturer = json.optString("manufacturer", manufacturer);

        nickname = json.optString("device_nickname", nickname);
        // An unknown label resolves to GENERIC while the raw text is kept in typeName; e.g.
        // "fridge" gives type GENERIC and typeName "fridge".
        String typeName = json.optString("device_type", DeviceType.getLabel(type));
        type = type.fromLabel(typeName);
        this.typeName = json.optString("device_type", this.typeName);

        if (features.isAvFingerprinting()) {
            int av = json.optInt("has_av", AvStatus.getValue(avStatus));
            switch (av) {
                case -1: // Unknown
                    avStatus = AvStatus.AV_UNKNOWN;
                    break;
                case 0: // No av installed
                    avStatus = AvStatus.AV_NOT_INSTALLED;
                    break;
                case 1: // MF av
                    avStatus = AvStatus.AV_MF_INSALLED;
                    break;
                case 2: // Non-MF av
                    avStatus = AvStatus.AV_NON_MF_INSALLED;
                    break;
                case 3: // Install pending
                    avStatus = AvStatus.AV_INSTALL_PENDING;
                    break;
                case 4: // AV not required
                    avStatus = AvStatus.AV_NOT_REQUIRED;
                    break;
                default: // other values keep the current status
                    break;
            }
        }

        headless = json.optInt("is_headless", headless);
        eulaAccepted = json.optString("eula_accepted", eulaAccepted);
        upnpUploaded = json.optString("upnp_uploaded", upnpUploaded);
        displayName = json.optString("display_name", displayName);
        lastSeen = json.optLong("last_seen", lastSeen);


        if(features.isVulScan()) vulnerable = json.optBoolean("is_vulnerable", vulnerable);
        if(features.isHomeAway()) homeAway = json.optBoolean("is_home_away", homeAway);
        if(features.isDeviceExclusion()) {
            // Unlike the fields above, a missing key defaults to 0 and so resets to NOT_EXCLUDED;
            // 1 gives SYSTEM_EXCLUDED and any other value, e.g. 2 or -1, gives USER_EXCLUDED.
            int excl = json.optInt("excl_status", 0);
            exclusion = excl == 0 ? Exclusion.NOT_EXCLUDED : (excl == 1 ? Exclusion.SYSTEM_EXCLUDED :  Exclusion.USER_EXCLUDED);
        }
    }

    public void setHomeAway(boolean homeAway) {
        this.homeAway = homeAway;
    }

    /**
     * Decides the headless value editDevice sends; the default branch makes any constant not
     * listed return false.
     */
    public final boolean isCameraLike(DeviceType type) {
        switch (type) {
            case AUDIO_BRIDGE:
            case AV_RECEIVER:
            case BABY_MONITOR:
            case BASEPORT:
            case CAMERA:
            case DEVELOPMENT_BOARD:
            case DOORBELL:
            case DRONE:
            case DVR:
            case HOME_THEATER:
            case IOT:
            case KITCHEN_APPLIANCE:
            case LOCK:
            case MEDIA_PLAYER:
            case ROBOT:
            case PRINTER:
            case SMART_PLUG:
            case SMART_BULB:
            case SMART_SCALE:
            case SMART_HUB:
            case SENSORS:
            case SMART_HOME_DEVICE:
            case SPEAKER:
            case STORAGE:
            case ALARM_SYSTEM:
            case CONSOLE:
            case SET_TOP_BOX:
            case THERMOSTAT:
            case VOIP_SYSTEM:
            case VOICE_ASSISTANT:
            case TV_TUNER:
            case SECURITY_CONTROLLER:
            case MEDICAL_DEVICE:
            case HOME_ENERGY_SYSTEM:
            case TOYS:
            case STREAMING_DEVICE:
            case MULTI_MEDIA:
            case SPRINKLER_SYSTEM:
            case WEARABLE:
            case E_READER:
            case WIFI_EXTENDER:
            case SWITCH:
            case ROUTER:
                return true;
            case SMARTPHONE:
            case LAPTOP:
            case DESKTOP:
            case TABLET:
            case PHABLET:
            case MOBILE:
            case TV:
            case GENERIC:
            case NETWORK_ADAPTER:
            case NETWORK_MONITOR:
            default:
                return false;

        }
    }

    @Override
    public JSONObject toJson() {
        // Carries the editable fields, nickname and type label, plus the fixed source "mobile"; a
        // JSONException is only logged and the partial body returned.
        JSONObject body = new JSONObject();
        try {
            body.put("device_type", DeviceType.getLabel(type));
            body.put("device_nickname", nickname);
            body.put("source", "mobile");
        } catch (JSONException ex) {
            AppLogger.logDebug(ex.getMessage());
        }
        return body;
    }

    public void setVulnerable(boolean isVulnerabe) {
        this.vulnerable = isVulnerabe;
    }

    /**
     * Uploads the given text as "device.xml" to the upnp endpoint for this id, using the profile
     * key.
     */
    public void saveToFile(String response) {
        String camUrl = ServiceUrls.upnpUrl + this.getId();
        NetworkManager.uploadFile(camUrl, this.getProfileKey(), "device.xml", response);
    }

    @Override
    public String getUrl() {
        return ServiceUrls.eventsEndpoint(id);
    }

    /**
     * Equality depends only on id, so two objects parsed from the same device record are equal,
     * matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Device)) {
            return false;
        }

        Device dev = (Device) obj;
        return id.equals(dev.id);
    }

    public void refreshWebTimes(Callback callback) {
        if (!checkConnection(callback)) {
            return;
        }
        // Results go straight to the caller's callback through the schedule list.
        this.webTimes.fetchRules(id, callback);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public AvStatus getAvStatus() {
        return avStatus;
    }

    public List getPolicies() {
        // Returns a new empty list when policies is null, so callers can iterate without a null
        // check.
        return policies == null ? new ArrayList() : policies.getCategories();
    }

    public String getNickname() {
        return nickname;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Exclusion getExclusion() {
        return exclusion;
    }

    public String getHostName() {
        return hostName;
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getBlocked() {
        return blocked;
    }

    public int getHeadlessValue() {
        return headless;
    }

    @Override
    public String toString() {
        StringBuilder ans = new StringBuilder();
        ans.append("Status: ").append(connectivity);
        ans.append(" IP: ").append(ipAddress);
        ans.append(" id: ").append(id);
        ans.append(" host_name: ").append(hostName);
        ans.append(" device_type: ").append(type);
        ans.append(" id: ").append(id);
        ans.append(" isBlocked: ").append(blocked);
        ans.append(" os: ").append(osVersion);
        ans.append(" device_nickname: ").append(displayName);
        ans.append(" manufacturer: ").append(manufacturer);
        return ans.toString();
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public List<AccessSchedule> getWebTimeList() {
        return webTimes.getRules();
    }

    public boolean isHomeAway() {
        return homeAway;
    }

}
