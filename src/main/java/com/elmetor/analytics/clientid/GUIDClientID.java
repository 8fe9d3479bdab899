/*
 * Returns a client ID that persists across runs. It reads the stored GUID from shared preferences,
 * and only when that is absent or empty does it generate a random UUID and save it before wrapping
 * it as PROVIDER_GUID.
 */
package com.elmetor.analytics.clientid;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.clientid.constant.Constants;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.UUID;

public class GUIDClientID implements IClientID {
    public ClientId clientId;

    public GUIDClientID(Context context){
        // With a null context, clientId stays null, and the manager passes that null on to its
        // listener.
        if (null == context) return;
            String clientIdStored = Utility.getStringDataFromSharedPref(context, Constants.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value,
                Constants.SharedPreferenceKeys.GUID_CLIENT_ID.value);
            // A non-empty stored value is reused, so the same ID is returned on every later
            // construction.
            if (TextUtils.isEmpty(clientIdStored)) {
                clientIdStored = generateGUID();
                Utility.saveStringDataFromSharedPref(context, Constants.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value,
                    Constants.SharedPreferenceKeys.GUID_CLIENT_ID.value, clientIdStored);
            }
            clientId = new ClientId(clientIdStored, Constants.ClientIdProviders.PROVIDER_GUID.value,false);

    }

    private String generateGUID() {
        // randomUUID gives a random version 4 UUID, and toString renders it as 36 characters with
        // hyphens.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    @Override
    public ClientId getClientId() {
        return clientId;
    }
}
