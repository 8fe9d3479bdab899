package app.notification;

import app.error.ShpException;

/**
 * Retry Callback executed after token refresh has occured. It notifies the user with new results
 * and subsequent failures, if any
 */
public class RetryCallback implements RouterApiBase.Callback {
    /**
     * Routes the retried fetch's outcome to the callback supplied with the first fetchPayload
     * call, through the TokenRefreshCallback and PayloadFetchCallback it came from.
     */
    public final TokenRefreshCallback tokenRefresh;

    public RetryCallback(TokenRefreshCallback callback) {
        this.tokenRefresh = callback;
    }

    @Override
    public void onSuccess() {
        tokenRefresh.payloadCallback.manager.notifySuccess(tokenRefresh.payloadCallback.callback);
    }

    @Override
    public void onError(ShpException error) {
        tokenRefresh.payloadCallback.manager.reportError(tokenRefresh.payloadCallback.callback, error);
    }
}
