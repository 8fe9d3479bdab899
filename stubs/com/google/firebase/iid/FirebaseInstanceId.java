// Stand-in for Firebase's instance id (firebase-iid is served, but its tokens come from Google's
// servers through Play services, which this host can't reach): issues one token per Firebase app,
// sender and scope, keeps it until deleteInstanceId.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private final SharedPreferences tokens;

    private FirebaseInstanceId(FirebaseApp app) {
        tokens = app.getApplicationContext().getSharedPreferences("push_host.fcm." + app.getName(), Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = senderId + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            // This token is made locally and kept per app in shared preferences, whereas the real
            // FirebaseInstanceId gets its tokens from Google's servers.
            token = "fcm-" + UUID.randomUUID();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        tokens.edit().clear().commit();
    }
}
