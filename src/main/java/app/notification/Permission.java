/*
 * An item with a title part from TitledItem plus an allow or deny Access. The Access is read from
 * the JSON "allowed" flag, and toJson writes it back under the same key.
 */
package app.notification;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;

public class Permission extends TitledItem implements Cloneable {

    public Access permission;

    public Permission(JSONObject json) {
        super(json);
        // Defaults to ALLOWED's flag, true, so JSON without "allowed" yields ALLOWED; an explicit
        // false yields DENIED.
        boolean allowed = json.optBoolean("allowed", Access.isAllowedState(Permission.Access.ALLOWED));
        this.permission = allowed == Access.isAllowedState(Access.ALLOWED) ? Access.ALLOWED : Access.DENIED;
    }

    public void setAccess(Access access) {
        this.permission = access;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A JSONException here is only logged, and the superclass JSON is returned without
            // "allowed".
            json.put("allowed", this.permission.isAllowed());
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        return json;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Access getPermission() {
        return permission;
    }

    public enum Access {
        ALLOWED(true), DENIED(false);

        public boolean allowed;

        Access(boolean allowed) {
            this.allowed = allowed;
        }

        public static boolean isAllowedState(Access acc) {
            return acc.allowed;
        }

        public boolean isAllowed() {
            return this.allowed;
        }
    }
}
