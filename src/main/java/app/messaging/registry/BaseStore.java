package app.messaging.registry;

import android.content.Context;

import app.logging.Logger;
import app.messaging.ChannelProvider;

/**
 * This is base class implementation for registration in messaging
 */
public abstract class BaseStore {

    public static final String logTag = "e";

    // Context object that represents the environment information about where the app is running.
    public Context context;

    /**
     * Constructor with context object
     * context object that represents the environment information about where the app is running.
     * @param context Context
     */
    public BaseStore(Context context) {
        this.context = context;
    }

    /**
     * Returns a new ChannelClient on each call; their writes still share its static lock.
     */
    public ChannelClient getKeyStore() {
        return new ChannelClient(context);
    }

    /**
     *
     * @param appId: Application ID
     * @param channelName: specific channel name to unregister, e.g. GCM
     * @param channelProvider: channel provider
     * @return true if the registration data was removed, otherwise false
     */
    public boolean unregister(String appId, String channelName, ChannelProvider channelProvider) {
        // App ids must be 1 to 64 characters; anything else is rejected before any store is
        // touched.
        if ((appId == null) || (appId.isEmpty()) || (appId.length() > 64)) {
            // app id is invalid
            Logger.info(logTag, "unregisterFCMMessaging app id is invalid");
            return false;
        }

        // A disabled provider returns false without deleting anything; a null provider throws.
        if (! channelProvider.isEnabled(context, appId)) {
            return false;
        }

        ChannelClient channelKeyStore = getKeyStore();
        if (channelKeyStore.delete(appId, channelName.toUpperCase())) {
            Logger.info(logTag,"CspChannelKeyStore::delete() succeeded, appid= " + appId);
        } else {
            Logger.error(logTag,"CMspChannelKeyStore::delete() failed, appid= "+ appId);
        }

        RegistrationStore registrationStore = getRegistrationStore();

        // Registration rows use the upper-cased channel name, as does the key store.
        if (registrationStore.deleteRegistration(appId, channelName.toUpperCase())) {
            Logger.info(logTag,"CspRegistrationStore::delete() succeeded, appid= " + appId);
        } else {
            Logger.error(logTag,"CspRegistrationStore::delete() failed, appid= "+ appId);
        }

        // Returns true even if both deletes failed, as long as the id was valid and the provider
        // enabled.
        return true;
    }

    public RegistrationStore getRegistrationStore() { return new RegistrationStore(context); }
}
