/*
 * Reads Settings.Secure.ANDROID_ID once in the constructor and wraps it as a PROVIDER_ANDROID_ID
 * ClientId with the tracking flag false. A null context or any exception leaves clientId null.
 */
package com.elmetor.analytics.clientid;

import android.content.Context;
import android.provider.Settings;

import com.elmetor.analytics.clientid.constant.Constants;

public class AndroidClientID implements IClientID {
    public ClientId clientId;

    public AndroidClientID(Context context){
        if (null == context) return;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            clientId = new ClientId(androidId, Constants.ClientIdProviders.PROVIDER_ANDROID_ID.value,false);
        } catch(Exception ex) {

        }
    }

    @Override
    public ClientId getClientId() {
        return clientId;
    }
}
