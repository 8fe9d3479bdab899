package job.scheduler;

import app.constants.CacheMode;
import app.core.CspCoreService;
import app.core.SdkManager;
import app.concurrent.BackgroundExecutor;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.policy.PolicySettings;
import app.logging.Logger;
import app.scheduler.TaskScheduler;
import app.telemetry.NetworkUtils;
import app.data.PrefsUtils;

import android.os.Build;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Periodic job with id 198. Every start schedules the next run.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CspJobService extends JobService {

    public static final String TAG = CspJobService.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    /**
     * Schedules the next periodic job with latency and deadline taken from the policy.
     * Unless resetLastRequest is set, the stored latency and last execution time are taken into account.
     * @param context   Current context
     * @param resetLastRequest  Indicates whether to ignore the stored timestamps for scheduling.
     */
    public static void scheduleNextJob(Context context, final boolean resetLastRequest) {
        // The application context is captured so the background task does not keep the caller's
        // context alive.
        final Context appContext = context.getApplicationContext();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // With no policy both values stay 0. The deadline check further down then sets
                // 1800 and 3600.
                long latencyLimit = 0, deadline = 0;

                CspPolicyClient client = new CspPolicyClient(appContext, true);
                PolicyResponse policyResponse = client.getMergedPolicy("YOUR_APPLICATION_ID", CacheMode.cacheThenDefault);
                if (policyResponse != null) {
                    PolicySettings policySettings = policyResponse.getPolicy().getSettings();
                    latencyLimit = policySettings.getLatencySeconds();
                    deadline = policySettings.getDeadlineSeconds();
                    if (latencyLimit <= 0)
                        latencyLimit = 1800; //Default to 30 minutes
                    if (deadline <= 0)
                        deadline = 3600; //default to 60 minutes
                }
                Logger.debug(getTag(), "Latency from policy ="+latencyLimit);


                // Despite the names, the latency pref holds seconds and the execution pref holds
                // milliseconds. With no stored time the elapsed time is 0.
                long remainingLatencySeconds = PrefsUtils.getLongPref(appContext, "last_periodic_latency_sec", latencyLimit);
                long lastCreatedMillis = PrefsUtils.getLongPref(appContext, "last_periodic_execution_sec", System.currentTimeMillis());

                if (resetLastRequest) {
                    remainingLatencySeconds = latencyLimit;
                    lastCreatedMillis = System.currentTimeMillis();
                }

                Logger.debug(getTag(), "last created millis:" + remainingLatencySeconds);
                long now = System.currentTimeMillis();
                // Subtracts the whole seconds elapsed since the last schedule from the stored
                // latency. For example, 1800 stored and 600 s elapsed leaves 1200.
                remainingLatencySeconds = remainingLatencySeconds - ((now / 1000) - (lastCreatedMillis / 1000));
                Logger.debug(getTag(), "Latency from previous calculation ="+remainingLatencySeconds);
                // An expired remaining latency or a missing deadline resets both to the defaults.
                if (remainingLatencySeconds <= 0 || deadline <= 0) {
                    remainingLatencySeconds = 1800; //Default to 30 minutes
                    deadline = 3600; //default to 60 minutes
                }

                // Saved so the next call measures elapsed time from this schedule.
                PrefsUtils.setLongPref(appContext, "last_periodic_latency_sec", remainingLatencySeconds);
                PrefsUtils.setLongPref(appContext, "last_periodic_execution_sec", now);
                Logger.debug(getTag(), "Scheduling next periodic job in interval :" + remainingLatencySeconds + " secs, deadline :" + deadline + " secs");
                ComponentName cn = new ComponentName(appContext, CspJobService.class);
                // 198 is the id of this periodic job
                JobInfo.Builder builder = new JobInfo.Builder(198, cn);
                // JobScheduler replaces a pending job that has the same id, so only one periodic
                // job exists.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // JobInfo takes milliseconds, while these values are in seconds.
                builder.setMinimumLatency(remainingLatencySeconds * 1000);
                builder.setOverrideDeadline(deadline * 1000);

                JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler != null) {
                    try {
                        scheduler.schedule(builder.build());
                    } catch (Exception e) {
                        Logger.error(getTag(), e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Checks whether a job with the given id is pending with the system.
     * @param context   Current context
     * @param jobId     Job id to check
     * @return          Boolean indicating if the job id is with system.
     */
    public static boolean isJobScheduled(Context context, int jobId) {
        // Looks for the id among this app's pending jobs.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        if (allPendingJobs != null)
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo.getId() == jobId)
                    return true;
            }

        return false;
    }

    /**
     * executes the given task on a background thread
     * @param runnable  Target runnable task
     */
    public void executeTask(Runnable runnable) {
        BackgroundExecutor.execute(runnable);
    }

    /**
     * Returns true when JobStartTask was started, so the system treats the job as running until
     * JobStartTask calls jobFinished and then reschedules with reset. Otherwise the finally block
     * reschedules with reset, whatever the network state or an exception, and false is returned.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        boolean taskStarted = false;
        try {
            Logger.info(TAG, "onStartJob called");

            boolean networkConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            Logger.info(TAG, "Network status in startjob = " + networkConnected);
            if (networkConnected) {
                // 185 is the id of the separately scheduled CSP job
                boolean cspJobExists = isJobScheduled(getApplicationContext(), 185);
                Logger.info(TAG, "CspJob exists in system = " + cspJobExists);
                if (!cspJobExists) {
                    executeTask(new JobStartTask(jobParameters));
                    taskStarted = true;
                }
            } else {
                Logger.info(TAG, "Network is not connected. Scheduling next job and returning..");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in onStartJob :" + e.getMessage());
        } finally {
            if (!taskStarted) {
                scheduleNextJob(getApplicationContext(), true);
            }
        }

        return taskStarted;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.debug(getTag(), "On stop job called");
        // Returning true asks the system to reschedule the stopped job under its retry policy.
        return true;
    }

    /**
     * Inner class, so it uses the service's context and jobFinished.
     */
    public class JobStartTask implements Runnable {

        public JobParameters jobParameters;

        public JobStartTask(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void run() {
            // Stays true unless the tasks ran. A failed initialize or an Exception ends with
            // jobFinished(..., true), asking the system to retry.
            boolean needsReschedule = true;
            try {
                Logger.debug(getTag(), "Initialize and execute tasks if necessary");
                if (SdkManager.getInstance(getApplicationContext()).initialize()) {
                    Logger.debug(getTag(), "Initialize successful. Executing tasks");
                    CspCoreService.getInstance(getApplicationContext()).sendModuleInitBroadcasts();
                    TaskScheduler.getInstance(getApplicationContext()).executeNextTask(getApplicationContext());
                    needsReschedule = false;
                }
            } catch (Exception e) {
                Logger.error(getTag(), "Exception in executing tasks :: " + e.getMessage());
            } catch (Throwable t) {
                // errors finish the job without rescheduling
                needsReschedule = false;
                // The finally block still calls jobFinished with false before the error leaves
                // run.
                throw t;
            } finally {
                Logger.debug(getTag(), "Need reschedule = "+needsReschedule);
                jobFinished(jobParameters, needsReschedule);
                scheduleNextJob(getApplicationContext(), true);
            }

        }
    }
}
