/*
 * Connects to the CSP service and uses that connection to register push channels, look up service
 * URLs, fetch a push token, acknowledge messages and unregister. initializeCsp must run first: it
 * builds and connects the client. Every operation that depends on the client simply returns while
 * client is null, without calling its callback. The shared singleton holds the client, the pending
 * connect callback and the push token, and connectListener decides whether that callback gets
 * success, a retry or is cleared. loadDeviceParams leads to fetchRoutingParams and, when no token
 * is held, to fetchPushToken, and all of them report to the callback passed in.
 */
package app.csp;

import android.text.TextUtils;

import app.core2.SdkManager;
import app.error.ShpException;
import app.messaging.MessagingApi;
import app.messaging.MessagingApi.MessagingApiBuilder;
import app.messaging.fcm.FcmProvider;
import app.messaging.gcm.GcmProvider;
import messaging.records.MessagingErrorData;
import messaging.records.MessagingEventData;
import messaging.records.MessagingStatusData;
import app.notification.RouterApiBase;
import app.notification.RouterIdFetcher;
import app.notification.RouterManager;
import app.security.EncryptedPrefs;
import app.telemetry.AppLogger;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import csp.api.sdk.connection.client.ConnectionResult;
import csp.api.sdk.connection.client.CspApiClient;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import app.error2.CspBackend;
import app.error2.ErrorInfo;
import csp.api.sdk.connection.listener.ResultCallback;
import com.csp.client.device.DeviceApi;
import app.model.StringAttribute;
import app.model.SessionAttribute;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage network communication with CSP for message (push) acknowledgment
 */
public class CspManager {

    /**
     * Supported message push type 
     */
    public enum PushType {
        /**
         * The constant name, GCM or FCM, is what buildChannelsPayload writes as the channels
         * value.
         */
        GCM,
        FCM
    }
    
    /**
     * Application ID for CSP registration
     **/
    private String appID = "YOUR_CSP_APPLICATION_ID";

    /**
     * CSP client
     **/
    public CspApiClient client;

    /**
     * Push token
     */
    public String pushToken;
    /**
     * Counts connect() calls made by initializeCsp, capped at 3. It is reset to 0 on a connect
     * success while a callback is pending, on stop, or when a call finds the cap reached.
     */
    public int connectAttempts = 0;
    /**
     * Callback of the pending initializeCsp call; connectListener answers it once and clears it on
     * success or stop, and hands it to the retry on failure.
     */
    public CspCallback callback;
    
    /**
     * Static, so every registerChannels call counts its failures in this one value, even when
     * registrations overlap.
     */
    public static int retryCount = 0;
    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    public static CspManager instance = new CspManager();
    /**
     * Given to each client that initializeCsp builds. On success the pending callback gets one
     * onSuccess and the attempt counter restarts; a success with no callback pending leaves the
     * counter as it is.
     */
    public ServiceConnectionListener connectListener = new ServiceConnectionListener() {
        
        @Override
        public void onSuccess(ConnectionResult latest) {
            AppLogger.logWarning("connect success");
            if (callback != null) {
                callback.onSuccess();
                callback = null;
                connectAttempts = 0;
            }
        }
        
        @Override
        public void onStop(ConnectionResult arg0) {
            
            // Dropping the client makes the next initializeCsp build and connect a new one instead
            // of reporting the stopped client as connected.
            client = null;
            connectAttempts = 0;
            callback = null;
        }
        
        @Override
        public void onFailure(ConnectionResult arg0) {
            AppLogger.logWarning("connect failure");
            // Clearing the client and calling initializeCsp again retries with the same callback.
            // The attempt counter is not reset here, so after the third attempt initializeCsp
            // reports onFailure instead of connecting.
            client = null;
            initializeCsp(callback);
        }
    };

    /**
     * Returns the value just stored, so setRetryCount(0) returns 0.
     */
    public static int setRetryCount(int i) {
        retryCount = i;
        return retryCount;
    }
    public static int getRetryCount() {
        return retryCount;
    }

    /**
     * Post-increment returns the old value: with retryCount at 2 this returns 2 and leaves 3.
     */
    public static int incrementRetryCount() {
        return retryCount++;
    }

    /**
     * Callback interface. To get notification when an CSP operation is finished
     **/
    public interface CspCallback {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * Singleton
     * @return A CspManager instance
     **/
    public static CspManager getInstance() {
        return instance;
    }

    /**
     * Get push token for CSP SDK
     **/
    public String getPushToken() {
        return pushToken;
    }

    /**
     * Builds the register payload by joining strings rather than with JSONObject, so each value
     * appears exactly as given; the enum's name supplies the channels value.
     */
    public final String buildChannelsPayload(PushType pushType) {
        String payload = "{\"";
        payload = payload + "appid" + "\": " + "\"" + appID + "\"" + ",";
        payload = payload + "\"";
        payload = payload + "eventid" + "\": " + "\"" + "SHGW" + "\"" + ",";
        payload = payload + "\"";
        payload = payload + "intent_filter" + "\": " + "\"" + "com.zenrivio.shp.message" + "\"" + ",";
        payload = payload + "\"";
        payload = payload + "callback_receiver_name" + "\": " + "\"" + "com.zenrivio.shp.csp.CSPMessageReceiver" + "\"" + ",";
        payload = payload + "\"";
        payload = payload + "channels" + "\": " + "\"" + pushType + "\"" + ",";
        payload = payload + "\"";
        // Each entry ends with a comma and the opening quote of a next key; cutting at the last
        // comma and adding a brace closes the object, so text ending in "channels": "FCM","
        // becomes "channels": "FCM"}.
        payload = payload.substring(0, payload.lastIndexOf(',')) + "}";
        return payload;
    }

    /**
     * Use the stored routing parameters, or fetch router ids first when none are stored
     **/
    public void loadDeviceParams(final CspCallback callback) {
        // Parameters stored by an earlier successful fetchRoutingParams skip the router lookup; a
        // missing key yields null, which starts the fetch instead.
        final String routingParams = EncryptedPrefs.getInstance().getStringOrDefault("sd_params", null);
        if (routingParams != null) {
            fetchRoutingParams(routingParams, callback);
        } else {
            final RouterIdFetcher fetcher = new RouterIdFetcher();
            fetcher.fetchRouterIds(new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    // filteredIds is read only after the fetcher reports success; an empty or null
                    // value counts as failure because there is nothing to send as routing
                    // parameters.
                    if (!TextUtils.isEmpty(fetcher.filteredIds)) {
                        fetchRoutingParams(fetcher.filteredIds, callback);
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
                
                @Override
                public void onError(ShpException exception) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }
    
    /**
     * Register the push channels, retrying up to 3 times on failure
     **/
    public void registerChannels(final PushType pushType, final CspCallback callback) {
        // Without a client the call returns and the callback is never answered.
        if (client == null) {
            return;
        }
        if (client != null) {
            // callback must not be null here, since both outcomes call it without a check.
            MessagingApi.operations.register(client, buildChannelsPayload(pushType)).setResultCallback(new ResultCallback<MessagingEventData>() {
                @Override
                public void onResult(MessagingEventData latest) {
                    if (latest.getStatus().isSuccess()) {
                        /** Reset retry count after success **/
                        setRetryCount(0);
                        callback.onSuccess();
                    } else {
                        // Trace: failures seen with retryCount 0, 1 and 2 each retry, so one call
                        // makes at most four register requests; the fourth failure resets the
                        // count to 0 and reports onFailure.
                        if (getRetryCount() < 3) {
                            incrementRetryCount();
                            registerChannels(pushType, callback);
                            return;
                        }
                        /** Reset retry count if all attempts failed **/
                        setRetryCount(0);
                        callback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Request the service URLs for the routing parameters and fetch the push token if none is known yet
     **/
    public void fetchRoutingParams(final String routingParams, final CspCallback callback) {
        // The values put here are strings under fixed keys, so the catch only logs and the request
        // is still sent with whatever was added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("application_id", appID);
            jsonObject.put("device_id_callback", "com.zenrivio.shp.deviceId");
            jsonObject.put("op", "get");
            jsonObject.put("routing_params", routingParams);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        String jsonObjectRequestBody = jsonObject.toString();
        // With no client nothing is sent and the callback never hears back.
        if (client != null) {
            DeviceApi.operations.getDeviceData(client, jsonObjectRequestBody).setResultCallback(new ResultCallback<StringAttribute>() {
                @Override
                public void onResult(StringAttribute latest) {
                    AppLogger.logWarning("result " + latest);
                    if (latest.getStatus().isSuccess()) {
                        String msg = latest.getValue();
                        if (TextUtils.isEmpty(msg)) {
                            if (callback != null){
                                callback.onFailure();
                            }
                            return;
                        }
                        // Saved as soon as the response is non-empty and before parsing, so a
                        // later loadDeviceParams reuses these parameters even if parseServiceUrls
                        // fails below.
                        EncryptedPrefs.getInstance().putString("sd_params", routingParams);
                        if (!parseServiceUrls(msg)) {
                            if (callback != null){
                                callback.onFailure();
                            }
                            return;
                        }
                        // A token already held from an earlier fetchPushToken ends the chain with
                        // success without requesting it again; otherwise fetchPushToken answers
                        // the same callback.
                        if (pushToken == null) {
                            fetchPushToken(callback);
                        } else {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    /**
     * Send acknowledgment to CSP for a push message
     **/
    public void acknowledgeNotification(String commandUniqueId, final String notificationId) {
        // Seconds since the epoch, taken before the request and sent in the event params, while
        // lastAckTime records when the response arrived.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        try {
            String payload = "{\"";
            payload = payload + "command_unique_id" + "\": " + "\"" + commandUniqueId + "\"" + ",";
            payload = payload + "\"";
            /** Current status or state of the command sent to client **/
            payload = payload + "command_status" + "\": " + "\"" + "7" + "\"" + ",";
            payload = payload + "\"";
            // Same closing step as buildChannelsPayload: the text up to the last comma gets a
            // closing brace, leaving two entries.
            payload = payload.substring(0, payload.lastIndexOf(',')) + "}";
            if (client != null) {
                MessagingApi.operations.update(client, payload).setResultCallback(new ResultCallback<MessagingErrorData>() {
                    @Override
                    public void onResult(MessagingErrorData response) {
                        AppLogger.logError("Analytics CSP updateMessage() callback onResult " + response);
                        // Set on every response, successful or not, and sent as the response-time
                        // value of the event.
                        lastAckTime = System.currentTimeMillis() / 1000;
                        String result = "Failure";
                        if (response.getStatus().isSuccess()) {
                            result = "Success";
                        }
                        boolean success = response.getStatus().isSuccess();
                        String network = null;
                        
                        // The current router's account id, when a router is known, is sent as the
                        // network value; otherwise it stays null.
                        if (RouterManager.getInstance().currentRouter != null) {
                            network = RouterManager.getInstance().currentRouter.getAccountId();
                        }
                        if (success) {
                            // A success event carries five params; the failure branch adds a sixth
                            // with the backend error code.
                            String[] params = { result, notificationId, commandUniqueId, null, timestamp};
                            EventReporter.sendEventWithResponseTime(SdkManager.getContext(), "notification_ack_csp", "SDK", "Notification", "Notification acknowledge to CSP", params, null, "Push Notificaiton received", String.valueOf(lastAckTime), null, network, null);
                        } else {
                            // Stays empty unless the response carries error info for the CSP
                            // backend, whose numeric code is then sent as text.
                            String error = "";
                            ErrorInfo cspError = response.getErrorInfo();
                            if (cspError != null && cspError.getErrorInfo(CspBackend.CSP_BACKEND) != null) {
                                error = String.valueOf((cspError.getErrorInfo(CspBackend.CSP_BACKEND).getErrorCode()));
                            }
                            String[] params = { result, notificationId, commandUniqueId, null, timestamp, error};
                            EventReporter.sendEventWithResponseTime(SdkManager.getContext(), "notification_ack_csp", "SDK", "Notification", "Notification acknowledge to CSP", params, null, "Push Notificaiton received", String.valueOf(lastAckTime), null, network, null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while building or sending reports a failure event with its message;
            // lastAckTime here is from the previous response, or 0 if none has arrived.
            String networkId = null;
            if (RouterManager.getInstance().currentRouter != null) {
                networkId = RouterManager.getInstance().currentRouter.getAccountId();
            }
            String[] params = {"Failure", notificationId, commandUniqueId, null, timestamp, "Exception while updating CSP :" +  e.getMessage()};
            EventReporter.sendEventWithResponseTime(SdkManager.getContext(), "notification_ack_csp", "SDK", "Notification", "Notification acknowledge to CSP", params, null, "Push Notificaiton received", String.valueOf(lastAckTime), null, networkId, null);
        }
    }
    
    /**
     * Seconds since the epoch at which the last acknowledgment response arrived; 0 until then.
     */
    public long lastAckTime = 0;

    /**
     * Read the service name to primary URL pairs from the response and hand them to the URL config
     **/
    public final boolean parseServiceUrls(String response) {
        // Expects a JSON array whose first object holds a urls array of objects with service_name
        // and primary_url. An empty array or a missing key throws JSONException and yields false.
        // When two entries share a service_name, the later URL replaces the earlier one in the
        // map. Otherwise the result is what ServiceUrls.loadConfig returns.
        JSONArray urlsArray;
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            urlsArray = jsonObject.getJSONArray("urls");
            Map<String, String> urlMap = new HashMap<String, String>();
            for (int i = 0; i < urlsArray.length(); i++) {
                urlMap.put(urlsArray.getJSONObject(i).getString("service_name"), urlsArray
                        .getJSONObject(i).getString("primary_url"));
            }
            return ServiceUrls.loadConfig(urlMap);
        } catch (JSONException e) {
            AppLogger.logException(e);
            return false;
        }
    }
    
    /**
     * Unregister device from receiving push notifications
     **/
    public void unregisterPush() {
        if (client == null) {
            return;
        }
        if (client != null) {
            // Unregisters by application id; the result callback is empty, and pushToken and
            // client are left as they are.
            MessagingApi.operations.unregister(client, appID).setResultCallback(new ResultCallback<MessagingStatusData>() {

                @Override
                public void onResult(MessagingStatusData arg0) {
                }
            });
        }
    }

    /**
     * Initialize CSP, connecting at most 3 times
     **/
    public void initializeCsp(CspCallback callback) {
        AppLogger.logError("initializeCSPClientSDK");
        // A connected client gets success at once; the callback is not stored and the attempt
        // counter is left untouched.
        if (client != null && client.isConnected()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // Stored before connecting so connectListener can answer it; a retry from onFailure passes
        // the same callback back in.
        this.callback = callback;
        try {
            // After 3 attempts the call fails at once and resets the counter, so the next call
            // starts a new round of attempts.
            if (connectAttempts < 3) {
                connectAttempts++;
                // Each attempt builds a fresh client with both the FCM and GCM channels and the
                // device API, replacing any earlier client.
                MessagingApiBuilder buildMessagingApi = new MessagingApiBuilder(SdkManager.getContext());
                buildMessagingApi.addChannel(FcmProvider.instance);
                buildMessagingApi.addChannel(GcmProvider.instance);
                MessagingApi messagingApi = buildMessagingApi.build();
                CspApiClient.Builder builder = new CspApiClient.Builder(SdkManager.getContext());
                builder.addApi(DeviceApi.API);
                builder.addApi(messagingApi);
                builder.addConnectionListener(connectListener);
                client = builder.build();
                client.connect();
            } else {
                connectAttempts = 0;
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } catch (Exception e) {
            // connectAttempts was already incremented, so an exception while building or
            // connecting still counts toward the three attempts.
            if (callback != null) {
                callback.onFailure();
            }
            AppLogger.logException(e);
        }
    }
    
    /**
     * Get push token from CSP
     **/
    public final void fetchPushToken(final CspCallback callback) {
        if (client == null) {
            return;
        }
        if (client != null) {
            // Requests the token for appID; on success it is kept in pushToken, which getPushToken
            // returns and fetchRoutingParams checks.
            DeviceApi.operations.getToken(client, appID).setResultCallback(new ResultCallback<SessionAttribute>() {
                @Override
                public void onResult(SessionAttribute result) {
                    if (result.getStatus().isSuccess()) {
                        pushToken = result.getValue();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }
}
