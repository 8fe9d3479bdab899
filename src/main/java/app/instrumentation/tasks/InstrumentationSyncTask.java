/*
 * Scheduled task that triggers the shared event pipeline and reports its own run interval. execute
 * clears any one-off delay, then calls isReady on the pipeline from SdkManager.getEventSink when
 * one exists, and returns success in either case. getFrequency returns a pending non-negative
 * delay when one is set. Otherwise it returns the policy's sync frequency, falling back to 1800.
 */
package app.instrumentation.tasks;

import app.constants.CacheMode;

import android.content.Context;

import app.core.SdkManager;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import telemetry.aggregation.EventPipeline;

import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;

public class InstrumentationSyncTask extends ScheduledTask {
    /**
     * TAG variable
     */
    public static final String TAG = "a";
    public Context context;

    public InstrumentationSyncTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    public String getName() {
        return "InstrumentationDataSyncTask";
    }

    @Override
    public TaskStatus execute() {
        Logger.info(TAG, "Executing CspAPIInstruDataSyncTask Task");

        // Resetting to -1 makes the next getFrequency call read the interval from policy instead
        // of a one-off delay.
        setDelaySeconds(-1);

        // A null pipeline is skipped, and the task still reports success.
        EventPipeline syncController = getSyncController();
		if (syncController != null) {
			syncController.isReady();
		}

        return TaskStatus.TaskSucceeded;
    }

    @Override
    public long getFrequency() {
        long delaySeconds = this.getDelaySeconds();

        // A non-negative delay set through setDelaySeconds takes precedence over policy, and 0 is
        // returned as is.
        if(delaySeconds >= 0) {
            Logger.info(TAG, "Returning frequency as :"+delaySeconds);
            return delaySeconds;
        } else {
            // The lookup uses a fixed policy id in cache-then-default mode. A missing policy or
            // settings object, or a frequency of 0 or less, falls back to 1800; for example, a
            // sync frequency of -5 gives 1800.
            PolicyResponse policy = createConfig()
                    .getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheThenDefault);
            return ((policy!=null && policy.getPolicy()!=null &&
                    policy.getPolicy().getSettings()!=null && policy.getPolicy().getSettings().getSyncFrequency()>0) ?
                    policy.getPolicy().getSettings().getSyncFrequency() : 1800);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.INSTRUMENTATION_SYNC_TASK;

    }

    /**
     * A new policy client is built on each getFrequency call that reaches the policy branch.
     */
    public CspPolicyClient createConfig(){
        return new CspPolicyClient(context, false, true);
    }
    public EventPipeline getSyncController(){
        return SdkManager.getEventSink();
    }
}
