/*
 * A scheduled job that attempts device enrollment and decides when it should run again. execute
 * records its run time and clears any manual delay, then maps the enrollment manager's client id
 * or last error to a task status. getFrequency uses the manual delay if set. Otherwise it asks the
 * merged policy for an interval when the device has an empty client id or is offline. Failing
 * that, it uses the seconds left until the token's ttl, with a short back-off once that ttl has
 * passed.
 */
package csp.enrollment;

import android.content.Context;

import sdk.common.errors.ErrorType;
import app.error2.ErrorInfo;
import app.data.DeviceUtils2;
import app.enroll.basic.BasicEnrollment;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import app.constants.CacheMode;
import app.logging.Logger;

public class EnrollmentTask extends ScheduledTask
{
    
    public Context context;
    public long lastRunTime = 0;
    public static final String TAG = "h";

	public EnrollmentTask(Context context)
	{
		this.context = context;
	}

	@Override
    public String getName() {
        return "McEnrollmentTask";
    }

	@Override
	public TaskType getTaskType() {
		return TaskType.ENROLLMENT_TASK;
	}

	@Override
	public TaskStatus execute()
	{
		Logger.debug(TAG, "CspEnrollmentTask::Execute()");
        // The run time in seconds drives the 5-minute retry check in getFrequency.
        lastRunTime = DeviceUtils2.getCurrentTimeSeconds();
        // -1 clears any manual delay, so the next getFrequency computes the interval again.
        setDelaySeconds(-1);
		// The task registers itself as parent of the manager before asking for the client id.
		BasicEnrollment em = createEnrollmentManager();
		em.setParent(this);
		String deviceId =em.getClientId();
		// Any non-empty client id counts as success; the last response is only checked when there
		// is none.
		if(deviceId!=null && !deviceId.isEmpty()){
			return TaskStatus.TaskSucceeded;
		}
		// With no id and no recorded error, the run still counts as success.
		ErrorInfo errorInfo= em.getLastResponse();
		if(errorInfo!=null){
			setErrorInfo(errorInfo);
			if(errorInfo.getErrorType()== ErrorType.NETWORK)
				return TaskStatus.NetworkError;
			return TaskStatus.TaskFailed;
		}
        return TaskStatus.TaskSucceeded;
	}

	@Override
	public long getFrequency()
	{
        Logger.debug(TAG, "CspEnrollmentTask::GetFrequency()");
        int freq = 10800; 
        long timeout = -1;

        long delaySeconds = getDelaySeconds();
        // A value of 0 or more was set by setDelaySeconds elsewhere and overrides every rule
        // below; execute resets it to -1.
        if(delaySeconds >=0){
            Logger.debug(TAG, "Returning manually set frequency as : " + delaySeconds);
            return delaySeconds;
        }
		EnrollmentInfo info = createEnrollmentManager().getEnrollment();

		// A null enrollment falls through and returns the initial timeout of -1.
		if (info != null)
		{
			// The policy path is taken only for a non-null client id that is either empty or
			// paired with an "offline" status, compared case-insensitively.
			if (info.getToken().getClientId() != null &&
                    (info.getToken().getClientId().isEmpty() ||
                    (info.getEnrollStatus()!=null && info.getEnrollStatus().equalsIgnoreCase(EnrollmentState.OFFLINE.getValue())))) {

				CspPolicyClient loader =  createConfigLoader();
				loader.setParent(this);
				// cacheThenDefault is passed to the policy client, which decides how a cached
				// policy and its default are used.
				PolicyResponse psResp = loader.getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheThenDefault);

				if (psResp != null && psResp.getPolicy() != null) {
					freq = psResp.getPolicy().getSettings().getFrequency();
                    // A non-positive policy frequency falls back to 3 * 60 * 60 = 10800 seconds,
                    // the same three hours freq starts with.
                    if(freq <= 0){
                        freq = 3 * 60 * 60;
                    }

					return freq;
				}
			}

            // Reached when the policy path is not taken, or when its response or policy is null.
            long expiryTime = info.getToken().getTtl();
			// Example: ttl 1000, now 400 gives 600. Expired: now 5000 with lastRunTime 4900 gives
			// 100, which is at most 300, so 3600. lastRunTime stays 0 until execute runs, which
			// makes the gap large and the result 0.
			timeout = expiryTime - DeviceUtils2.getCurrentTimeSeconds();
            if(timeout < 0){
                // check when the last enrollment was attempted
                long lastEnroll = DeviceUtils2.getCurrentTimeSeconds() - lastRunTime;
                if(lastEnroll <= 5 * 60){
                    // last excution was less than 5 mins, return 1 hour from now
                    timeout = 3600;
                    Logger.debug(TAG, String.format("last executation time was less than 1 minute(%d seconds), will return %d seconds",
                            lastEnroll, timeout));
                }else {
                    timeout = 0;
                }
            }
		}
		return timeout;
	}

	public BasicEnrollment createEnrollmentManager()
	{
		return new BasicEnrollment(context);
	}
	public CspPolicyClient createConfigLoader()
	{
		return new CspPolicyClient(context, true);
	}
}
