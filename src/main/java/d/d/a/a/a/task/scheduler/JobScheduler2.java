/*
 * Schedules a single job for a job service after a delay, with an optional deadline and optional
 * constraints read from a string map of scheduler params. schedule converts the delay to
 * milliseconds, and buildJobInfo turns the params into a JobInfo.Builder. The built job is then
 * handed to the system job scheduler. Every key is optional, and a missing or malformed value
 * leaves that setting at its default.
 */
package d.d.a.a.a.task.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zenrivio.csp.service.CspClientJobService;

import app.logging.Logger;

import java.util.HashMap;

public final class JobScheduler2 implements Scheduler {

    public final String tag = JobScheduler2.class.getSimpleName();

    public HashMap<String, String> params;

    public JobScheduler2(HashMap<String, String> param){
        // A null or empty map is replaced with a fresh empty one, so buildJobInfo can call
        // containsKey without null checks.
        if(null != param && !param.isEmpty()){
            this.params = param;
        }else{
            this.params = new HashMap<String,String>();
        }
    }

    @Override
    public void schedule(Context context, long backoffIntervalInSeconds) {
        Logger.info(tag, "Scheduling next job in time:" + backoffIntervalInSeconds);
        JobInfo.Builder builder = buildJobInfo(context, backoffIntervalInSeconds*1000L);
        JobScheduler jobScheduler = (JobScheduler)
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        try {
            // The job ID is fixed in buildJobInfo, so each call replaces the previously scheduled
            // job with that ID rather than adding another; scheduling errors are only logged.
            jobScheduler.schedule(builder.build());
        }catch (Exception e){
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Builds the job info from the scheduler params.
     */
    public final JobInfo.Builder buildJobInfo(Context context, long intervalInMillis) {

        //Constant value
        int jobID = 185;
        //Variable value
        long minLatencyIntervalInMillis = intervalInMillis;
        // Un modified values
        long overrideDeadlineIntervalInMillis = minLatencyIntervalInMillis;

        // Each param below sits in its own try, so one bad value, such as a non-numeric network
        // type, is skipped without affecting the others.
        ComponentName componentName = new ComponentName(context, CspClientJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobID, componentName);


        try {
            if(params.containsKey("sch_network_type") &&
                    params.get("sch_network_type") != null){

                int networkType = Integer.parseInt(params.get("sch_network_type"));
                // A negative network type is ignored, leaving the builder's default network
                // requirement.
                if(networkType >= 0){
                    //Setting the Network Type
                    builder.setRequiredNetworkType(networkType);
                }
            }
        }catch (Exception e){

        }

        // Boolean.parseBoolean yields true only for the text true, ignoring case, so any other
        // value marks charging as not required.
        try {
            if(params.containsKey("sch_rqrs_charging") &&
                    params.get("sch_rqrs_charging") != null){
                //Setting Requires charging
                builder.setRequiresCharging(Boolean.parseBoolean(params.get("sch_rqrs_charging")));
            }
        }catch (Exception e){

        }

        try {
            // The battery-not-low constraint is applied only on Oreo or later, where the builder
            // method exists.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    params.containsKey("sch_rqrs_battery_not_low") &&
                    params.get("sch_rqrs_battery_not_low") != null){
                //Setting Battery not low value
                builder.setRequiresBatteryNotLow(Boolean.parseBoolean(params.get("sch_rqrs_battery_not_low")));
            }
        }catch (Exception e){

        }

        try {
            // With a positive deadline the job must run by the latency plus that many seconds;
            // zero, negative or unparseable values keep the deadline equal to the latency.
            // Example: a 60 s latency with sch_override_deadline_sec 30 gives a 60000 ms minimum
            // and a 90000 ms deadline.
            if(params.containsKey("sch_override_deadline_sec") &&
                    params.get("sch_override_deadline_sec") != null){
                //Parsing Deadline from policy
                long deadlineInSeconds = Long.parseLong(params.get(
                        "sch_override_deadline_sec"));
                //Checking whether its +ve or not
                if(Long.signum(deadlineInSeconds) > 0) {
                    //Converting to millis
                    overrideDeadlineIntervalInMillis = (deadlineInSeconds*1000L) + minLatencyIntervalInMillis;
                }
            }
        }catch (Exception e){

        }

        //Finally applying the latency intervals
        builder.setOverrideDeadline(overrideDeadlineIntervalInMillis);
        builder.setMinimumLatency(minLatencyIntervalInMillis);
        Logger.debug(tag, "Init scheduler with minimum latency=" + (minLatencyIntervalInMillis/1000L) +
                " secs;" +
                "overrideDeadlineIntervalInMillis=" + (overrideDeadlineIntervalInMillis/1000L));
        return builder;
    }
}
