/*
 * Counts started activities, and when the count falls to zero it checks on a background thread
 * whether a lifecycle upload is due. The check reads the last upload time from preferences and the
 * interval and enable flag from the merged policy. When an upload is due, it signals the task
 * scheduler, stores the new time and writes device details to the crash logger.
 */
package app.core;

import app.analytics.crashlytics.CrashlyticsLogger;
import app.constants.CacheMode;
import app.concurrent.BackgroundExecutor;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.data.EnvUtils;
import app.data.PrefsUtils;
import app.logging.LogConfig;
import app.logging.Logger;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.policy.PolicySettings;
import app.scheduler.TaskScheduler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;

public class LifecycleObserver implements Application.ActivityLifecycleCallbacks
{
    public static final String TAG = LifecycleObserver.class.getSimpleName();

    public Context context;
    /**
     * Started minus stopped activities whose names are in startedActivities; the stop path resets
     * it to zero whenever it drops to zero or below.
     */
    public int activityCount;

    /**
     * Names are added on start and never removed, so a stop counts only for a class that was
     * started at least once; the set keeps one entry per class name.
     */
    public HashSet<String> startedActivities;

    public LifecycleObserver(Context context)
    {
        activityCount = 0;
        this.context = context.getApplicationContext();
        startedActivities = new HashSet<String>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {
        activityCount++;
        startedActivities.add(activity.getLocalClassName());
        Logger.debug(TAG, "Activity started.. count after increment =" + activityCount + ", name=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(final Activity activity) {
        if (startedActivities.contains(activity.getLocalClassName())) {
            activityCount--;
            Logger.debug(TAG, "Activity stopped.. count after decrement =" + activityCount + ", name=" + activity.getLocalClassName());

            // Reaching zero means no tracked activity is started; resetting to zero makes a later
            // start count from one.
            if (activityCount <= 0) {
                activityCount = 0;
                // the last activity went away, check the upload on a background thread
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runLifecycleUpload(LifecycleObserver.this);
                    }
                });
            }
        } else {
            Logger.debug(TAG, "This activity is not added " + activity.getLocalClassName());
        }
    }

    public static void runLifecycleUpload(LifecycleObserver observer) {
        observer.uploadLifecycleEventIfDue();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public final void uploadLifecycleEventIfDue() {
        // check for the frequency and upload data if due
        long lastUploadTime = PrefsUtils.getLifecycleEventUploaded(context);

        Logger.debug(TAG, "Last uploaded time :" + lastUploadTime);

        CspPolicyClient policyClient = new CspPolicyClient(context, false, true);
        PolicyResponse presp = policyClient.getMergedPolicy("00000000-0000-0000-0000-000000000000", CacheMode.cacheThenDefault);

        // A missing response, policy or settings ends the check with nothing uploaded or stored.
        if (presp == null || presp.getPolicy() == null || presp.getPolicy().getSettings() == null) {
            return;
        }
        PolicySettings settings = presp.getPolicy().getSettings();
        long lifeCycleInterval = settings.getLifecycleInterval();

        if (!settings.isLifecycleUploadEnabled()) {
            Logger.warn(TAG, "Lifecycle event upload is disabled from policy");
            return;
        }

        long currentTime = DeviceUtils2.getCurrentTimeSeconds();
        Logger.debug(TAG, "lifeCycleInterval :" + lifeCycleInterval);

        // Times are in seconds. With a last upload of 1000 and an interval of 3600, a current time
        // of 4700 gives 3700 and is due, while 4600 gives exactly 3600 and is not.
        long timePassed = currentTime - lastUploadTime;

        if (timePassed > lifeCycleInterval) {
            Logger.debug(TAG, "current time :" + currentTime + " greater than " + (lastUploadTime+lifeCycleInterval));

            // The new time is saved right after signalling, so the next check measures from now.
            TaskScheduler.getInstance(context).notifyScheduler(context);

            // update the lastuploaded time
            PrefsUtils.setLifecycleEventUploaded(context, currentTime);

            updateDeviceInfo();
        }else{
            Logger.debug(TAG, "Time remaining ="+ (lifeCycleInterval - timePassed) + " secs");
        }
    }

    public final void updateDeviceInfo() {
        CrashlyticsLogger crashlyticsLogger = CrashlyticsLogger.getInstance(context);
        // Device details are written only when a crash logger instance exists, and the device id
        // only when it is non-empty.
        if (crashlyticsLogger != null) {
            String cspid = SdkManager.getInstance(context).getDeviceId();
            if (DataUtils.isNotEmpty(cspid))
                crashlyticsLogger.setString("c_id", cspid);

            boolean debug = LogConfig.isLogEnabled(context);
            crashlyticsLogger.setBoolean("log_enabled", debug);
            crashlyticsLogger.setString("env", EnvUtils.getEnv(context));
            crashlyticsLogger.log("env", EnvUtils.getEnv(context));
        }
    }
}
