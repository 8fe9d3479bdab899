/*
 * Scheduled task that broadcasts a CID request on each run and reports success whatever the
 * broadcast does. Its interval is the stored delay when one is set. Otherwise it is the collection
 * frequency from the merged policy for its fixed application id, and failing that one day.
 */
package csp.enrollment2;

import android.content.Context;

import app.constants.CacheMode;
import app.logging.Logger;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import com.zenrivio.csp.service.CspCommonCIDReceiver;

public class ContextDataCollectionTask extends ScheduledTask
{
	public static final String TAG = "d";
	public Context context;

	public ContextDataCollectionTask(Context context)
	{
		this.context = context;
	}

	@Override
	public String getName()
	{
		return ContextDataCollectionTask.class.getSimpleName();
	}

	@Override
	public TaskStatus execute()
	{
		Logger.info(TAG, "Executing CspContextDataCollectionTask Task");
		// Clearing the delay to -1 makes the next getFrequency call read the frequency from
		// policy.
		this.setDelaySeconds(-1);
		sendCidBroadcast();
		return TaskStatus.TaskSucceeded;
	}

	@Override
	public long getFrequency()
	{
		long frequency = this.getDelaySeconds();
		// A non-negative delay wins, so a delay of zero is returned as zero rather than falling
		// through to the policy lookup.
		if(frequency >= 0)
		{
			Logger.info(TAG, "Returning frequency as :"+frequency);
			return frequency;
		}
		// If not present then check policy
		CspPolicyClient policyClient = new CspPolicyClient(context, true, true);
		PolicyResponse policyResponse = policyClient.getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheThenDefault);
		// Each link of the policy chain is null-checked and only a positive frequency is accepted;
		// zero or negative values fall through to the 86400-second default.
		if(policyResponse != null && policyResponse.getPolicy() != null && policyResponse.getPolicy().getSettings() != null && policyResponse.getPolicy().getSettings().getCollectionFrequency() > 0)
		{
			return policyResponse.getPolicy().getSettings().getCollectionFrequency();
		}
		
		//Return a default of 24 hours
		return 24*60*60;
	}

	@Override
	public TaskType getTaskType()
	{
		return TaskType.CONTEXT_ENROLLMENT_DATA_COLLECTION_TASK;
	}

	public final void sendCidBroadcast()
	{
		CspCommonCIDReceiver cspCommonCIDReceiver = new CspCommonCIDReceiver();
		cspCommonCIDReceiver.broadcastCidRequest(context);
	}

}
