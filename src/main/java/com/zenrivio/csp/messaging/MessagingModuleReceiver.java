/*
 * Handles the module-init broadcast by running messaging setup on a background thread. A broadcast
 * is accepted only when it names a component in this app's own package. The background job
 * initialises MessagingApi if its instance exists, adds a CspChannelValidatorTask to the
 * TaskScheduler and asks the scheduler to refresh and execute. Any exception in that job is logged
 * and swallowed.
 */
package com.zenrivio.csp.messaging;

import app.concurrent.BackgroundExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.Logger;
import app.scheduler.TaskScheduler;
import app.messaging.MessagingApi;
import app.messaging.registry.CspChannelValidatorTask;

public class MessagingModuleReceiver
    extends BroadcastReceiver
{
    public static final String TAG = MessagingModuleReceiver.class.getSimpleName();

    public static String getTag()
    {
        return TAG;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Logger.info(TAG, "Broadcast Received.");

        // Each null check guards the dereference after it; an intent with no explicit component,
        // or one aimed at another package, is ignored.
        if (context == null
            || context.getPackageName() == null
            || intent == null
            || null == intent.getComponent()
            || intent.getComponent().getPackageName() == null
            || !context.getPackageName().equals(intent.getComponent().getPackageName())) {
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override public void run()
            {
                try {
                    Logger.debug(MessagingModuleReceiver.getTag(), "before executing");
                    // Init MessagingApi module
                    if (MessagingApi.instance != null) {
                        MessagingApi.instance.init(context.getApplicationContext());
                    }
                    TaskScheduler taskScheduler = TaskScheduler.getInstance(context.getApplicationContext());
                    // The task gets the receiver's context, while the scheduler calls get the
                    // application context.
                    taskScheduler.addTask(new CspChannelValidatorTask(context));
                    taskScheduler.refreshAndExecute(context.getApplicationContext());
                    Logger.debug(MessagingModuleReceiver.getTag(), "after executing");
                } catch (Exception e) {
                    Logger.error(MessagingModuleReceiver.getTag(),e.getMessage());
                }
            }
        });

    }
}
