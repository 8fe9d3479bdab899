/*
 * Holds one router notification, built either from the service's JSON or from an Android Parcel,
 * and writes itself back to a Parcel so it can travel in an Intent. parseJson reads the top-level
 * id, status and time, then a nested payload that supplies the router id, a numeric type code, the
 * message, optional positive and negative actions and a string params map. The two nested enums
 * turn wire values into Status and Type. The Parcel constructor and writeToParcel must keep the
 * same field order: id, message, status, type, time, positive action, negative action, params.
 */
package app.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;

public class Notification2 extends RouterApiBase implements Parcelable {
    public String notificationId;
    public long notificationTime;
    public String message;
    public Status status;
    public Type type;
    public NotificationAction positiveAction;
    public NotificationAction negativeAction;
    /**
     * Starts as an empty map so parseJson can add entries directly; the Parcel constructor
     * replaces it with the deserialized map.
     */
    public HashMap<String, String> params = new HashMap<String, String>();

    public enum Status {
        UNSEEN,
        SEEN,
        READ;

        /**
         * Matching is exact and case-sensitive, and any other text, such as "seen", falls back to
         * READ.
         */
        public static Status fromString(String strStatus) {
            Status status = READ;

            switch (strStatus) {
                case "UNSEEN":
                    status = UNSEEN;
                    break;

                case "SEEN":
                    status = SEEN;
                    break;

                case "READ":
                    status = READ;
                    break;
            }

            return status;
        }
    }

    public enum Type {
        UNKNOWN,
        NEW_DEVICE,
        IOT,
        REQUEST_ACCESS,
        ACK,
        RESET,
        SHP_TURN_ON_SUCCESS,
        SHP_TURN_OFF_SUCCESS,
        SHP_TURN_ON_ROUTER,
        SHP_TURN_OFF_ROUTER,
        SHP_TURN_ON_FAILED,
        SHP_TURN_OFF_FAILED,
        ROUTER_ERROR,
        VULNERABILITY_SCAN_COMPLETED,
        MALICIOUS_COMMUNICATION,
        START_VUL_SCAN,
        BOTNET_IP,
        BOTNET_DOMAIN,
        TRACKER_DOMAIN,
        REVOKED_TLS_CERT,
        MLS,
        ANOMALY_UNKNOWN,
        ANOMALY_FREQUENT,
        DDoS;

        /**
         * The codes are not contiguous and do not follow declaration order: 30 gives MLS while 28
         * and 29 give the two ANOMALY values. Any unlisted code, such as 3, 6 or 21, gives
         * UNKNOWN, as 0 does.
         */
        public static Type fromCode(int code) {
            Type type;

            switch (code) {
                case 0:
                    type = UNKNOWN;
                    break;

                case 1:
                    type = NEW_DEVICE;
                    break;

                case 2:
                    type = IOT;
                    break;

                case 4:
                    type = REQUEST_ACCESS;
                    break;

                case 5:
                    type = ACK;
                    break;

                case 7:
                    type = RESET;
                    break;

                case 8:
                    type = SHP_TURN_ON_SUCCESS;
                    break;

                case 9:
                    type = SHP_TURN_OFF_SUCCESS;
                    break;

                case 10:
                    type = SHP_TURN_ON_ROUTER;
                    break;

                case 11:
                    type = SHP_TURN_OFF_ROUTER;
                    break;

                case 12:
                    type = SHP_TURN_ON_FAILED;
                    break;

                case 13:
                    type = SHP_TURN_OFF_FAILED;
                    break;

                case 14:
                    type = ROUTER_ERROR;
                    break;

                case 15:
                    type = VULNERABILITY_SCAN_COMPLETED;
                    break;

                case 16:
                    type = MALICIOUS_COMMUNICATION;
                    break;

                case 17:
                    type = START_VUL_SCAN;
                    break;

                case 18:
                    type = BOTNET_IP;
                    break;

                case 19:
                    type = BOTNET_DOMAIN;
                    break;

                case 20:
                    type = TRACKER_DOMAIN;
                    break;

                case 27:
                    type = REVOKED_TLS_CERT;
                    break;

                case 28:
                    type = ANOMALY_UNKNOWN;
                    break;

                case 29:
                    type = ANOMALY_FREQUENT;
                    break;

                case 30:
                    type = MLS;
                    break;

                case 31:
                    type = DDoS;
                    break;

                default:
                    type = UNKNOWN;
                    break;
            }

            return type;
        }
    }

    // Creator
    public static final Parcelable.Creator<Notification2> CREATOR = new Parcelable.Creator<Notification2>() {
        public Notification2 createFromParcel(Parcel p) {
            return new Notification2(p);
        }

        public Notification2[] newArray(int size) {
            return new Notification2[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * mirrored in the other, or every later field is read from the wrong position.
     */
    public Notification2(Parcel parcel) {
        this.notificationId = parcel.readString();
        this.message = parcel.readString();
        // Status goes through fromString, but type uses valueOf, which throws
        // IllegalArgumentException for a name that is not a Type constant; writeToParcel writes
        // name() for both, so a round trip matches.
        this.status = Status.fromString(parcel.readString());
        this.type = Type.valueOf(parcel.readString());
        this.notificationTime = parcel.readLong();
        // Actions are read with NotificationAction's class loader so the Parcel can instantiate
        // that Parcelable class.
        this.positiveAction = parcel.readParcelable(NotificationAction.class.getClassLoader());
        this.negativeAction = parcel.readParcelable(NotificationAction.class.getClassLoader());
        // The map comes back as the HashMap written by writeSerializable, and is cast without
        // checking the types of its entries.
        this.params = (HashMap<String, String>) parcel.readSerializable();
    }

    /**
     * Parsing happens during construction, so the object is already populated when the constructor
     * returns; it is only partly populated if a required key is missing.
     */
    public Notification2(JSONObject jsNfObj) {
        super();
        parseJson(jsNfObj);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Parses a single notification received from the service.
     *
     * @param jsNfObj represents json object of the notification
     */
    @Override
    public void parseJson(JSONObject jsNfObj) {
        try {
            // The id, status and time use getters that throw JSONException when the key is absent;
            // the catch below then logs the exception, and every later field, including type and
            // params, keeps its default.
            notificationId = jsNfObj.getString("notification_id");
            status = Status.fromString(jsNfObj.getString("status"));
            notificationTime = jsNfObj.getLong("notification_time");
            // A missing payload is replaced by an empty object so the opt lookups below still run
            // and yield defaults: an empty router id, type code 0 (UNKNOWN), a null message and no
            // actions or params.
            JSONObject payload = jsNfObj.optJSONObject("payload");
            if (null == payload) {
                payload = new JSONObject();
            }

            // Fetch router id
            profileId = payload.optString("router_id");

            // Fetch Notification Type
            type = Type.fromCode(payload.optInt("type"));

            // Fetch message content
            JSONObject data = payload.optJSONObject("data");
            // The message is set only when a data object is present; otherwise it stays null, and
            // postNotificationIfNew in the manager then drops the notification.
            if (null != data) {
                setMessage(data.optString("message"));
            }

            // Parse Actions
            JSONObject actions = payload.optJSONObject("actions");
            if (null != actions) {
                // Fetch Positive action
                JSONObject positiveActionNode = actions
                        .optJSONObject("positive");
                if (null != positiveActionNode) {
                    // Each action is created with the router id and notification id parsed above,
                    // so those assignments must come first.
                    positiveAction = new NotificationAction(getProfileId(), notificationId);
                    positiveAction.parseJson(positiveActionNode);
                }

                // Fetch Negative Action
                JSONObject negativeActionNode = actions
                        .optJSONObject("negative");
                if (null != negativeActionNode) {
                    negativeAction = new NotificationAction(getProfileId(), notificationId);
                    negativeAction.parseJson(negativeActionNode);
                }
            }

            // Parse Params
            JSONObject jsnParams = payload.optJSONObject("params");
            if (null != jsnParams) {
                Iterator<String> iter = jsnParams.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // optString stores every value as a string, so a numeric param 5 becomes "5".
                    // Keys are merged into the existing map, so calling parseJson again on the
                    // same object keeps the earlier keys.
                    params.put(key, jsnParams.optString(key));
                }
            }
        } catch (JSONException je) {
            AppLogger.logException(je);
        }
    }

    @Override
    public String getUrl() {
        return null;
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public NotificationAction getNegativeAction() {
        return negativeAction;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public NotificationAction getPositiveAction() {
        return positiveAction;
    }

    public String getProfileId() {
        return profileId;
    }

    public Status getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String getProfileKey() {
        // Authorises with the active router's access token, not with the token of the router named
        // by profileId.
        return RouterManager.getInstance().getActiveRouter().accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(notificationId);
        parcel.writeString(message);
        // Names are written instead of ordinals, so the read side depends on the enum constant
        // names staying stable.
        parcel.writeString(status.name());
        parcel.writeString(type.name());
        parcel.writeLong(notificationTime);
        // Either action may be null; writeParcelable records a null marker, and readParcelable
        // turns that marker back into null.
        parcel.writeParcelable(positiveAction, 0);
        parcel.writeParcelable(negativeAction, 0);
        parcel.writeSerializable(params);
    }
}
