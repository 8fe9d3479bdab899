/*
 * Obtains an FCM registration token from the AppID, ApiKey and SenderId in a channel map. register
 * checks all three keys, gets or creates a FirebaseApp through initFirebaseApp and asks fetchToken
 * for a token. If that first token is empty, it waits up to ten seconds on the shared
 * tokenRefreshPending flag and fetches once more. Any failure leaves a CLIENTAPI record in
 * lastError, which getError returns, while success leaves it null. isEnabled loads the stored keys
 * for a kId, reuses initFirebaseApp and deletes that app's instance ID.
 */
package app.messaging.fcm.registration;

import sdk.common.errors.ErrorType;
import app.error2.ErrorInfo;
import app.core.SdkManager;
import csp.serialization.ChannelKeySerializer;
import csp.serialization.ChannelListSerializer;
import app.data.DataUtils;
import app.messaging.ChannelProvider;
import app.messaging.registry.ChannelClient;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import app.logging.Analytics;
import app.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FcmRegistrar implements ChannelProvider {

    public static final String TAG = FcmRegistrar.class.getSimpleName();
    public ErrorInfo lastError;

    public ArrayList<String> requiredKeys = null;
    /**
     * Static, so all registrars share it, and it is also the monitor register waits on. A notify
     * on this object ends the wait before the timeout, and clearing the flag before the wait
     * starts skips the wait.
     */
    public static final AtomicBoolean tokenRefreshPending = new AtomicBoolean(false);

    public final FirebaseApp initFirebaseApp(Context context, String applicationId, String api_key) {
        FirebaseOptions.Builder firebaseOptions = new FirebaseOptions.Builder();
        firebaseOptions.setApplicationId(applicationId);
        firebaseOptions.setApiKey(api_key);

        String appName = "[DEFAULT]";
        // Reuse an already initialized app of this name.
        String firebaseAppName = "CloudServicePlatform";
        boolean  existingAppFound = false;
        FirebaseApp newFireBaseApp = null;
        List<FirebaseApp> firebaseAppList = FirebaseApp.getApps(context);
        // With no FirebaseApp present, the new app is created under "[DEFAULT]". Otherwise the
        // list is searched for "CloudServicePlatform", and a new app is created under that name
        // only if none is found. Example: with a single app named "X" present, the search fails
        // and a second app named "CloudServicePlatform" is initialized.
        if(firebaseAppList.size() != 0) {
            for (FirebaseApp firebaseApp : firebaseAppList) {
                String name = firebaseApp.getName();
                if (name.equals(firebaseAppName)) {
                    // An existing app was found, so initialization is skipped.
                    existingAppFound = true;
                    // A found app is returned as it is, so the applicationId and api_key passed in
                    // are not applied to it.
                    newFireBaseApp = firebaseApp;
                    break;
                }
            }
        } else {
            firebaseAppName = appName;
        }

        Logger.debug(TAG, "FCM name of the app = " + firebaseAppName);
        if(!existingAppFound)
            newFireBaseApp = FirebaseApp.initializeApp(context, firebaseOptions.build(), firebaseAppName);

        return newFireBaseApp;
    }

    public String register(Context context, HashMap<String, String> channelKeys) {

        // Cleared first so that a successful call leaves getError returning null.
        lastError = null;
        String fcmRegistrationId = null;

        // Every failure path in this method reports CLIENTAPI, and only errorMessage differs
        // between them.
        ErrorType errorType = ErrorType.CLIENTAPI;
        String errorMessage = "";

        if(null == channelKeys) {
            Analytics.getInstance(context).log(TAG, "RegisterFCM() channel key is empty");
            errorMessage = "FCM Registration failed.Channel keys are empty.";
        }
        else {
            String application_id = channelKeys.get("AppID");
            String api_key = channelKeys.get("ApiKey");
            String sender_id = channelKeys.get("SenderId");


            // If any of the three keys fails DataUtils.isNotEmpty, registration stops here before
            // Firebase is touched.
            if (!DataUtils.isNotEmpty(application_id) || !DataUtils.isNotEmpty(api_key) || !DataUtils.isNotEmpty(sender_id)) {
                Analytics.getInstance(context).log(TAG, "RegisterFCM() Application id, ApiKey or GcmSender Id is null or empty");
                errorMessage = "FCM Registration failed.Application Id or API or GcmSender keys are null or empty.";
            }
            else {
                FirebaseApp firebaseApp = initFirebaseApp(context, application_id, api_key);
                if(firebaseApp == null){
                    Analytics.getInstance(context).log(TAG, "RegisterFCM() Firebase app is null");
                    errorMessage = "Firebase app is null";
                 } else {
                    // Raised before the first fetch so the wait below can begin. The wait happens
                    // only if the flag is still true when the lock is taken.
                    tokenRefreshPending.set(true);
                    fcmRegistrationId = fetchToken(sender_id, firebaseApp);

                    // If fcm fetch token is null wait for few seconds for refresh event.
                    if (!DataUtils.isNotEmpty(fcmRegistrationId)) {
                        Logger.debug(TAG, "FCM token received first time is null. Waiting for onTokenRefresh to happen..");
                        // The wait holds the flag's monitor and gives up after 10000 ms. An
                        // interrupt is only logged, and the second fetch still runs afterwards.
                        synchronized(tokenRefreshPending) {
                            try {
                                if(tokenRefreshPending.get()) {
                                    tokenRefreshPending.wait(10000L);
                                    Logger.debug(TAG, "FCM token after wait completed");
                                }
                            } catch(InterruptedException e) {
                                Logger.error(TAG, e.getMessage());
                            }
                        }
                        // Try one more time.
                        fcmRegistrationId = fetchToken(sender_id, firebaseApp);
                    }
                    // Stop waiting for a token refresh
                    tokenRefreshPending.set(false);

                    // After the optional retry, an empty token becomes a failure. A non-empty
                    // token returns at once, which skips the lastError assignment below.
                    if (!DataUtils.isNotEmpty(fcmRegistrationId)) {
                        Analytics.getInstance(context).log(TAG, "RegisterFCM() FCM ID is null or empty");
                        errorMessage = "FCM Registration failed.Token is null or empty";
                    } else {
                        Logger.debug(TAG, "FCM Registration done");
                        return fcmRegistrationId;
                    }
                }
            }
        }
        // Reached only on a failure path, with the errorMessage set by whichever check failed.
        lastError = SdkManager.createUploadRecord(errorType, errorMessage);

        return null;
    }

    /**
     * Requests a token scoped to sender_id with scope "FCM" from the FirebaseInstanceId of the
     * given app. An IOException is logged and becomes null, which register treats like an empty
     * token.
     */
    public final String fetchToken(String sender_id, FirebaseApp firebaseApp) {
        try {
            FirebaseInstanceId fcmInstance = FirebaseInstanceId.getInstance(firebaseApp);
            return fcmInstance.getToken(sender_id, "FCM");
        } catch(IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    @Override
    public ArrayList<String> getChannelNames() {
        // Built on the first call and cached, so every later call returns the same list object and
        // any change a caller makes to it persists.
        if(requiredKeys == null) {
            requiredKeys = new ArrayList<>();
            requiredKeys.add("AppID");
            requiredKeys.add("ApiKey");
            requiredKeys.add("SenderId");
        }
        return requiredKeys;
    }

    @Override
    public HashMap<String, HashMap<String, String>> getChannelSettings(Context context) {
        // Builds a fresh map on each call, whose single key "channels" holds channel_name "FCM"
        // and channel_attr set to the app's package name.
        HashMap<String, HashMap<String, String>> channels = new HashMap<>();
        HashMap<String, String> channel = new HashMap<>();
        channel.put("channel_name", "FCM");
        channel.put("channel_attr",context.getPackageName());
        channels.put("channels",channel);
        return channels;
    }

    @Override
    public boolean isEnabled(Context context, String kId) {//NOSONAR
        try {
            ArrayList<String> keyInfos = new ArrayList<>();
            keyInfos.add("AppID");
            keyInfos.add("ApiKey");
            ChannelClient channelSettingsProvider = new ChannelClient(context);
            ChannelListSerializer channel = channelSettingsProvider.load(kId, keyInfos, getChannelName(context));
            String application_id = null;
            String api_key = null;

            if(channel != null && channel.getChannels() != null) {
                ArrayList<ChannelKeySerializer> channelKeysList = channel.getChannels();
                for (ChannelKeySerializer channelKey : channelKeysList) {
                    // Entries are matched by prefix, so an entry named "F" or "FCM" matches "FCM",
                    // and when several entries match, the keys of the last one win.
                    if (getChannelName(context).startsWith(channelKey.getName())) {
                        HashMap<String, String> keys = channelKey.getKeyInfo().getKeyValues();
                        if(keys != null) {
                            application_id = keys.get("AppID");
                            api_key = keys.get("ApiKey");
                        }
                    }
                }
            }
            if(DataUtils.isNotEmpty(application_id) && DataUtils.isNotEmpty(api_key)) {
                FirebaseApp newFireBaseApp = initFirebaseApp(context, application_id, api_key);
                if(newFireBaseApp != null) {
                    FirebaseInstanceId fcmInstance = FirebaseInstanceId.getInstance(newFireBaseApp);
                    fcmInstance.deleteInstanceId();
                }
                // Returns true even when initFirebaseApp gives null and nothing is deleted.
                return true;
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    public ErrorInfo getError() {
        return lastError;
    }

    public String getChannelName(Context context) {
        return "FCM";
    }
}
