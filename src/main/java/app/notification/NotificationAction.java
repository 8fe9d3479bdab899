/*
 * Holds one action from a notification, parsed from JSON into either a request to send (url,
 * method, body) or an action URI string. execute picks the path: with a request it resolves the
 * URL, keeps the body and dispatches by method to the base class's create, update or delete, or
 * opens a link; without one it calls handleAction. handleAction waits on runWhenReady, which
 * reloads the router's device list and parental-control profiles, then filters them by the action
 * URI's query parameters. Outcomes go to an ActionListener and are reported as
 * "notification_action_taken" events, and instances can be written to and read from a Parcel.
 */
package app.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification action bound to one router through profileId, which runWhenReady and both filter
 * methods use to look up the router.
 */
public class NotificationAction extends RouterApiBase implements Parcelable {

    public String actionId;
    public String title;
    /**
     * Null when the parsed JSON has no "req" object; execute then takes the action-URI path
     * instead of sending a request.
     */
    public ActionRequest request;
    public String action;
    /**
     * Set by execute from request.url just before dispatch and returned by getUrl, so it stays
     * null until execute runs with a request.
     */
    public String resolvedUrl;
    /**
     * Copied from request.body in execute and returned by toJson; null before that or when the
     * request had no body.
     */
    public JSONObject body;

    @Deprecated
    public NotificationAction() {
        // Takes the profile of whichever router RouterManager reports as current at construction
        // time.
        super();
        profileId = RouterManager.getInstance().currentRouter.profileId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; actionId, resolvedUrl and body
     * are not parcelled and stay null.
     */
    public NotificationAction(Parcel in) {
        profileId = in.readString();
        title = in.readString();
        action = in.readString();
        request = (ActionRequest) in.readParcelable(ActionRequest.class.getClassLoader());
    }

    public NotificationAction(String profileId, String actionId)
    {
        super();
        this.profileId = profileId;
        this.actionId = actionId;
    }

    public NotificationAction(String profileId)
    {
        super();
        this.profileId = profileId;
    }

    public static String getActionId(NotificationAction notification) {
        return notification.actionId;
    }

    /**
     * Thin static wrappers over the instance filters, used by handleAction's callback.
     */
    public static ArrayList<String> getDeviceList(NotificationAction notification, Uri actionUri) {
        return notification.getFilteredDeviceList(actionUri);
    }

    public static String getAction(NotificationAction notification) {
        return notification.action;
    }

    public static ArrayList<String> getProfileList(NotificationAction notification, Uri actionUri) {
        return notification.getFilteredProfileList(actionUri);
    }

    @Override
    public void parseJson(JSONObject json) {
        title = json.optString("title");
        action = json.optString("action", null);

        JSONObject reqJson = json.optJSONObject("req");
        if (reqJson != null) {
            request = new ActionRequest();
            request.url = reqJson.optString("url");
            request.method = reqJson.optString("method");
            request.body = reqJson.optJSONObject("body");
            // A request body may arrive under "body" or, failing that, "data"; if both are absent
            // the body stays null.
            if (request.body == null) {
                request.body = reqJson.optJSONObject("data");
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return body;
    }

    @Override
    public String getUrl() {
        return resolvedUrl;
    }

    /**
     * Entry point for the notification's action; every branch reports to the listener if one is
     * given, and the event is sent regardless.
     */
    public void execute(ActionListener listener) {
        // Without an initialized SDK nothing is sent or loaded; the listener gets error 10001.
        if (!SdkManager.isInitialized()) {
            if (listener != null)
                listener.onError(new ShpException(10001));
            return;
        }

        if (request == null) {
            // The event is sent before handleAction starts loading, so it is logged even if the
            // action later fails.
            EventReporter.sendEvent(SdkManager.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, actionId, null, null, null, null}, null, null, null);
            handleAction(listener);
        } else {
            // resolvedUrl and body must be set before create, update or delete run, since getUrl
            // and toJson return them.
            resolvedUrl = ServiceUrls.resolveUrl(request.url);
            body = request.body;

            // Shared by every method branch; success always reports false with NONE types and no
            // list, because a sent request produces no filtered result.
            Callback requestCallback = new Callback() {
                @Override
                public void onSuccess() {
                    if (listener != null) {
                        listener.onResult(false, ActionType.NONE, ActionContext.NONE, null);
                    }

                    // The event is skipped when actionId is null, as happens for an instance read
                    // back from a Parcel.
                    if (getActionId(NotificationAction.this) != null) {
                        EventReporter.sendEvent(SdkManager.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, getActionId(NotificationAction.this), null, null, null, null}, null, null, null);
                    }
                }

                @Override
                public void onError(ShpException ex) {
                    if (listener != null) {
                        listener.onError(ex);
                    }
                    if (getActionId(NotificationAction.this) != null) {
                        // The error message goes in the last slot of the event's value array,
                        // where the success event leaves null.
                        EventReporter.sendEvent(SdkManager.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, getActionId(NotificationAction.this), null, null, null, ex.errorMessage}, null, null, null);
                    }
                }
            };

            // Matching is case-sensitive, so "post", "GET" or an empty method all fall to the
            // default branch.
            switch (request.method) {
                case "POST":
                    create(requestCallback);
                    break;
                case "PUT":
                    update(requestCallback);
                    break;
                case "DELETE":
                    delete(requestCallback);
                    break;
                default:
                    // For an action containing "://html", the request URL is opened in any app
                    // that can view it. FLAG_ACTIVITY_NEW_TASK is needed when the SDK context is
                    // not an Activity.
                    if (action != null && action.contains("://html")) {
                        Uri actionUri = Uri.parse(request.url);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, actionUri);
                        if (viewIntent.resolveActivity(SdkManager.getContext().getPackageManager()) != null) {
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            SdkManager.getContext().startActivity(viewIntent);
                        }
                    }

                    // Success is reported whether or not a viewer was found or the link branch ran
                    // at all.
                    notifySuccess(requestCallback);
                    break;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read by the Parcel constructor; both must change
        // together.
        dest.writeString(profileId);
        dest.writeString(title);
        dest.writeString(action);
        // A null request is written as a null marker and read back as null by readParcelable.
        dest.writeParcelable(request, 0);
    }

    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };

    public static class ActionRequest implements Parcelable {
        public String url;
        public String method;
        public JSONObject body;

        public ActionRequest() {
        }

        /**
         * The body travels as its JSON text; unparsable text is logged and leaves body null rather
         * than failing the read.
         */
        public ActionRequest(Parcel in) {
            url = in.readString();
            method = in.readString();
            String bodyJson = in.readString();
            try {
                if (bodyJson != null)
                    body = new JSONObject(bodyJson);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(method);
            // A null body is written as a null string, which the constructor reads back and skips.
            dest.writeString(body == null ? null : body.toString());
        }

        public static final Parcelable.Creator<ActionRequest> CREATOR = new Creator<ActionRequest>() {
            @Override
            public ActionRequest createFromParcel(Parcel in) {
                return new ActionRequest(in);
            }

            @Override
            public ActionRequest[] newArray(int size) {
                return new ActionRequest[size];
            }
        };
    }

    public enum ActionType {
        DEVICE_STORE,
        PARENTAL_CONTROL,
        SECURITY_TIPS,
        PERMISSION,
        MLS,
        NONE;

        /**
         * Maps the action URI host, for example "devices" to DEVICE_STORE. A null host makes the
         * string switch throw NullPointerException, which handleAction's catch turns into error
         * 10008.
         */
        public static ActionType fromValue(String actionId) {
            switch (actionId) {
                case "device":
                case "devices":
                    return DEVICE_STORE;
                case "profiles":
                    return PARENTAL_CONTROL;
                case "cards":
                    return SECURITY_TIPS;
                case "bg":
                    return PERMISSION;
                case "mls":
                    return MLS;
                default:
                    return NONE;
            }
        }
    }

    public enum ActionContext {
        TIME_CONTROL,
        ASSIGNMENT,
        EDIT,
        NONE;

        public static ActionContext fromValue(String actionContext) {
            // A null value, meaning no "context" query parameter, maps to NONE before the switch,
            // which would otherwise throw.
            if (actionContext == null)
                return NONE;

            switch (actionContext) {
                case "time_control":
                    return TIME_CONTROL;
                case "assignment":
                    return ASSIGNMENT;
                case "edit":
                    return EDIT;
                default:
                    return NONE;
            }
        }
    }

    public interface ActionListener {
        /**
         * success is false for unrecognised action types; filteredResult is null for MLS and for
         * results of sent requests.
         */
        void onResult(boolean success, ActionType actionType, ActionContext actionContext, ArrayList<String> filteredResult);

        void onError(ShpException ex);
    }


    /**
     * Returns at once when there is no listener, so nothing is reloaded and no event is sent on
     * that path.
     */
    public final void handleAction(ActionListener listener) {
        if (listener == null)
            return;

        runWhenReady(new Callback() {
            @Override
            public void onSuccess() {
                try {
                    Uri actionUri = Uri.parse(getAction(NotificationAction.this));
                    NotificationAction.ActionType uriActionType = NotificationAction.ActionType.fromValue(actionUri.getHost());
                    ArrayList<String> filteredResult = new ArrayList<String>();
                    NotificationAction.ActionContext uriActionContext = NotificationAction.ActionContext.fromValue(actionUri.getQueryParameter("context"));

                    switch (uriActionType) {
                        case PARENTAL_CONTROL:
                            filteredResult = getProfileList(NotificationAction.this, actionUri);
                            listener.onResult(true, uriActionType, uriActionContext, filteredResult);
                            break;

                        case DEVICE_STORE:
                            filteredResult = getDeviceList(NotificationAction.this, actionUri);
                            listener.onResult(true, uriActionType, uriActionContext, filteredResult);
                            break;

                        case MLS:
                            listener.onResult(true, ActionType.MLS, ActionContext.NONE, null);
                            break;

                        // Unrecognised hosts, including SECURITY_TIPS and PERMISSION, report false
                        // with an empty list.
                        default:
                            listener.onResult(false, ActionType.NONE, ActionContext.NONE, filteredResult);
                            break;
                    }

                    // Sent after every listener result, including the unrecognised-host case, with
                    // "No Error" in the message slot.
                    EventReporter.sendEvent(SdkManager.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, getActionId(NotificationAction.this), null, null, null, "No Error"}, null, null, null);
                } catch (Exception e) {
                    AppLogger.logException(e);
                    listener.onError(new ShpException(10008));
                }

            }

            @Override
            public void onError(ShpException ex) {
                // The listener always gets the generic 10008, while the event keeps the original
                // error's message.
                listener.onError(new ShpException(10008));
                EventReporter.sendEvent(SdkManager.getContext(), "notification_action_taken", "SDK", "Notification", "Action Taken On Notification", new String[]{null, getActionId(NotificationAction.this), null, null, null, ex.errorMessage}, null, null, null);
            }
        });
    }

    /**
     * Starts both loads and calls the callback once the expected number have succeeded. A counter
     * shared by the two load callbacks counts completions, and errorOccurred limits error reports
     * to one.
     */
    public final void runWhenReady(Callback callback) {
        AtomicInteger countDownLatch = new AtomicInteger();
        final boolean[] errorOccurred = {false};

        Router router = RouterManager.getInstance().findRouter(profileId);
        // The router must exist and carry the same id as profileId; otherwise the callback gets
        // 10008 and neither load starts.
        if (router == null || !router.getRouterId().equals(profileId)) {
            callback.onError(new ShpException(10008));
            return;
        }

        int numRequests;


        // Both loads always start, but only the profile load's success counts toward the target
        // when the subscription includes parental control. Without it the target is 1, so the
        // first success fires and the second brings the count to 2, which fires nothing.
        if (router.getSubscription().isParentalControl()) {
            numRequests = 2;
        } else numRequests = 1;


        // Resets clear cached data so the filters that follow read freshly loaded devices and
        // profiles.
        RouterManager.getInstance().findRouter(profileId).getDeviceList().reset();

        RouterManager.getInstance().findRouter(profileId).getDeviceList().refreshDevices(
                new Callback() {
                    @Override
                    public void onSuccess() {
                        countDownLatch.getAndIncrement();
                        // With a target of 2, device success brings the count to 1 and profile
                        // success to 2, which triggers notifySuccess.
                        if (countDownLatch.get() == numRequests) {
                            notifySuccess(callback);
                        }
                    }

                    @Override
                    public void onError(ShpException ex) {
                        // Only the first failure is reported; a second failing load is ignored.
                        if (!errorOccurred[0]) {
                            errorOccurred[0] = true;
                            reportError(callback, ex);
                        }
                    }
                });

        RouterManager.getInstance().findRouter(profileId).getParentalControl().reset();

        RouterManager.getInstance().findRouter(profileId).getParentalControl().loadProfiles(
                new Callback() {
                    @Override
                    public void onSuccess() {
                        countDownLatch.getAndIncrement();
                        if (countDownLatch.get() == numRequests) {
                            notifySuccess(callback);
                        }
                    }

                    @Override
                    public void onError(ShpException ex) {
                        if (!errorOccurred[0]) {
                            errorOccurred[0] = true;
                            reportError(callback, ex);
                        }
                    }
                });
    }

    /**
     * Filters the router's child profiles by the query parameters id (comma-separated), devices
     * and picture. picture is never compared; its presence only stops the return-everything
     * shortcut.
     */
    public final ArrayList<String> getFilteredProfileList(Uri actionUri) {
        ArrayList<String> filterProfileList = new ArrayList<String>();

        AppLogger.logError("getFilteredProfileList: " + actionUri);

        // A null URI yields an empty list before the profile data is read.
        if (actionUri == null)
            return filterProfileList;

        String[] profileIds = null;
        Integer devices = null;

        String idParam = actionUri.getQueryParameter("id");
        String pictureParam = actionUri.getQueryParameter("picture");
        String devicesParam = actionUri.getQueryParameter("devices");

        if (idParam != null) {
            profileIds = idParam.split(",");
        }

        // An absent or non-numeric devices value leaves devices null, so no device-count filter
        // applies.
        try {
            devices = Integer.valueOf(devicesParam);
        } catch (Exception ex) {
        }

        ParentalControlManager parentalControl = RouterManager.getInstance().findRouter(profileId).getParentalControl();

        ArrayList<String> profiles = new ArrayList<String>();

        List<ChildProfile> profileList = parentalControl.getProfiles();
        // No loaded profiles yields an empty list, and the id fallback below is not reached.
        if (profileList == null)
            return profiles;

        // With none of the three parameters present, every profile id is returned unfiltered.
        if (idParam == null && pictureParam == null && devicesParam == null) {
            for (ChildProfile profile : profileList) {
                profiles.add(profile.getProfileId());
            }
            return profiles;
        }

        for (ChildProfile profile : profileList) {
            if (profileIds != null) {
                boolean match = false;
                for (String profileId : profileIds) {
                    if (profileId.equals(profile.getProfileId())) {
                        match = true;
                        break;
                    }
                }

                if (!match)
                    continue;
            }
            List<Device> devicesList = parentalControl.getProfileDevices(profile);

            if (devices != null) {
                // devices=0 keeps profiles with no devices; any other number keeps profiles with
                // at least one. For example, devices=3 still keeps a profile that has one device.
                boolean numberOfDevicesAssigned = (devicesList.size() == 0) ? true : false;

                if (numberOfDevicesAssigned != (devices == 0))
                    continue;
            }

            profiles.add(profile.getProfileId());
        }

        // When the filters match nothing but ids were given, the first requested id is returned
        // anyway. For example, id=p7,p9 with no match gives ["p7"].
        if (profiles.size() == 0 && profileIds != null && profileIds.length > 0) {
            profiles.add(profileIds[0]);
        }

        return profiles;
    }

    /**
     * Filters the router's devices by id, av_status (both comma-separated), pc_status, seen_before
     * and nickname; all present filters must pass for a device to be kept.
     */
    public final ArrayList<String> getFilteredDeviceList(Uri actionUri) {
        AppLogger.logError("getFilteredDeviceList: " + actionUri);

        ArrayList<String> deviceIds = new ArrayList<String>();
        if (actionUri == null)
            return deviceIds;

        String[] idList = null;
        String[] avStatus = null;
        Integer pcStatus = null;
        Long seenBefore = null;
        Integer hasAssignedName = null;

        String idParam = actionUri.getQueryParameter("id");
        String avStatusParam = actionUri.getQueryParameter("av_status");
        String pcStatusParam = actionUri.getQueryParameter("pc_status");
        String seenBeforeParam = actionUri.getQueryParameter("seen_before");
        String assignedNameParam = actionUri.getQueryParameter("nickname");

        if (idParam != null) {
            idList = idParam.split(",");
        }
        if (avStatusParam != null) {
            avStatus = avStatusParam.split(",");
        }

        // Each numeric parameter that is absent or unparsable stays null and its filter is
        // skipped.
        try {
            pcStatus = Integer.valueOf(pcStatusParam);
        } catch (Exception ex) {
        }

        try {
            seenBefore = Long.parseLong(seenBeforeParam);
        } catch (Exception ex) {
        }

        try {
            hasAssignedName = Integer.valueOf(assignedNameParam);
        } catch (Exception ex) {
        }

        List<Device> devices = RouterManager.getInstance().findRouter(profileId).getDeviceList().getDevices();
        if (devices == null)
            return deviceIds;

        // With none of the five parameters present, every device id is returned unfiltered.
        if (idParam == null && avStatusParam == null && pcStatusParam == null && seenBeforeParam == null && assignedNameParam == null) {
            for (Device device : devices) {
                deviceIds.add(device.getId());
            }
            return deviceIds;
        }

        ParentalControlManager parentalControl = RouterManager.getInstance().findRouter(profileId).getParentalControl();

        for (Device device : devices) {
            if (idList != null) {
                boolean match = false;
                for (String id : idList) {
                    if (id.equals(device.getId())) {
                        match = true;
                        break;
                    }
                }

                if (!match)
                    continue;
            }

            if (avStatus != null) {
                boolean match = false;
                for (String avStatusValue : avStatus) {
                    // Statuses are compared as text, so av_status=1,2 keeps devices whose
                    // getAvStatus prints as "1" or "2".
                    if (avStatusValue.equals(String.valueOf(device.getAvStatus()))) {
                        match = true;
                        break;
                    }
                }

                if (!match)
                    continue;
            }

            if (pcStatus != null) {
                // pc_status=0 keeps devices with no assigned profile; any other number keeps
                // devices that have one.
                boolean assigned = (parentalControl.findProfileForDevice(device) == null) ? false : true;
                if (assigned != (pcStatus != 0))
                    continue;
            }

            if (seenBefore != null) {
                // Keeps only devices last seen at or before the given value; equal values pass.
                if (device.getLastSeen() > seenBefore)
                    continue;
            }

            if (hasAssignedName != null) {
                // nickname=0 keeps devices without a nickname and nickname=1 keeps those with one;
                // any other number filters nothing.
                if ((hasAssignedName == 0 && !TextUtils.isEmpty(device.getNickname()))
                        || (hasAssignedName == 1 && TextUtils.isEmpty(device.getNickname())))
                    continue;
            }

            deviceIds.add(device.getId());
        }

        // When filters match nothing but ids were given, the first requested id is returned even
        // if no device has it, mirroring the profile filter.
        if (deviceIds.size() == 0 && idList != null && idList.length > 0) {
            deviceIds.add(idList[0]);
        }

        return deviceIds;
    }

    public String getTitle() {
        return title;
    }

}
