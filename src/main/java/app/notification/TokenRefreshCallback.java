package app.notification;

import app.error.ShpException;
import app.telemetry.AppLogger;

/**
 * Request Callback for token refresh. On success, it retries the notification fetch again
 */
public class TokenRefreshCallback implements RouterApiBase.Callback {
    public final PayloadFetchCallback payloadCallback;

    public TokenRefreshCallback(PayloadFetchCallback payloadFetchCallback) {
        this.payloadCallback = payloadFetchCallback;
    }

    /**
     * Retries the same payload URL. RetryCallback passes that retry's outcome to the original
     * caller, so the caller sees one result for the whole sequence.
     */
    @Override
    public void onSuccess() {
        // We got a new token. Retry using the new token
        payloadCallback.manager.fetchPayload(payloadCallback.path, new RetryCallback(this));
    }

    @Override
    public void onError(ShpException error) {
        // There is a problem fetching new access token. Notify the user of failure as is
        AppLogger.logInfo("token expired and so failed to fetch notification payload.");
        // A failed refresh is reported to the original caller with the refresh error.
        payloadCallback.manager.reportError(payloadCallback.callback, error);
    }
}
