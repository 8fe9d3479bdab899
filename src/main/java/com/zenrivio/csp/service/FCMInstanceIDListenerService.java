/*
 * Handles FCM token refreshes. If FcmRegistrar's tokenRefreshPending flag is set, the refresh is
 * taken as the one a waiting registration expects: the flag is cleared, the threads waiting on it
 * are woken, and nothing else happens. Otherwise MsgUtils.handleTokenRefresh processes the new
 * token.
 */
package com.zenrivio.csp.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

import app.logging.Logger;
import app.messaging.fcm.registration.FcmRegistrar;
import app.messaging.registry.MsgUtils;

/*
 * This class is used to handle token generated / refreshed by FCM
 */
public class FCMInstanceIDListenerService
    extends FirebaseInstanceIdService
{

    public static final String TAG = FCMInstanceIDListenerService.class.getSimpleName();

    /*
     * Handles token refresh event.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        synchronized(FcmRegistrar.tokenRefreshPending) {
            if(FcmRegistrar.tokenRefreshPending.get()) {
                Logger.debug(TAG, "Inside on token refresh returning as isRegistrationWaiting is in wait state ");
                FcmRegistrar.tokenRefreshPending.set(false);
                FcmRegistrar.tokenRefreshPending.notifyAll();
                return ;
            }
        }

        MsgUtils.handleTokenRefresh(getApplicationContext());

    }
}
