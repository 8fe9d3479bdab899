package com.zenrivio.csp.service;

import com.google.firebase.messaging.FirebaseMessagingService;

import d.b.b.j.d_2;
import app.messaging.registry.MsgUtils;

/**
 * This class is used to handle the message notifications received from FCM.
 */

public class FCMListenerServiceEx
    extends FirebaseMessagingService
{
    @Override
    public void a()
    {
        super.a();
    }

    @Override
    public void a(d_2 message)
    {
        super.a(message);
        MsgUtils.onMessageReceived2(getApplicationContext(), message.a(), "FCM");
    }

    @Override
    public void a(String s)
    {
        super.a(s);
    }
}
