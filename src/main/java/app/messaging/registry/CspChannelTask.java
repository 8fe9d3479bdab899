/*
 * Runs one background pass that fetches channel tokens for the first registered app id and stores
 * them. `execute` reads that app's channel names from `RegistrationStore`, asks
 * `AckSender.fetchTokens` for a token table and passes it to `ChannelInfoUpdater`. The outcome
 * also sets the static `retryFrequency`. `getFrequency` returns that value unless
 * `setDelaySeconds` has set a non-negative manual delay. Because `execute` clears the delay at its
 * start, the next interval is normally taken from `retryFrequency`.
 */
package app.messaging.registry;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.constants.CacheMode;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import app.logging.Logger;

/**
 * Task for executing background polling to the server to fetch the channel Encryption keys.
 */
public class CspChannelTask extends ScheduledTask {
  static private final String TAG = CspChannelTask.class.getSimpleName();

  public Context context;
  /**
   * Static, so every instance shares it. It starts at -1 and is reset to -1 after a successful
   * update. After a failed update it becomes the server frequency in seconds.
   */
  public static long retryFrequency = -1;

  public CspChannelTask(Context context) {
    super();
    this.context = context;
  }
  
  /**
   * Gets the task frequency from the policy server, falling back to 15 minutes if the
   * server gives no valid value.
   */
  public long getServerFrequency(Context context) {
    // Default is 900 seconds. It is kept when the response or its policy is null, or when the
    // server's `taskFrequency` is zero or negative.
    long returnValue = TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES);
    CspPolicyClient commandPolicy = new CspPolicyClient(context, true);
    PolicyResponse commandPolicyResponse = commandPolicy.getMergedPolicy(
        "00000000-0000-0000-0000-000000000000", CacheMode.cacheServerThenDefault);
    if (commandPolicyResponse != null && commandPolicyResponse.getPolicy() != null){
      long taskFrequency = commandPolicyResponse.getPolicy().getSettings().getTaskFrequency();
      // Use server setting if valid, or use default
      if (taskFrequency > 0){
        returnValue = taskFrequency;
      }
    }
    return returnValue;
  }

  public void setRetryFrequency(long retryFrequency) {
    this.retryFrequency = retryFrequency;
  }

  @Override
  public String getName() {
    return "ChannelTask";
  }

  /**
   * Gets the channel keys periodically from csp server.
   */
  @Override
  public TaskStatus execute() {
    Logger.logDebug(TAG, "CspChannelTask::Execute()");
    // Clears any manually set delay, so that getFrequency falls back to retryFrequency after this
    // run.
    setDelaySeconds(-1);
    String applicationId = getFirstRegisteredAppId();
    // With no registered app, the task reports `TaskDBError` and leaves `retryFrequency`
    // unchanged.
    if(applicationId != null && !applicationId.isEmpty()) {
    RegistrationStore appIdReg = getAppIdRegistry();
    List<String> channelList = appIdReg.getChannelNames(applicationId);
    if (channelList != null && !channelList.isEmpty()) {
      // Fetch channel keys.
      AckSender sender = AckSender.getInstance(context);
      HashMap<String, String> table = sender.fetchTokens(applicationId, channelList);
      // An empty or null token table counts as success, but unlike a successful update it does not
      // reset `retryFrequency`.
      if ((table != null) && (!table.isEmpty())) {
        ChannelInfoUpdater channelInfoUpdater = new ChannelInfoUpdater(context);
        boolean result = channelInfoUpdater.updateChannelInfo(table);
        if (result) {
          CspChannelTask.retryFrequency = -1;
          return TaskStatus.TaskSucceeded;
        } else {
          // On a failed update, the next run is spaced by the server frequency; with no valid
          // server setting that is 900 seconds.
          retryFrequency = getServerFrequency(context);
          return TaskStatus.TaskFailed;
        }
      } else {
        return TaskStatus.TaskSucceeded;
      }
    } else {
      Logger.logDebug(TAG, "No Channel is registered");
      return TaskStatus.TaskSucceeded;
    }
    } else {
        return TaskStatus.TaskDBError;
    }
  }

  @Override
  public long getFrequency() {
    Logger.logDebug(TAG, "CspChannelTask::GetFrequency()");
    long frequency = getDelaySeconds();
    // Zero counts as a manual delay; only negative values fall through to `retryFrequency`.
    if (frequency >= 0) {
      Logger.logDebug(TAG, "Returning manually set frequency as : " + frequency);
      return frequency;
    } else {
      return retryFrequency;
    }
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.CHANNEL_TASK;
  }

  public RegistrationStore getAppIdRegistry() {
      return new RegistrationStore(context);
  }

  /**
   * Only the first id in the store's list is used, so other registered apps get no channel update
   * from this task.
   */
  public final String getFirstRegisteredAppId() {
       RegistrationStore appIdReg = getAppIdRegistry();
       ArrayList<String> appIds = appIdReg.getAppIds();
       if((appIds != null) && (!appIds.isEmpty())) {
           String ret = appIds.get(0);
           Logger.logInfo(TAG, "getAppId() : using appid=" + ret);
           return ret;
       } else {
           Logger.logError(TAG, "getAppId() : 0 apps registered");
           return null;
       }
  }
}
