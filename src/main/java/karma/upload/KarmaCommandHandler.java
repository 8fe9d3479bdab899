/*
 * Builds one log event from the command fields fixed at construction and hands it to the running
 * event queue. runCommand reads those fields once and checks them before building anything. It
 * returns false without building a payload when the command or app id is empty or the pipeline has
 * not started.
 */
package karma.upload;

import android.content.Context;

import app.core.SdkManager;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.event.model.EventQueue;
import app.logging.Logger;
import app.telemetry.payload.EventPayload;

/**
 * Runs a pushed "CSP-KARMA" command, a request for the device's upload log. The stored upload
 * sessions (AnalyticsUploadStatus) go back as a "log" event of the command's app, whose log
 * reference id is the command's unique id, through the event pipeline that uploads every other
 * event.
 */
public class KarmaCommandHandler {
    public static final String TAG = "KarmaCommandHandler";

    public Context context;
    public String command;
    public String commandUniqueId;
    public String appId;
    public boolean isEnterprise;

    public KarmaCommandHandler(Context context, String command, String commandUniqueId, String appId, boolean isEnterprise) {
        this.context = context;
        this.command = command;
        this.commandUniqueId = commandUniqueId;
        this.appId = appId;
        this.isEnterprise = isEnterprise;
    }

    /**
     * @return true when the log event was accepted for upload; false for an empty command or app
     * id, or when the event pipeline is not running or refuses the event
     */
    public boolean runCommand() {
        // Only the command and the app id are checked; commandUniqueId goes into the payload
        // unchecked.
        if (!DataUtils.isNotEmpty(command) || !DataUtils.isNotEmpty(appId)) {
            Logger.error(TAG, "Karma command or application id empty");
            return false;
        }

        // A null queue means the background pipeline is not up, so the command is dropped rather
        // than held for later.
        EventQueue queue = SdkManager.getBackgroundService();
        if (queue == null) {
            Logger.error(TAG, "Event pipeline not started, karma command not run: " + commandUniqueId);
            return false;
        }

        EventPayload payload = new EventPayload();
        payload.setAppId(appId);
        payload.setEventType("log");
        payload.setTimestamp(DeviceUtils2.getTimestamp());
        payload.setCspEventTime(DeviceUtils2.getLocalTimestamp());
        payload.setComponent("karma");
        // The command's unique id becomes the log reference id, which ties the uploaded log to the
        // command that asked for it.
        payload.setLogReferenceId(commandUniqueId);
        payload.setMessage(command);
        // Everything else rides in one string, for example "enterprise=true upload_status="
        // followed by the string form of the saved sessions; a fresh AnalyticsUploadStatus is
        // built on each call.
        payload.setAdditionalInfo("enterprise=" + isEnterprise + " upload_status="
                + new AnalyticsUploadStatus(context).getSavedSessions());

        // The result is only whether the queue accepted the event, not whether it was uploaded.
        return queue.accepts(payload.buildEvent());
    }
}
