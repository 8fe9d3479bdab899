package com.elmetor.analytics.clientid;

/**
 * Finds the client id from the available sources.
 */
public interface IClientIDManager {

    /**
     * @param clientIDListener receives the result, possibly on another thread.
     */
    void getClientId(ClientIDListener clientIDListener);
}
