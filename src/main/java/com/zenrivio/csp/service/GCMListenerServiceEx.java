/*
 * Receives GCM messages and passes the sender and the data bundle to MsgUtils.handleBundleMessage,
 * tagged "GCM". The deleted, sent and send-error callbacks only call the superclass and do nothing
 * more.
 */
package com.zenrivio.csp.service;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import app.messaging.registry.MsgUtils;

/*
 * This class is used to handle the message notifications received from GCM
 */

public class GCMListenerServiceEx extends GcmListenerService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        MsgUtils.handleBundleMessage(getApplicationContext(),from,data,"GCM");

    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, String s1) {
        super.onSendError(s, s1);
    }
}
