/*
 * Picks one Scheduler implementation at construction, based on the scheduler params and the device
 * SDK level. It keeps that choice in a lazily created process-wide instance. Callers get the
 * instance through getInstance and schedule through getScheduler; params passed after the first
 * call are ignored. cancel and setIntent act on the alarm path's static state, whichever scheduler
 * was chosen.
 */
package d.d.a.a.a.task.scheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.logging.Logger;

import java.util.HashMap;

public class SchedulerManager {
    public static final String TAG = "c";
    /**
     * Volatile so that the double-checked test in getInstance sees a fully constructed instance
     * without taking the lock on every call.
     */
    public static volatile SchedulerManager instance = null;
    public Scheduler scheduler;

    @SuppressLint("NewApi")
    public SchedulerManager(HashMap<String, String> schedulerParams) {
        int sdkVersion = Build.VERSION.SDK_INT;

        /**
         * With scheduler params on Lollipop or above, JobScheduler is used
         * unless sch_job_min_os is above the device sdk version on a pre-Oreo OS,
         * in which case AlarmScheduler is used.
         * */
        if (null != schedulerParams && sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {//min sdk
            if (schedulerParams.isEmpty() || !schedulerParams.containsKey("sch_job_min_os")) {
                Logger.info(TAG, "SchedulerParams Empty - initializing JobScheduler for Android sdk version " + sdkVersion);
                // The caller's map is modified: a missing sch_job_min_os is filled in with the
                // Lollipop level, and JobScheduler2 later holds this same map.
                schedulerParams.put("sch_job_min_os", String.valueOf(Build.VERSION_CODES.LOLLIPOP));
            }

            int schedulerJobMinOS = Build.VERSION_CODES.LOLLIPOP;
            try {
                // Values below Lollipop are ignored, and a non-numeric value keeps the Lollipop
                // default.
                int validMinOS = Integer.parseInt(schedulerParams.get("sch_job_min_os"));
                if(validMinOS > schedulerJobMinOS){
                    schedulerJobMinOS = validMinOS;
                }
            } catch (Exception e) {
                //Keeping default value 21
                Logger.error(TAG, "Exception occurred while reading scheduler_job_Min_os from " +
                        "policy. Using default.");
            }
            // Alarms are used only on pre-Oreo devices below the requested minimum. Example:
            // sch_job_min_os 26 on SDK 23 gives AlarmScheduler, while the same value on SDK 28
            // gives JobScheduler2.
            if (schedulerJobMinOS > sdkVersion && sdkVersion < Build.VERSION_CODES.O) {
                Logger.info(TAG, "Initializing AlarmScheduler for android sdk version " + sdkVersion);
                scheduler = new AlarmScheduler();
                return;
            }
            Logger.info(TAG, "Initializing JobScheduler for android sdk version " + sdkVersion);
            scheduler = new JobScheduler2(schedulerParams);
        } else {
            // Below Oreo use AlarmScheduler,
            // on Oreo or above use JobScheduler2 with empty params
            if (sdkVersion < Build.VERSION_CODES.O) {
                // Reached for null params or for any device below Lollipop; such devices are below
                // Oreo and so get alarms.
                Logger.info(TAG, "Initializing AlarmScheduler for android sdk version " + sdkVersion);
                scheduler = new AlarmScheduler();
            } else {
                Logger.info(TAG, "Null Scheduler params passed on Oreo or above OS. Cancelling AlarmManager(if any) and Initializing JobScheduler ");
                scheduler = new JobScheduler2(new HashMap<String, String>());
            }
        }
    }

    public static SchedulerManager getInstance(HashMap<String, String> schedulerParams) {
        if (null == instance) {
            synchronized (SchedulerManager.class) {
                if (null == instance) {
                    Logger.info(TAG, "Scheduler not initialized... Initializing scheduler");
                    instance = new SchedulerManager(schedulerParams);
                }
            }
        } else {
            Logger.info(TAG, "Scheduler already initialized. Skipping scheduler initialization.");
        }
        return instance;
    }

    public static void cancel(Context context) {
        // Always cancels through a new AlarmScheduler, which shares the static intent, so it
        // clears a pending alarm even when JobScheduler2 was chosen; scheduled jobs are not
        // cancelled here.
        new AlarmScheduler().cancel(context);
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setIntent(Intent intent) {
        // Must run before schedule or cancel for the custom intent to be used, since the alarm
        // scheduler reuses whatever static intent is set.
        AlarmScheduler.setIntent(intent);
    }
}
