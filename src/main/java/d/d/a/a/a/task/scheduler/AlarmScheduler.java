/*
 * Schedules and cancels a one-shot alarm that broadcasts a shared intent after a delay given in
 * seconds. Schedule and cancel build the PendingIntent from the same static intent, action,
 * request code 0 and flags, so cancel matches the alarm that schedule set. setIntent must be
 * called before either one for a custom intent to be used. Scheduling tries a wake-up alarm first
 * and falls back to a non-waking one when the system refuses with a SecurityException.
 */
package d.d.a.a.a.task.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;

import app.logging.Logger;

public class AlarmScheduler implements Scheduler {

    public final String tag = AlarmScheduler.class.getSimpleName();
    
    /**
     * Static and shared by every instance, so an intent set here or created lazily in getIntent is
     * reused by all later schedule and cancel calls.
     */
    public static Intent intent = null;

    public AlarmScheduler() {
    }

    /**
     *  Need to call this API if you want to use your own customized intent
     *
     * @param inIntent intent broadcast when the alarm fires
     */
    public static void setIntent(Intent inIntent){
    	intent = inIntent;
    }


    @Override
    public void schedule(Context context, long backoffIntervalInSeconds) {
        AlarmManager alarm;

        // Example: a backoff of 300 seconds becomes 300000 milliseconds, added to the current
        // wall-clock time.
        long backoffIntervalInMillis = backoffIntervalInSeconds * 1000L;
        Intent schedulerIntent = getIntent(context);
        schedulerIntent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this intent and request code, so setting
        // an alarm with it replaces the previous alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
            schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (pi != null) {
            try {
                alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backoffIntervalInMillis, pi);
                Logger.info(tag, "RTC_WAKEUP: Scheduler will come back in " + backoffIntervalInSeconds + " secondsfor next task ");
                return ;
            } catch (SecurityException e) {
                Logger.error(tag, "RTC_WAKEUP: SecurityException occurred while initializing AlarmManager with message: " + e.getMessage());

                //Try RTC again
                Logger.error(tag, "Trying to schedule again with RTC");
                // The retry uses RTC, which fires at the same time but does not wake the device,
                // so on a sleeping device the broadcast can arrive late.
                try {
                    alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarm.set(AlarmManager.RTC, System.currentTimeMillis() + backoffIntervalInMillis, pi);
                    Logger.info(tag, "RTC: Scheduler will come back in " + backoffIntervalInSeconds + " secondsfor next task ");
                    return;
                }
                catch (SecurityException e2) {
                    Logger.error(tag, "RTC: SecurityException occurred while initializing AlarmManager with message: " + e2.getMessage());
                } 
            } catch (Exception e) {
                Logger.error(tag, "Exception occurred while initializing AlarmManager with message: " + e.getMessage());
            }
        }
    }

    /**
     * Cancel AlarmManager.
     */
    public void cancel(Context context) {
        Intent schedulerIntent = getIntent(context);
        schedulerIntent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            try {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(pi);
            } catch (SecurityException e) {
                Logger.error(tag, "SecurityException occurred while cancelling AlarmManager with message: " + e.getMessage());
            } catch (Exception e) {
                Logger.error(tag, "SecurityException occurred while initializing AlarmManager with message: " + e.getMessage());
            }
        }

        Logger.info(tag, "Scheduler cancelled");
    }

    /**
     * Get the scheduler intent, creating it if needed.
     */
    public Intent getIntent(Context context) {
    	// Created once, with the given context, as an explicit intent for the task manager class;
    	// later contexts are ignored while the static intent is set.
    	if (null == intent) {
    		intent = new Intent(context,
    		    CspScheduledTaskManager.class);
    	}
        return intent;
    }

}
