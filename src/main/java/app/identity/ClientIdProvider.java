/*
 * Process-wide provider that reads the client id basic enrollment stored for a given app id. A
 * missing or empty id becomes an EnrollmentException.
 */
package app.identity;

import android.content.Context;

import app.enroll.basic.BasicEnrollment;
import app.exceptions.EnrollmentException;

/**
 * Hands out the stored basic-enrollment client id; it never enrolls.
 */
public class ClientIdProvider {
    public static volatile ClientIdProvider instance;
    public Context context;

    public ClientIdProvider(Context context) {
        this.context = context;
    }

    public static ClientIdProvider getInstance(Context context) {
        if (instance == null) {
            // Double-checked creation; because instance is volatile, other threads see the fully
            // built object. Only the application context of the first caller is kept, and later
            // contexts are ignored.
            synchronized (ClientIdProvider.class) {
                if (instance == null) {
                    instance = new ClientIdProvider(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Throws when nothing is enrolled yet.
     */
    public String getClientId(String appId) throws EnrollmentException {
        String clientId = new BasicEnrollment(context, appId, true, false).getClientId();
        if (clientId == null || clientId.isEmpty()) {
            throw new EnrollmentException("No client id", "No client id is enrolled for appid " + appId);
        }
        return clientId;
    }
}
