/*
 * Receives the scheduler alarm broadcast and moves task execution on. Intents whose action is not
 * the scheduler action are ignored. Below Android O it stores the intent in SchedulerManager and
 * starts CSPClientService. On O and above it logs the event, cancels the existing schedule and
 * schedules again through the scheduler that SchedulerManager supplies, passing 10L.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.csp.service.CSPClientService;

import app.logging.Analytics;
import app.logging.Logger;
import d.d.a.a.a.task.scheduler.SchedulerManager;

import java.util.HashMap;

public class CspScheduledTaskManager
    extends BroadcastReceiver
{
    public static final String TAG = CspScheduledTaskManager.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((null != intent)
                && null != intent.getAction()
                && (intent.getAction().compareTo("com.zenrivio.csp.intent.action.SCHEDULER") == 0)) {
            Logger.info(TAG, "execute next task if any");
            // startService is used only on the older releases; the newer branch never starts the
            // service directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SchedulerManager.getInstance(null).setIntent(intent);
                Intent i = new Intent(context, CSPClientService.class);
                context.startService(i);
            } else {
                Analytics
                    .getInstance(context)
                    .log(TAG,
                        "Attempt was made to use AlarmManager on "
                                + "Android " + Build.VERSION.SDK_INT + " . Trying to get a scheduler from cspSchedulerFactory and schedule again.");
                SchedulerManager.cancel(context);
                // This branch passes a new empty map to getInstance, while the branch above passes
                // null.
                SchedulerManager.getInstance(new HashMap<String, String>()).getScheduler().schedule(context, 10L);
            }
        }
        return;
    }
}
