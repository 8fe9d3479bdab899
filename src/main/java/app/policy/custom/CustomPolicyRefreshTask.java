/*
 * Scheduled task that refreshes every stored custom policy. execute lists the app and category
 * pairs from CustomPolicyStore and calls getPolicy for each one. getFrequency reads the refresh
 * interval from the merged policy settings and falls back to one hour.
 */
package app.policy.custom;

import app.policy.CspPolicyClient;
import app.policy.Policy;
import app.policy.PolicyResponse;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;

import app.constants.CacheMode;
import app.exceptions.EnrollmentException;

import app.logging.Logger;

import android.content.Context;

import androidx.core.util.Pair;

import java.util.ArrayList;

public class CustomPolicyRefreshTask extends ScheduledTask {

    public static final String LOG_TAG = "d";

    public Context context = null;

    public CustomPolicyRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "CustomPolicyRefreshTask";
    }

    @Override
    public TaskStatus execute() {

        Logger.info(LOG_TAG, "Executing custom policy refresh task");
        // Resetting the delay before executing the task
        this.setDelaySeconds(-1);

        // Never changed below, so the task reports success even when some or all refreshes fail;
        // each failure is only logged.
        TaskStatus taskStatus = TaskStatus.TaskSucceeded;

        // notifyOnChange is true, so each new download raises an event. allowStale is false, so a
        // failed refresh of a stale entry throws and is logged rather than being returned.
        CustomPolicyFetcher policyfetcher = new CustomPolicyFetcher(this.context, true, false);
        policyfetcher.setParent(this);

        CustomPolicyStore customPolicyStore = new CustomPolicyStore(this.context);
        ArrayList<Pair<String,String>> appCategories = customPolicyStore.getAppCategories();
        if (appCategories != null && appCategories.size() != 0) {

            for (Pair<String,String> map : appCategories)
            {
                Logger.info(LOG_TAG,"refresh custom policy for " + map.first);
                app.policy.custom.PolicyResponse customPolicy = null;
                try
                {
                    // getPolicy contacts the servers only for missing or stale entries; a fresh
                    // entry comes straight from the cache.
                    customPolicy = policyfetcher.getPolicy(map.first,map.second);
                    Logger.info(LOG_TAG, "Successfully refreshed policy from backend for appid:" + map.first);
                }
                catch (EnrollmentException enrolEx)
                {
                    Logger.error(LOG_TAG, "Exception in execute" + enrolEx.getMessage());
                }

                if (customPolicy == null) {
                    Logger.info(LOG_TAG,"failed to get policy for appid" + map.first);
                }
            }
        } else {
            Logger.info(LOG_TAG,"No apps found in stored custom policy table");
        }
        
        return taskStatus;
    }

    @Override
    public long getFrequency() {

        Logger.info(LOG_TAG,"CspCustomPolicyRefreshTask::GetFrequency()");

        CspPolicyClient client = new CspPolicyClient(this.context, true);

        Policy policy = null;
        PolicyResponse policyResponse = client.getMergedPolicy(CustomPolicyFetcher.SPPOLICY_CUSTOM, CacheMode.cacheThenDefault);

        if (policyResponse != null) {
            policy = policyResponse.getPolicy();
        }

        // The interval is in seconds, and 1 * 60 * 60 gives 3600. A configured interval of zero or
        // less keeps this default.
        int frequency = 1 * 60 * 60; // One hour frequency
        if (policy != null && policy.getSettings().getCustomPolicyRefreshInterval() > 0) {
            frequency = policy.getSettings().getCustomPolicyRefreshInterval();
        }

        Logger.debug(LOG_TAG, "Custom policy refresh task frequency :" + frequency);
        return frequency;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CUSTOM_POLICY_REFERSH_TASK;
    }
}
