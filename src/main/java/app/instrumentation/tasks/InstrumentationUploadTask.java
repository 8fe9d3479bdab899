/*
 * Scheduled task that triggers the shared event pipeline's upload cycle and reports its own run
 * interval. execute clears any one-off delay, then calls isPaused on the pipeline from
 * SdkManager.getEventSink when one exists, and returns success in either case. getFrequency
 * returns a pending non-negative delay when one is set. Otherwise it returns the policy's upload
 * frequency, falling back to ClientConstants.DEFAULT_DATA_UPLOAD_FREQUENCY.
 */
package app.instrumentation.tasks;

import config.ClientConstants;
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

public class InstrumentationUploadTask extends ScheduledTask {

	/**
	 * TAG variable
	 */
	public static final String TAG = "b";
	public Context context;

	public InstrumentationUploadTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	public String getName() {
		return "InstrumentationDataUploadTask";
	}

	@Override
	public TaskStatus execute() {
		Logger.info(TAG, "Executing CMcInstrumentationDataUploadTask Task");
		setDelaySeconds(-1); // Disable any scheduled values as we are done with this task

		// Start CSP-API Instrumentation Data Upload Cycle.
        EventPipeline syncController = getSyncController();
		if (syncController != null) {
			syncController.isPaused();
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
			// The lookup uses the same policy id and cache mode as the sync task, but reads the
			// upload frequency; a value of 0 or less, or a missing policy or settings object,
			// gives the default constant.
			PolicyResponse policy = createConfig()
					.getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheThenDefault);
			return ((policy!=null && policy.getPolicy()!=null &&
					policy.getPolicy().getSettings()!=null && policy.getPolicy().getSettings().getUploadFrequency()>0) ?
					policy.getPolicy().getSettings().getUploadFrequency() : ClientConstants.DEFAULT_DATA_UPLOAD_FREQUENCY);
		}

	}

	@Override
	public TaskType getTaskType() {
		return TaskType.INSTRUMENTATION_TASK;
	}

	public CspPolicyClient createConfig(){
		// Built fresh on each policy lookup, with flag arguments that differ from the sync task's
		// client.
		return new CspPolicyClient(context, true, true);
	}

	public EventPipeline getSyncController(){
		return SdkManager.getEventSink();
	}
}
