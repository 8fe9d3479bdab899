/*
 * Connects FCM to the MessagingChannel interface through one shared static instance that wraps a
 * single FcmRegistrar. register forwards the call to the registrar and then copies the registrar's
 * error into lastError, which getLastError returns. checkAvailable tests Google Play services and
 * sets lastError when they are unavailable, and that record stays readable until the next register
 * call replaces it. validate hands a kId, the channel name and the registrar to the FcmHelper
 * store so the store can unregister it.
 */
package app.messaging.fcm;

import sdk.common.errors.ErrorType;
import app.error2.ErrorInfo;
import app.core.SdkManager;
import app.messaging.ChannelProvider;
import app.messaging.MessagingChannel;
import app.messaging.fcm.info.FcmModuleInfo;
import app.messaging.fcm.registration.FcmHelper;
import app.messaging.fcm.registration.FcmRegistrar;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.logging.Analytics;

import java.util.HashMap;

/**
 * FCM messaging channel. Registration is delegated to FcmRegistrar, and the outcome of the last
 * call is kept in lastError for getLastError.
 */
public class FcmProvider implements MessagingChannel {

    /**
     * Created when the class loads, and this instance keeps the same registrar in fcmRegistrar for
     * its whole life, so every getChannelProvider call returns that one object.
     */
    public static MessagingChannel instance = new FcmProvider();

    public FcmRegistrar fcmRegistrar = new FcmRegistrar();
    public static final String TAG = "a";
    public ErrorInfo lastError = null;

    public FcmProvider() {
    }

    @Override
    public ErrorInfo getLastError() {
        return lastError;
    }

    @Override
    public String register(Context context, HashMap<String, String> channelKeys) {
        // Copy the registrar's error straight after each attempt so getLastError reflects this
        // call; it is null after a success.
        String registrationId = fcmRegistrar.register(context, channelKeys);
        lastError = fcmRegistrar.getError();
        return registrationId;
    }

    @Override
    public boolean init(Context context) {
        return true;
    }

    @Override
    public boolean validate(Context context, String kId) {
        FcmHelper store = FcmHelper.getInstance(context);
        // The registrar goes in as the ChannelProvider so the store can call back into it, and the
        // result is whatever the store's unregister returns.
        return store.unregister(kId, getName(), getChannelProvider());
    }

    @Override
    public ChannelProvider getChannelProvider() {
        return fcmRegistrar;
    }

    @Override
    public boolean checkAvailable(Context context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int playServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Every result other than SUCCESS counts as unavailable, and the numeric code is written
        // only to the analytics log, not into the error record.
        if (ConnectionResult.SUCCESS != playServicesAvailable) {
            lastError = SdkManager.createUploadRecord(ErrorType.PLAY_SERVICE_UNAVAILABLE,"Play service is not available");

            Analytics.getInstance(context).log(TAG, "registerMessaging() - Google Play Services errorCode: " + playServicesAvailable);
            return false;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getName() {
        return FcmModuleInfo.NAME;
    }

    @Override
    public String getVersion() {
        if (0 == FcmModuleInfo.VERSION.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0"))
            FcmModuleInfo.VERSION = "2.7.0.0";

        return FcmModuleInfo.VERSION;
    }

}
