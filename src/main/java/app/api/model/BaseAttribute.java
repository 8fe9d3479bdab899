/*
 * Outcome record of a request, shared between the worker that completes it and the caller that
 * registers a callback. completed, callback and delivered are read and written under the record's
 * lock. deliver is called from both sides, so whichever side comes second triggers the single
 * callback.
 */
package app.api.model;

import app.error2.ErrorInfo;
import core.module.OperationResult;
import csp.api.sdk.connection.listener.ResultCallback;
import sdk.mobile.core.api.result.ClientResult;

/**
 * Record of one asynchronous request. The worker fills it and marks it completed, then hands it to
 * SdkManager.notifyResult. The callback gets the record once, whether it is set before or after
 * completion.
 */
public class BaseAttribute implements OperationResult {

    /**
     * Whether the request succeeded, as the caller reads it.
     */
    public static class Status {
        public final boolean success;

        public Status(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public boolean success;
    public boolean completed;
    /**
     * Set once the callback has been handed the record; nothing here resets it.
     */
    public boolean delivered;
    public ClientResult errorInfo;
    public ResultCallback callback;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public synchronized void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setErrorInfo(ClientResult errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * Null on success, or when the error is not an ErrorInfo.
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo instanceof ErrorInfo ? (ErrorInfo) errorInfo : null;
    }

    public Status getStatus() {
        // A new snapshot on each call; later setSuccess calls don't change a Status already
        // returned.
        return new Status(success);
    }

    @Override
    public void setResultCallback(ResultCallback callback) {
        synchronized (this) {
            this.callback = callback;
        }
        // Called here because the record may already be completed, in which case the callback
        // fires at once on this thread.
        deliver();
    }

    /**
     * Calls the callback when the record is completed and one is set, at most once. The callback
     * runs outside the lock.
     */
    public void deliver() {
        ResultCallback target;
        synchronized (this) {
            if (!completed || callback == null || delivered)
                return;
            // Set before the lock is released, so two concurrent deliver calls cannot both reach
            // onResult.
            delivered = true;
            target = callback;
        }
        target.onResult(this);
    }
}
