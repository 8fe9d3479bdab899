/*
 * Receives FCM messages and passes each message's data map to MsgUtils.handleMessageMap, tagged
 * with the source "FCM". The deleted-message and new-token callbacks only call the superclass.
 */
package com.zenrivio.csp.service;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;
import app.messaging.registry.MsgUtils;

/**
 * This class is used to handle the message notifications received from FCM.
 */

public class FCMListenerServiceEx
    extends FirebaseMessagingService
{
    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);
        MsgUtils.handleMessageMap(getApplicationContext(), message.getData(), "FCM");
    }

    @Override
    public void onNewToken(String s)
    {
        super.onNewToken(s);
    }
}
