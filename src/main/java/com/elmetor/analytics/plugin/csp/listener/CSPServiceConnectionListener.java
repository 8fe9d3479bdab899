/*
 * Forwards each connection callback from the CSP client to a wrapped ServiceConnectionListener.
 * The delegate can be swapped through the setter at any time, and while it is null every event is
 * dropped.
 */
package com.elmetor.analytics.plugin.csp.listener;

import csp.api.sdk.connection.client.ConnectionResult;
import csp.api.sdk.connection.listener.ServiceConnectionListener;

public class CSPServiceConnectionListener implements ServiceConnectionListener {
    /**
     * The delegate is read on each callback, so a replacement takes effect from the next event.
     */
    public ServiceConnectionListener iServiceConnectionListener;

    public CSPServiceConnectionListener(ServiceConnectionListener listener) {
        this.iServiceConnectionListener = listener;
    }

    @Override
    public void onFailure(ConnectionResult connectionResult) {
        if (iServiceConnectionListener != null) {
            iServiceConnectionListener.onFailure(connectionResult);
        }
    }

    @Override
    public void onStop(ConnectionResult connectionResult) {
        if (iServiceConnectionListener != null) {
            iServiceConnectionListener.onStop(connectionResult);
        }
    }

    @Override
    public void onSuccess(ConnectionResult connectionResult) {
        if (iServiceConnectionListener != null) {
            iServiceConnectionListener.onSuccess(connectionResult);
        }
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        this.iServiceConnectionListener = listener;
    }
}
