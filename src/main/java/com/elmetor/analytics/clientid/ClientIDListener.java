package com.elmetor.analytics.clientid;

/**
 * Receives the client id once it is known.
 */
public interface ClientIDListener {

    /**
     * @param clientId the client id, or null.
     */
    void onClientIdReceived(ClientId clientId);
}
