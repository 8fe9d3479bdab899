/*
 * Runs after the headless step of editDevice. On success it writes the new nickname and type into
 * the device, then calls device.update with an EditDoneCallback holding the previous values. On
 * error it reports straight to the caller and leaves the device untouched.
 */
package app.notification;

import app.error.ShpException;

import java.util.HashMap;
import java.util.Map;

public class EditCallback implements RouterApiBase.Callback {
    public final RouterApiBase.Callback callback;
    public final Device.DeviceType type;
    public final String nickname;
    public final Device device;

    public EditCallback(Device device, String nickName, Device.DeviceType type, RouterApiBase.Callback callback) {
        this.device = device;
        this.nickname = nickName;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // Old values are captured before being overwritten so they can be restored if the update
        // fails.
        final String oldNickname = device.nickname;
        final Device.DeviceType oldType = device.type;
        device.nickname = this.nickname;
        device.type = this.type;
        final Map parameters = new HashMap();
        parameters.put("deviceId", device.getId());
        device.update(new EditDoneCallback(this,oldNickname,oldType,parameters));

    }

    @Override
    public void onError(ShpException e) {
        device.reportError(callback, e);
    }
}
