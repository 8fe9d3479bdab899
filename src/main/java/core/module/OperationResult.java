/*
 * Interface for a pending request record that delivers itself to the callback set on it.
 */
package core.module;

import csp.api.sdk.connection.listener.ResultCallback;

/**
 * What a request returns at once: the pending record, whose callback gets it when done.
 */
public interface OperationResult {
    void setResultCallback(ResultCallback callback);
}
