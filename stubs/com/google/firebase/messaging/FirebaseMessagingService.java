// Stand-in for Firebase Cloud Messaging's service (not served here): the push host calls these
// hooks when a message arrives or a token changes; a test plays the host by calling them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's service, this stub delivers no messages or tokens, so its hooks run only when
 * called directly.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
