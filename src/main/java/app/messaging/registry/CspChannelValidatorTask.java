package app.messaging.registry;

import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.data.CspSetup;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.constants.CacheMode;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import app.logging.Logger;

/**
 * Task for executing periodic token validation to the
 * server
 */
public class CspChannelValidatorTask extends ScheduledTask {
  public Context context;
  public static final String TAG = CspChannelValidatorTask.class.getSimpleName();
  public CspChannelValidatorTask(Context context){
    super();
    this.context = context;
  }

  public RegistrationStore getAppIdRegistry() {
    return new RegistrationStore(context);
  }

  @Override
  public String getName() {
    return "MessageChannelValidatorTask";
  }

  @Override
  public TaskStatus execute() {
    Logger.logDebug(TAG, "CspChannelValidatorTask::Execute()");
    // Ensure Core is Initialized,
    if (!CspSetup.isUpgradePending(context)) {
      Logger.logInfo(TAG, "Core not initialized.. initializing...");
      CspSetup.init(context);
    }
    // Clears any manual delay, so the next getFrequency reads the frequency from policy.
    setDelaySeconds(-1);
    // Validate the token of each registered app.
    RegistrationStore appIdReg = getAppIdRegistry();
    List<String> appIds = appIdReg.getAppIds();
    if ((appIds != null) && (!appIds.isEmpty())) {
      // Each app is validated in turn. Results of refreshTokens are not checked, so the task
      // returns TaskSucceeded even when nothing is registered.
      for (String applicationId : appIds) {
        Logger.logDebug(TAG, "Validating token for app Id :" + applicationId);
        AckSender ack = AckSender.getInstance(context);
        ack.refreshTokens(applicationId);
      }
    }
    return TaskStatus.TaskSucceeded;

  }

  /**
   * Get frequency from Policy server, using a default of 24 hours if the server gives no valid value.
   */
  @Override
  public long getFrequency() {
    Logger.logDebug(TAG, "CspChannelValidatorTask::GetFrequency()");
    long frequency = getDelaySeconds();
    // A manual delay of 0 or more wins, and policy is not consulted.
    if (frequency >= 0){
      Logger.logDebug(TAG, "Returning frequency as :" + frequency);
      return frequency;
    }
    CspPolicyClient messagingPolicy = new CspPolicyClient(context, false, true);
    PolicyResponse messagingPolicyResponse = messagingPolicy.getMergedPolicy("00000000-0000-0000-0000-000000000000",
        CacheMode.cacheThenDefault);
    // Default of 24 hours, expressed in seconds (86400). It is kept when the policy, its settings
    // or a positive value are missing.
    long returnValue = TimeUnit.SECONDS.convert(24, TimeUnit.HOURS);
    if (messagingPolicyResponse != null && messagingPolicyResponse.getPolicy() != null && messagingPolicyResponse.getPolicy().getSettings() != null && messagingPolicyResponse.getPolicy().getSettings().getChannelValidatorFrequency()>0) {
      long taskFrequency = messagingPolicyResponse.getPolicy().getSettings().getChannelValidatorFrequency();
      if (taskFrequency > 0) {
        returnValue = taskFrequency;
      }
    }
    return returnValue;
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.MESSAGE_CHANNEL_VALIDATOR_TASK;
  }
}
