/*
 * Connects GCM to the MessagingChannel interface through one shared static instance that wraps a
 * single GcmRegistrar. register forwards the call and copies the registrar's error into lastError.
 * checkAvailable tests Google Play services and records PLAY_SERVICE_UNAVAILABLE in lastError on
 * failure. validate asks the GcmHelper store to unregister a kId under the name "GCM", passing the
 * registrar as the provider.
 */
package app.messaging.gcm;

import sdk.common.errors.ErrorType;
import app.error2.ErrorInfo;
import app.core.SdkManager;
import app.messaging.ChannelProvider;
import app.messaging.MessagingChannel;
import app.messaging.gcm.info.GcmModuleInfo;
import app.messaging.gcm.registration.GcmHelper;
import app.messaging.gcm.registration.GcmRegistrar;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.logging.Analytics;

import java.util.HashMap;

public class GcmProvider implements MessagingChannel {

	public static final String TAG = "a";
	public static MessagingChannel instance = new GcmProvider();

	public GcmRegistrar gcmRegistrar = new GcmRegistrar();
	public ErrorInfo lastError = null;
	
	public GcmProvider() {
	}
	
	@Override
	public ErrorInfo getLastError() {
		return lastError;
	}

	@Override
	public String register(Context context, HashMap<String, String> channelKeys)  {
		String registrationId = gcmRegistrar.register(context,channelKeys);
		// lastError is set to whatever the registrar holds after this call, so it replaces any
		// record left by checkAvailable.
		lastError = gcmRegistrar.getError();
		return registrationId; 
	}
	
	@Override
	public boolean init(Context context) {
		return true;
	}

	@Override
	public boolean validate(Context context, String kId) {
		GcmHelper store = GcmHelper.getInstance(context);
		// The store receives the registrar so it can call back into it, and the result is whatever
		// the store's unregister returns.
		return store.unregister(kId, getName(), getChannelProvider());
	}

	@Override
	public ChannelProvider getChannelProvider() {
		return gcmRegistrar;
	}

	@Override
	public boolean checkAvailable(Context context) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int playServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);
		// Every result other than SUCCESS counts as unavailable, and the code itself is only
		// logged.
		if(ConnectionResult.SUCCESS != playServicesAvailable) {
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
		return "GCM";
	}

	@Override
	public String getVersion() {
		 if( 0 == GcmModuleInfo.VERSION.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0"))
			 	GcmModuleInfo.VERSION = "2.7.0.0";

		 return GcmModuleInfo.VERSION;
	}

}
