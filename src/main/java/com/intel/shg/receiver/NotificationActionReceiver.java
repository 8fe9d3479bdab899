/*
 * Handles taps on action buttons of system notifications that were built from app notifications.
 * onReceive dismisses the system notification and closes the notification shade, then reads the
 * app notification id. A background task then waits for the SDK if the notification list is empty,
 * and fetches messages before handling. handleNotification finds the first notification with a
 * matching id. It either passes it to the application's click handler or runs its positive or
 * negative action, then deletes it and broadcasts a local change event. The context saved in
 * onReceive is shared with these later steps.
 */
package com.intel.shg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.intel.shg.SHGApplication;

import app.core2.SdkManager;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.error.ShpException;
import app.notification.Notification2;
import app.notification.NotificationAction;
import app.notification.NotificationManager2;
import app.notification.RouterApiBase;

public class NotificationActionReceiver extends BroadcastReceiver
{
    public Context context;

    /**
     * Any action string other than the positive one selects the negative action. After running it,
     * the notification is deleted and a local broadcast tells in-process listeners that the
     * notification list changed.
     */
    public final void performNotificationAction(Notification2 notification, String action)
    {
        NotificationAction notificationAction;
        if (action.equals("com.intel.shg.ACTION_POSITIVE")) {
            notificationAction = notification.getPositiveAction();
        } else {
            notificationAction = notification.getNegativeAction();
        }

        notificationAction.execute(null);
        NotificationManager2.getInstance().deleteNotification(notification, null);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED");
        lbm.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Stored so that handleNotification and performNotificationAction can use it later, after
        // onReceive has returned and the work runs on a background thread or in a fetch callback.
        this.context = context;

        // A missing extra gives -1. The system notification is cancelled and the shade closed even
        // when no app notification id follows and the method returns early.
        int localNotificationId = intent.getIntExtra("local_notification_id", -1);
        DeviceUtils2.cancelNotification(context, localNotificationId);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        String notificationId = null;
        String action = intent.getAction();

        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("NOTIFICATION_ID"))
        {
            notificationId = bundle.getString("NOTIFICATION_ID");
        }

        if (notificationId == null)
        {
            return;
        }

        handleWhenSdkReady(notificationId, action);
    }

    /**
     * Runs on the shared thread pool so the polling wait and any fetch do not block the broadcast
     * thread.
     */
    public final void handleWhenSdkReady(final String notificationId, final String action)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params)
            {

                Logger.logDebug("checking if sdk initialized : " + SdkManager.isInitialized());

                // A non-empty list is assumed to be loaded already and is searched at once. An
                // empty list means messages must be fetched first, and that needs an initialized
                // SDK.
                if (NotificationManager2.getInstance().getNotifications().isEmpty())
                {

                    if (!SdkManager.isInitialized())
                    {
                        Logger.logDebug("waiting for SDK to initialize");
                        // poll until the SDK reports it is initialized
                        synchronized (this)
                        {
                            do
                            {
                                try
                                {
                                    wait(50);
                                }
                                catch (InterruptedException e)
                                {
                                    Logger.logError(e);
                                }
                            }
                            while (!SdkManager.isInitialized());
                        }
                    }
                    fetchMessagesThenHandle(notificationId, action);
                }
                else
                {
                    handleNotification(notificationId, action);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The pending action is handled only after a successful fetch. On error it is logged and
     * dropped, so the tap has no effect.
     */
    public final void fetchMessagesThenHandle(final String notificationId, final String action)
    {
        NotificationManager2.getInstance().fetchLatestMessages(new RouterApiBase.Callback()
        {
            @Override
            public void onSuccess()
            {
                handleNotification(notificationId, action);
            }

            @Override
            public void onError(ShpException error)
            {
                Logger.logInfo("failed to fetch messages hence message list is empty");
            }
        });
    }

    /**
     * Only the first notification whose id matches is handled, because of the break. If nothing
     * matches, nothing happens. NEW_DEVICE and MLS types go to the application's click handler
     * with the raw action string instead of running an action here.
     */
    public final void handleNotification(String notificationId, String action)
    {
        for (Notification2 notification : NotificationManager2.getInstance().getNotifications())
        {
            if (notificationId.equals(notification.getNotificationId()))
            {
                if (notification.getType() == Notification2.Type.NEW_DEVICE ||
                        notification.getType() == Notification2.Type.MLS)
                {
                    ((SHGApplication) context.getApplicationContext()).handleMessageClick(context, notification, action);
                }
                else
                {
                    performNotificationAction(notification, action);
                }
                break;
            }
        }
    }
}
