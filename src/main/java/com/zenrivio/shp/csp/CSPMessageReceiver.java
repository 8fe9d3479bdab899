/*
 * Handles a CSP push broadcast in two steps. First it reads the message's command id and command
 * string through MsgUtils, and it uses the command string as the address of a notification
 * payload. NotificationManager2 then fetches that payload. Only a successful fetch triggers
 * acknowledgeNotification with the command id and the last path segment of the address.
 */
package com.zenrivio.shp.csp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.csp.CspManager;
import app.error.ShpException;
import app.messaging.registry.MsgUtils;
import app.notification.NotificationManager2;
import app.notification.RouterApiBase;
import app.telemetry.AppLogger;

/**
 * Receives the push messages CSP delivers for the app's registration (CspManager names this class
 * as the callback receiver). The message's command string is the address of the notification
 * payload: the payload is fetched and processed, then the command is acknowledged as completed.
 */
public class CSPMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        final String commandUniqueId = MsgUtils.extractCommandUniqueId(message);
        final String notificationUrl = MsgUtils.extractCommandString(message);
        // The id is logged before the empty check, so messages that are dropped still leave a
        // trace.
        AppLogger.logInfo("CSP message received on " + intent.getStringExtra("channel") + ": " + commandUniqueId);
        // A message without a payload address has nothing to fetch and is not reported completed.
        if (TextUtils.isEmpty(notificationUrl)) {
            return;
        }

        NotificationManager2.getInstance().fetchPayload(notificationUrl, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // The acknowledgement runs only after the fetch succeeds, so a failed fetch leaves
                // the command unacknowledged.
                CspManager.getInstance().acknowledgeNotification(commandUniqueId,
                        notificationUrl.substring(notificationUrl.lastIndexOf("/") + 1));
            }

            @Override
            public void onError(ShpException error) {
                // A failure is only logged; nothing is retried here.
                AppLogger.logInfo("notification payload not fetched: " + error);
            }
        });
    }
}
