/*
 * Interface for the callback that receives a finished request's record.
 */
package csp.api.sdk.connection.listener;

/**
 * Receives the record of a finished request. It is called once per record, on the thread that
 * completed it or, when set later, on the thread that sets it.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
