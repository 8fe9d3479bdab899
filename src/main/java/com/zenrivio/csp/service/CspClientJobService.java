/*
 * JobService counterpart of CSPClientService for scheduled jobs. onStartJob hands the work to
 * BackgroundExecutor and returns true, which keeps the job open until ExecuteTaskRunnable calls
 * jobFinished. The runnable initialises the SDK, sends the module init broadcasts and executes the
 * next task. It asks for a reschedule unless all of that completed, so both a false init result
 * and a caught exception lead to a retry.
 */
package com.zenrivio.csp.service;

import app.concurrent.BackgroundExecutor;

import app.core.CspCoreService;
import app.core.SdkManager;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.logging.Logger;
import app.scheduler.TaskScheduler;

public class CspClientJobService
    extends JobService
{

    /**
     * Static accessor for TAG, used by the inner runnable.
     */
    public static String getTag(CspClientJobService cspClientJobService)
    {
        return cspClientJobService.TAG;
    }

    public final String TAG = CspClientJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Logger.info(TAG, "execute next task if any");
        BackgroundExecutor.execute(new ExecuteTaskRunnable(jobParameters));
        // Returning true tells the system the work goes on in another thread, so jobFinished must
        // be called later or the job stays held.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        Logger.info(TAG, "onStopJob called!");

        // Returning true asks the system to reschedule a job stopped before it finished; the
        // running task is not interrupted here.
        return true;
    }

    public class ExecuteTaskRunnable
        implements Runnable
    {
        public JobParameters params;

        public ExecuteTaskRunnable(JobParameters params)
        {
            this.params = params;
        }

        @Override
        public void run()
        {
            // Starts as true and is cleared only after the full cycle succeeds.
            boolean shouldReschedule = true;

            try {
                try {
                    // First CSP Initialization shall be done if its not
                    SdkManager sdkInitializer = SdkManager.getInstance(getApplicationContext());
                    boolean initResponse = sdkInitializer.initialize();
                    //Now shall we proceed
                    if (initResponse) {

                        // Let the module receivers init their tasks if any
                        Logger.info(
                                getTag(CspClientJobService.this),
                                "CspInitialization successful. Proceeding with Send module receivers to init tasks if any");
                        CspCoreService.getInstance(getApplicationContext()).sendModuleInitBroadcasts();

                        //call executer for next task available
                        Logger.info(getTag(CspClientJobService.this), "initModuleTask done. Going to executeNextTask");
                        TaskScheduler.getInstance(getApplicationContext()).executeNextTask(getApplicationContext());

                        Logger.info(
                                getTag(CspClientJobService.this),
                                "ExecuteNextTask over. Leaving wake lock from onStartJob by called jobFinished");

                        shouldReschedule = false;
                    } else {
                        Logger.info(
                                getTag(CspClientJobService.this),
                                "CspInitialization not successful. Skipping executingNextAvailable task");
                    }
                } catch (Exception e) {
                    Logger.error(getTag(CspClientJobService.this), "Exception in onHandleIntent :" + e.getMessage());
                }
            } catch (Throwable throwable) {
                jobFinished(params, false);
                throw throwable;
            }
            jobFinished(params, shouldReschedule);
        }
    }
}
