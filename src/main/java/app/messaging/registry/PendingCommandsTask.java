package app.messaging.registry;

import android.content.Context;

import app.logging.Logger;
import app.scheduler.ScheduledTask;
import app.scheduler.TaskStatus;
import app.scheduler.TaskType;
import app.error2.ErrorInfo;
import sdk.common.errors.ErrorType;

/**
 * Scheduled task that fetches pending commands through CspGetPendingCommands and maps a failure to
 * a network or general task status.
 */
public class PendingCommandsTask extends ScheduledTask {

    //****************************
    // MEMBERS

    // the context
    public Context context;

    // manual setting of timer frequency
    public int manualFrequency = -1;

    //timer calculation members
    public static long retryFrequency;

    public static final String TAG = PendingCommandsTask.class.getSimpleName();

    /**
     * 10 * 60 = 600, used when the retry frequency is 0.
     */
    public static int DEFAULT_RETRY_FREQUENCY = 10 * 60;

    //****************************
    // METHODS

    /**
     * defalt implementation of the constructor
     */
    public PendingCommandsTask(Context context) {
        // retryFrequency is static, so every new instance resets the shared value to
        // manualFrequency (-1) for all instances.
        this.context = context;

        //get the retry frequency
        retryFrequency = manualFrequency;
    }

    /**
     * set retry frequenct for this task
     * @param retryFrequency
     */
    public void setTaskFrequency(long retryFrequency) {
        Logger.debug(TAG, "Setting task Frequency to : " + retryFrequency);
        // This writes the static field, so the change applies to every instance.
        this.retryFrequency = retryFrequency;
    }

    /**
     * return the name of the task
     */
    @Override
    public String getName() {
        return "PendingCommandsTask";
    }

    /**
     * execute the task
     */
    @Override
    public TaskStatus execute() {
        // The delay is cleared first, so the getFrequency() check below reads retryFrequency
        // rather than a manual delay. A -1 from construction is not 0, so the default is not
        // applied to it.
        Logger.info(TAG, "Executing PendingCommandsTask");

        // reset the manually set frequency
        setDelaySeconds(-1);

        // if the retry frequency is 0, reset it to the default
        if (getFrequency() == 0L) {
            Logger.debug(TAG,  "PendingCommandsTask - execute - RetryFrequency is 0, resetting it to default value : " + DEFAULT_RETRY_FREQUENCY);
            setTaskFrequency(DEFAULT_RETRY_FREQUENCY);
        }

        // try to retrieve pending commands
        TaskStatus taskStatus = TaskStatus.TaskSucceeded;
        Logger.debug(TAG,  "PendingCommandsTask - execute - calling getpending cmd");
        if (!processPendingCommands()) {
            //extract error info
            ErrorInfo errorInfo = fetchPendingCommandsResult();
            // The error info is stored even when it is null. A null or non-network error yields
            // TaskFailed.
            setErrorInfo(errorInfo);

            //set the task staus
            if (errorInfo != null && errorInfo.getErrorType() == ErrorType.NETWORK) {
                taskStatus = TaskStatus.NetworkError;
            } else {
                taskStatus = TaskStatus.TaskFailed;
            }
        }


        return taskStatus;
    }

    /**
     * implmentattion of the task frequency property...
     */
    @Override
    public long getFrequency() {
        Logger.info(TAG, "PendingCommandsTask::GetFrequency()");

        // first, if we have a delay value set, return that
        long delay = getDelaySeconds();
        // A delay of 0 counts as set and is returned instead of retryFrequency.
        if (delay >= 0L) {
            Logger.info(TAG, "Returning manually set frequency as : " + delay);
            return delay;
        }

        Logger.info(TAG, "PendingCommandsTask: getFrequency() - returning frequency = " + retryFrequency);
        return retryFrequency;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.PENDING_COMMANDS_TASK;
    }

    /**
     * Passes the current push connection state and this task to the fetch.
     */
    public boolean processPendingCommands() {
        //process the pending commands
        return CspGetPendingCommands.getInstance(context).doGetPendingData(MsgUtils.isPushConnected(), true, this);
    }

    public ErrorInfo fetchPendingCommandsResult() {
        return CspGetPendingCommands.getInstance(context).getLastError();
    }
}
