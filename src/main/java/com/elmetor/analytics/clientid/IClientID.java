package com.elmetor.analytics.clientid;

/**
 * A source of the client id.
 */
public interface IClientID {

    /**
     * @return the client id, or null when the source has none.
     */
    ClientId getClientId();
}
