/*
 * Handles a failed payload request from fetchPayload. Error code 10003 starts a token refresh for
 * the active router, whose callback retries the fetch; any other error goes straight to the
 * caller, and every failure is reported through trackFetchResult.
 */
package app.notification;

import app.error.ShpException;
import app.telemetry.AppLogger;

/**
 * Request Callback for fetching notification. On error, it checks for token expiration and
 * handles it as needed
 */
public class PayloadFetchCallback implements com.android.volley.Response.ErrorListener {
    public final NotificationManager2 manager;
    public final String path;
    public final RouterApiBase.Callback callback;
    public final String suffix;

    public PayloadFetchCallback(NotificationManager2 manager, String path, RouterApiBase.Callback callback, String suffix) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
        this.suffix = suffix;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
        // Every error reaching this listener must be an ShpException, because any other
        // VolleyError type makes this cast throw.
        ShpException error = (ShpException) volleyError;
        AppLogger.logInfo("Failed to fetch notification payload");

        if (10003 == error.errorCode) {
            RouterManager.getInstance().refreshToken(RouterManager.getInstance().getActiveRouter(), new TokenRefreshCallback(this));
        } else {
            manager.reportError(callback, error); // Report the generic error as is
        }

        manager.trackFetchResult(suffix, null, false, error.errorMessage);
    }
}
