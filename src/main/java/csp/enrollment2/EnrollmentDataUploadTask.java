package csp.enrollment2;

import android.content.Context;

import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import app.core.AppKeyEntry;
import app.error2.ErrorInfo;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.constants.CacheMode;
import sdk.mobile.csp.client.types.TriggerFlag;

/**
 * Scheduled task that runs context enrollment with the pending trigger flag. Its next interval
 * comes from a manually set delay or from policy.
 */
public class EnrollmentDataUploadTask extends ScheduledTask {

    public static final String TAG = "k";

    public Context context;
    //frequency on which task need to repeat
    public long frequency;
    //To decide the flag
    public String flag;

    public EnrollmentDataUploadTask(Context context) {
        this.context = context;
    }

    public void setFrequency(long value) {
        this.frequency = value;
    }

    public void setFlag(String flag) {
        // Uses a class-wide lock shared by all instances, so updateAppStatus writing the flag and
        // execute reading it see a consistent value.
        synchronized (EnrollmentDataUploadTask.class) {
            this.flag = flag;
        }
    }

    @Override
    public String getName() {
        return "EnrollmentDataUploadTask";
    }

    @Override
    public TaskStatus execute() {
        Logger.info(TAG, "CspEnrollmentDataUploadTask::Execute()");
        // Reset the delay and the frequency when the task is being executed
        this.setDelaySeconds(-1L);
        this.setFrequency(-1L);
        String contextflag = getFlag();
        // With no pending flag, the run counts as a heartbeat.
        if (contextflag == null || contextflag.isEmpty())
            contextflag = TriggerFlag.HEARTBEAT.getValue();
        Logger.info(TAG, "CspEnrollmentDataUploadTask - Execute() : context flag :" + contextflag);
        ContextEnroller enroller = new ContextEnroller(context);
        try {
            enroller.enrollContext(contextflag);
            // Cleared only on success, so the same flag is sent again on the next attempt after a
            // failure.
            setFlag("");
            return TaskStatus.TaskSucceeded;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in execute() : " + e.getMessage());
            ErrorInfo errInfo = enroller.getLastError();
            setErrorInfo(errInfo);
            if (e.getMessage() != null && e.getMessage().contains("Network Error")) {
                return TaskStatus.NetworkError;
            } else
                return TaskStatus.TaskFailed;
        }
    }

    @Override
    public long getFrequency() {
        Logger.info(TAG, "CspEnrollmentDataUploadTask::GetFrequency()");
        long taskDelayInSecs = getDelaySeconds();
        // A delay was set manually
        if (taskDelayInSecs >= 0) {
            // Keeps the smaller of the previous frequency and the new delay. Example: frequency
            // 300 and delay 86400 store 300.
            if (getStoredFrequency() > 0) {
                // Take minimum delay of (the delay set by previous task execution) OR (the delay value passed now)
                setDelaySeconds((getStoredFrequency() < getDelaySeconds()) ? getStoredFrequency() : getDelaySeconds());
            }
            // Use the delay value passed now
            setFrequency(getDelaySeconds());
            Logger.info(TAG, "Returning manually set frequency as : " + getDelaySeconds());
            return getDelaySeconds();
        }
        // Get the delay from policy (contextUploadInterval) and use it.
        long defaultValue = 259200L;
        // To get the AppKey Entry Object for ServiceName
        AppKeyEntry appEntry = AppKeyEntry.getInstance(context, "YOUR_POLICY_APP_ID");
        String appid = null;
        if (appEntry != null)
            appid = appEntry.getAppId();
        // To get the policy for corresponding appid
        CspPolicyClient policyClient = newPolicyClient();
        policyClient.setParent(this);
        // To get the policy object from policyclient
        PolicyResponse policyResponse = policyClient.getMergedPolicy(appid, CacheMode.cacheThenDefault);
        if (policyResponse == null) {
            Logger.info(TAG, "Failed to get policy for appid: " + appid);
            return defaultValue;
        }
        // To get the interval in seconds
        taskDelayInSecs = policyResponse.getPolicy().getSettings().getContextUploadInterval();
        if (taskDelayInSecs <= 0) {
            Logger.info(TAG, "contextUploadInterval : " + taskDelayInSecs + ", returning default frequency : " + defaultValue);
            taskDelayInSecs = defaultValue;
        } else
            Logger.info(TAG, "returning frequency : " + taskDelayInSecs);
        return taskDelayInSecs;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.ENROLLMENT_DATA_UPLOAD_TASK;
    }

    public CspPolicyClient newPolicyClient() {
        return new CspPolicyClient(this.context, true);
    }

    public long getStoredFrequency() {
        return frequency;
    }

    public String getFlag() {
        synchronized (EnrollmentDataUploadTask.class) {
            return flag;
        }
    }
}
