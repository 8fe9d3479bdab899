/*
 * Scheduled task that refreshes the stored policy of every app id listed by PolicyStore. execute
 * requests each id from its own CspPolicyClient in cacheThenServer mode, only logs the outcome and
 * always reports success. getFrequency reads the refresh interval from a merged policy and falls
 * back to 1800.
 */
package app.policy;

import android.content.Context;

import app.constants.CacheMode;
import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;

import java.util.ArrayList;

public class PolicyRefreshTask extends ScheduledTask {

  public static final String LOG_TAG = "f";

  public Context context;

  public PolicyRefreshTask(Context context) {
    this.context = context;
  }

  @Override
  public String getName() {
    return PolicyRefreshTask.class.getSimpleName();
  }

  // app policy refresh implementation
  @Override
  public TaskStatus execute() {
    Logger.info(LOG_TAG, "Executing policy refresh task");

    TaskStatus status = TaskStatus.TaskSucceeded;
    
    setDelaySeconds(-1L);

    CspPolicyClient client = new CspPolicyClient(context, true, false);
    client.setParent(this);
    ArrayList<String> appIds = new PolicyStore(context).getAppIds();
    if (appIds == null || appIds.size() == 0) {
      Logger.info(LOG_TAG, "No apps found in stored policy table");
    } else {
      for (String appId : appIds) {
        CspPolicyClient pclient = new CspPolicyClient(context, true, false);
        Logger.info(LOG_TAG, "refresh policy for " + appId);

        PolicyResponse response = pclient.getPolicy(appId, CacheMode.cacheThenServer);
        if (response != null && response.getJson() != null)
          Logger.info(LOG_TAG, "Successfully refreshed policy from backend for appid:" + appId);
        else
          Logger.info(LOG_TAG, "failed to get policy for appid" + appId);
      }
    }

    return status;
  }

  @Override
  public long getFrequency() {
    Logger.info(LOG_TAG, "CspPolicyRefreshTask::GetFrequency()");

    // 30 * 60 is 1800. It is used when no policy comes back or its refresh frequency is zero or
    // negative; a configured 3600 is returned as is.
    long frequency = 30 * 60;
    CspPolicyClient client = new CspPolicyClient(context, true);
    PolicyResponse policyResponse = client
        .getMergedPolicy("REPLACE_WITH_POLICY_APP_ID",
                CacheMode.cacheThenDefault);
    Policy policy = policyResponse != null ? policyResponse.getPolicy() : null;
    if (policy != null)
      frequency = policy.getSettings().getPolicyRefreshFrequency() > 0 ? policy.getSettings().getPolicyRefreshFrequency() : 30 * 60;

    return frequency;
  }

  /**
   * Enum for identifying a Task
   */
  @Override
  public TaskType getTaskType() {
    return TaskType.POLICY_REFERSH_TASK;
  }


}
