/*
 * Finishes the edit begun by EditCallback. On success it copies the new nickname into displayName,
 * signals the caller and logs an edit event. On failure it logs the same event, restores the old
 * nickname and type, then reports the error to the caller.
 */
package app.notification;

import java.util.Map;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.EventReporter;

public class EditDoneCallback implements RouterApiBase.Callback {
    public final EditCallback outerInstance;
    /**
     * These hold the values from before the edit, not the new ones.
     */
    public final String nickname;
    public final Device.DeviceType type;
    public final Map params;
    public EditDoneCallback(EditCallback outerInstance, String oldNickname, Device.DeviceType oldType, Map parameters) {
        this.outerInstance = outerInstance;
        this.nickname = oldNickname;
        this.type = oldType;
        this.params=parameters;
    }

    @Override
    public void onSuccess() {

        outerInstance.device.displayName = outerInstance.nickname;
        outerInstance.device.notifySuccess(outerInstance.callback);
        // Event fields are new nickname, new type label, old nickname and old type label.
        EventReporter.sendTracker(SdkManager.getContext(), "device_edit", "SDK", "Devices", "Device - Edit",
                new String[]{outerInstance.device.nickname,outerInstance.device.type.getLabel(),nickname,type.getLabel()}, null, null,
                outerInstance.device.profileId,params);
    }

    @Override
    public void onError(ShpException e) {
        // Logged before the rollback, so the event shows the attempted values next to the old
        // ones.
        EventReporter.sendTracker(SdkManager.getContext(), "device_edit", "SDK", "Devices", "Device - Edit",
                new String[]{outerInstance.device.nickname,outerInstance.device.type.getLabel(),nickname,type.getLabel()}, null, null,
                outerInstance.device.profileId,params);
        outerInstance.device.nickname = nickname;
        outerInstance.device.type = type;
        outerInstance.device.reportError(outerInstance.callback, e);
    }
}
