/*
 * Gets a GCM token through InstanceID for the SenderId in a channel map. register rejects a null
 * map or an empty SenderId itself, and otherwise returns fetchToken's result directly. fetchToken
 * records its own failures, an IOException or an empty token, as CLIENTAPI records in lastError,
 * which getError returns. isEnabled deletes the app's InstanceID and returns true when that
 * succeeds.
 */
package app.messaging.gcm.registration;

import sdk.common.errors.ErrorType;
import app.error2.ErrorInfo;
import app.core.SdkManager;
import app.data.DataUtils;
import app.messaging.ChannelProvider;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import app.logging.Analytics;
import app.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GcmRegistrar implements ChannelProvider {
	
	public static final String TAG = "com.example.csp.messaging.g.b.a.b";
	public ErrorInfo lastError;

	public ArrayList<String> requiredKeys;
	
	public String register(Context context, HashMap<String, String> channelKeys) {

		String  registrationId = null;

		ErrorType errorType = ErrorType.CLIENTAPI;
		String errorMessage="";

		if (channelKeys == null) {
			Analytics.getInstance(context).log(TAG,"RegisterGCM() channel key is empty");
			errorMessage = "GCM Registration failed.Channel key is empty";
		} else {

			// Only SenderId is read here, although getChannelNames also lists Authorization.
			String sender_id = channelKeys.get("SenderId");
			if (sender_id == null || sender_id.isEmpty()) {
				Analytics.getInstance(context).log(TAG,"RegisterGCM() Sender ID is null or empty");
				errorMessage = "GCM Registration failed.Sender ID is null or empty";
			} else {

				// Returns fetchToken's value as it is, null included. Any error was already
				// recorded inside fetchToken, so the shared assignment below is skipped.
				registrationId = fetchToken(context,sender_id);
				return registrationId;

			}
		}

		/**
		 * Error scenarios handling
		 */
		lastError = SdkManager.createUploadRecord(errorType,errorMessage);
		return null;
	}

	public final String  fetchToken(Context context , String sender_id) {
		
		String  registrationId =null;
		// The token is requested for sender_id with scope "GCM" and no extra options.
		try {
			/**
			 * Retrieving the ID Instance
			 */
			InstanceID instanceID = InstanceID.getInstance(context);


			/**
			 * Retrieving the GCM Token
			 */

				registrationId = instanceID.getToken(sender_id, "GCM", null);

		} catch (IOException e) {
			Analytics.getInstance(context).log(TAG,"RegisterGCM() GCM Registration error: "+ e.toString());
			String errorMessage = "GCM Registration failed.Unable to get GCM token : " + e.getMessage();

			lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI, errorMessage);
			// Returns at once, so the empty-token check below is not reached after an IOException.
			return null;
		}

		// An empty token is recorded as an error but still returned unchanged to the caller.
		if (!DataUtils.isNotEmpty(registrationId)) {
			Analytics.getInstance(context).log(TAG,"RegisterGCM() GCM ID is null or empty");
			String errorMessage = "GCM Registration failed.GCM ID is null or empty";
			lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI, errorMessage);
		}else{
			Logger.debug(TAG, "GCM Registration done");
		}

		return registrationId;
	}

	@Override
	public ArrayList<String> getChannelNames() {
		// Built on the first call and cached, so the same list object is returned every time.
		if(requiredKeys == null) {
			requiredKeys = new ArrayList<>();
			requiredKeys.add("Authorization");
			requiredKeys.add("SenderId");
		}
		return requiredKeys;
	}

	@Override
	public HashMap<String, HashMap<String, String>> getChannelSettings(Context context) {
		// Builds a fresh map on each call, with channel_name "GCM" and channel_attr set to the
		// package name under the key "channels".
		HashMap<String,HashMap<String,String>> channels = new HashMap<>();
		HashMap<String, String> channel = new HashMap<>();
		channel.put("channel_name","GCM");
		channel.put("channel_attr",context.getPackageName());
		channels.put("channels",channel);
		return channels;
	}
	
    public ErrorInfo getError() {
           return lastError;
    }
	
	@Override
	public boolean isEnabled(Context context, String kId) {
        try {
			// Succeeds only if deleteInstanceID throws no IOException. A failure is logged and
			// gives false.
			InstanceID.getInstance(context).deleteInstanceID();
            return true;
        } catch(IOException e) {
            Logger.error("GCM Unregister fail: ",e.getMessage());
        }
        return false;
	}	
}
