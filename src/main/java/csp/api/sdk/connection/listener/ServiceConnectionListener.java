/*
 * Interface through which a client learns that its connect succeeded, failed or must be stopped.
 */
package csp.api.sdk.connection.listener;

import csp.api.sdk.connection.client.ConnectionResult;

/**
 * Told how a client's connect ended. onStop is for a connection the caller has to drop.
 */
public interface ServiceConnectionListener {
    void onSuccess(ConnectionResult result);

    void onFailure(ConnectionResult result);

    void onStop(ConnectionResult result);
}
