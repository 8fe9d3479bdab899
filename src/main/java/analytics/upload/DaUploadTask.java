package analytics.upload;

import android.content.Context;
import app.core.SdkManager;
import app.data.DeviceUtils2;
import app.enroll.basic.BasicEnrollment;
import app.error2.ErrorInfo;
import app.event.model.EventQueue;
import app.event.model.QueuedEvent;
import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import sdk.common.errors.ErrorType;

/**
 * DA Upload Task. Uploads the pending events of an event type of an app from
 * the DA store to the DA server
 */
public class DaUploadTask extends ScheduledTask {
    /** TAG */
    public static final String TAG = "a";
    /** QueuedEvent object */
    public QueuedEvent request;

    public Context context;

    public DaUploadTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    public String getName() {
        return "DAUploadTask";
    }

    /**
     * This method runs the task to send events having same appversion/evttype
     * to server
     */

    @Override
    public TaskStatus execute() {
        Logger.debug(TAG, "Executing DAUploadTask");
        // Starts as failed. Only an accepted upload turns it into success, and only a NETWORK
        // error from the store turns it into NetworkError. A missing store or a missing request
        // stays failed.
        TaskStatus status = TaskStatus.TaskFailed;

        // reset the manually set delay so that it is calculated again
        setDelaySeconds(-1L);

        EventQueue events = getEventStore();

        // request is picked by getFrequency, so execute relies on that having run first. It is
        // null when nothing was pending.
        if (events != null && request != null) {
            Logger.debug(TAG, String.format("Uploading events for event type %s of app %s", request.getEventName(),
                    request.getCategory()));

            if (events.accepts(request)) {
                status = TaskStatus.TaskSucceeded;
            } else {
                ErrorInfo info = events.getConfig();
                setErrorInfo(info);

                // A null or non-network error info leaves the status as TaskFailed.
                if (info != null && info.getErrorType() == ErrorType.NETWORK) {
                    status = TaskStatus.NetworkError;
                }
            }
        }

        return status;
    }

    /**
     * This method returns the time remaining before the ttl of the pending
     * request expires
     * 
     * @return ttl remaining
     */
    @Override
    public long getFrequency() {
        Logger.debug(TAG, "CspDAUploadTask::GetFrequency()");
        // if delay millis is set manually. return that, otherwise,
        // calculate delaymillis
        long delaySeconds = getDelaySeconds();

        // A non-negative manual delay wins. execute resets it to -1 so the next call recalculates
        // it.
        if (delaySeconds >= 0) {

            Logger.debug(TAG, "Returning manually set frequency as : " + delaySeconds);

            return delaySeconds;
        }

        BasicEnrollment deviceIdFetcher = createDeviceIdFetcher();
        String clientId = deviceIdFetcher.getClientId();
        if (clientId == null || clientId.isEmpty()) {
            Logger.error(TAG, "Device id could not be fetched .so report event task cannot run now");
            // Returns before request is cleared, so a request picked earlier stays in place.
            return -1L;
        }

        // Cleared before the lookup so execute sees null when the store is missing or nothing is
        // pending.
        request = null;

        // get the analytics event store
        EventQueue events = getEventStore();

        if (events != null) {
            request = events.getPending();

            if (request == null) {
                return -1L;
            }

            long now = DeviceUtils2.getCurrentTimeSeconds();

            // calculate time remaining before ttl expiry
            long elapsed = now - request.getTimestamp();

            // if expired, run now
            if (elapsed >= request.getTtl()) {
                // An expired ttl returns 0 so the upload runs at once.
                return 0;
            }

            // time elapsed since the last execution
            long lastElapsedTime = now - getLastExecutionTime();

            // Remaining ttl plus time since the last run, e.g. ttl 300, elapsed 120 and last run
            // 50s ago give (300-120)+50 = 230.
            long nextExecutionTime = (request.getTtl() - elapsed) + lastElapsedTime;

            Logger.debug(TAG,
                    String.format("appid:%s eventtype:%s actual elapsed:%s", request.getEventName(),
                            request.getCategory(), String.valueOf(elapsed)));

            return nextExecutionTime;
        }

        // invalid model
        Logger.error(TAG, "analytics model is not valid");
        return -1L;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.DA_UPLOAD_TASK;
    }

    public BasicEnrollment createDeviceIdFetcher() {
        return new BasicEnrollment(context, "YOUR_DA_APP_ID", true);
    }

    public EventQueue getEventStore() {
        return SdkManager.getBackgroundService();
    }
}
