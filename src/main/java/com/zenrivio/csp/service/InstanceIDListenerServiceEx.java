/*
 * Passes each GCM instance id token refresh to MsgUtils.handleTokenRefresh after the superclass
 * handler runs.
 */
package com.zenrivio.csp.service;

import com.google.android.gms.iid.InstanceIDListenerService;

import app.messaging.registry.MsgUtils;

/*
    * This class is used to handle token generated / refreshed by GCM
     */
public class InstanceIDListenerServiceEx extends InstanceIDListenerService {

    /*
     * Handles token refresh event.
     */

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        MsgUtils.handleTokenRefresh(getApplicationContext());

    }
}
