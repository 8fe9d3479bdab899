package app.messaging.registry;

import android.content.Context;

import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import app.core.BasePolicyClient;
import app.core.SdkManager;
import app.core.TelemetryFacade;
import app.concurrent.BackgroundExecutor;
import app.data.CspSetup;
import app.data.DataUtils;
import app.logging.Analytics;
import app.logging.Logger;
import app.error2.ErrorInfo;
import app.messaging.ChannelProvider;
import app.messaging.MessagingApi;
import app.messaging.MessagingChannel;
import messaging.records.MessagingErrorData;
import messaging.records.MessagingEventData;
import messaging.records.MessagingStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements the messaging functionalities of the CSP SDK.
 */
public class AckSender extends BasePolicyClient {
    /**
     * Passed as the tag to every Logger and Analytics call in this class; getTag exposes it to the
     * anonymous runnables.
     */
    public static final String tag = "a";

    /**
     * Created only in getInstance. Until then, or once it is shut down, runOnExecutor drops tasks
     * with a log line instead of running them.
     */
    public static ThreadPoolExecutor executor;
    public static Context appContext;
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    public static volatile AckSender instance = null;

    /**
     * @param context
     */
    public AckSender(Context context) {
        // appContext is static, so each construction replaces the context that every instance and
        // every queued runnable uses.
        appContext = context;
        appId = "msgapi";
        sourceName = "messaging";
    }

    /**
     * Returns the shared instance, creating it and its executor on first use.
     * @param context Context object...
     * @return the shared instance
     */
    public static AckSender getInstance(Context context) {
        // The second null check inside the lock stops two racing first callers from both creating
        // an instance and a pool. Once an instance exists, the context passed by later callers is
        // ignored.
        if (instance == null) {
            synchronized (AckSender.class) {
                if (instance == null) {
                    instance = new AckSender(context);
                    // The 10-thread pool is created only here, with the first instance;
                    // constructing AckSender directly does not create it.
                    executor = BackgroundExecutor.newThreadPool(10, "SDK API Thread Pool");
                }
            }
        }
        return instance;
    }

    public static String getTag() {
        return tag;
    }

    public static Context getAppContext() { return appContext; }

    /**
     * Request and fetch a new/updated token.
     * @param regRequest CspRegistrationRequest object
     * @param channelHandler MessagingChannel object
     * @return null or token
     */
    public final String fetchToken(CspRegistrationRequest regRequest, MessagingChannel channelHandler) {
        String token = null;

        // With no handler, null is returned before the registration store is touched.
        if ( channelHandler == null) {
            return null;
        }

        // The timeout is passed through as a string; only the LS branch of requestToken hands it
        // to the channel.
        token = requestToken(regRequest.getChannels(), regRequest.getAppId(),
                regRequest.getTimeout(), channelHandler);

        return token;
    }

    /**
     * Registers the channel with its keys and stores the resulting token.
     *
     * @param channelInfo A styled string that identifies the channel (pre-defined by core JAR).
     * @param appId Application package name.
     * @param timeout the timeout interval in seconds that the caller will wait for channel
     *                    registration to complete
     * @return the token, or null
     */
    public final String requestToken(String channelInfo, String appId, String timeout, MessagingChannel channelHandler) {
        String token = null;
        HashMap<String, String> channelKeys = null;
        if (channelHandler==null) {
            return null;
        }
        // LS gets its keys from the caller (app id and timeout) rather than from the key store.
        // Any other name leaves channelKeys null so that the stored keys are loaded below. The
        // match ignores case.
        if (channelInfo.equalsIgnoreCase("LS")) {
            channelKeys = new HashMap<String, String>();
            // Pass appId and timeout to the channel
            channelKeys.put("appid", appId);
            channelKeys.put("timeout", timeout);
        }

        // Step 1
        ChannelProvider channelKeyProvider = channelHandler.getChannelProvider();

        // Get the keys
        if (channelKeys == null && channelKeyProvider != null) {
            // Reached only for non-LS channels that have a provider. Without a provider,
            // channelKeys stays null, register is skipped and the token stays null.
            CspGetChannelKeys getKeyStore = new CspGetChannelKeys(appContext);
            HashMap<String, HashMap<String, String>> channelSettings = channelKeyProvider.getChannelSettings(appContext);
            ArrayList<String> channelNames = channelKeyProvider.getChannelNames();
            channelKeys = getKeyStore.getChannelKeys(appId, channelInfo, channelSettings, channelNames);
        }

        // Step 2
        // Call channel's register and passes (back) keys
        if (channelKeys != null) {
            // A connected LS channel already has a cached token, so register is skipped. The empty
            // token then makes step 3 fall back to the stored one.
            if ((channelInfo.equalsIgnoreCase("LS"))
                    && (channelHandler.isConnected()))
            {
                // isConnected indicates that there is already a token cached for the channel,
                // we don't need to fetch and store it again to disk.
                token = "";
            } else {
                token = channelHandler.register(appContext, channelKeys);
            }
        }

        // Step 3
        // Save the token in store
        RegistrationStore regStore = new RegistrationStore(appContext);
        // Runs even when the token is null or empty, that is when registration was skipped or
        // returned nothing. The channel name is passed upper-cased.
        regStore.updateToken(channelInfo.toUpperCase(), token, appId);

        // If token is empty, try fetching from registration store
        if ((!DataUtils.isNotEmpty(token))) {
            String regToken = regStore.getToken(appId, channelInfo);
            if (DataUtils.isNotEmpty(regToken)) {
                token = regToken;
            }
        }

        return token;
    }

    /**
     * Retrieves tokens for the given list of channels.
     *
     * @param appId
     * @param channels
     * @return a map of channels and corresponding tokens
     */
    public HashMap<String, String> fetchTokens(String appId, List<String> channels) {
        // Channels with no handler, and channels whose token is null, are left out. The map may
        // therefore be smaller than the list, or empty.
        HashMap<String, String> channelTokens = new HashMap<String, String>();
        for (String channelName: channels) {
            MessagingChannel channelHandler = getChannelHandler (channelName);
            if (channelHandler == null) {
                continue;
            }

            CspRegistrationRequest regRequest =  new CspRegistrationRequest();
            regRequest.setAppId(appId);
            regRequest.setChannels(channelName);
            String token = fetchToken(regRequest, channelHandler);
            if (token != null) {
                channelTokens.put(channelName, token);
            }
        }
        return channelTokens;
    }

    /**
     * Run the task on a separate thread using the default executor.
     * @param task
     */
    public final void runOnExecutor(Runnable task) {
        // A dropped task is never run inline, so the callback inside it is never notified.
        if ((executor != null) && (!executor.isShutdown())) {
            executor.submit(task);
        } else {
            Logger.error(tag, "Executor service is null or not started");
        }
    }

    /**
     *  
     * @param csRegistrationData String : Registration data 
     * @param registrationCb MessagingEventData : payload to send back to callback
     */
    public void registerMessaging (final String csRegistrationData, final MessagingEventData registrationCb) {

        runOnExecutor(new Runnable() {

            @Override
            public void run() {
                boolean isRegistered = false;
                HashMap<String, String> messageAdditionalDetails = new HashMap<String, String>();

                // Empty input fails at once with INVALID_INPUT and never reaches
                // registerMessagingSync.
                if(!DataUtils.isNotEmpty(csRegistrationData)) { // check for invalid input
                    registrationCb.setErrorInfo(SdkManager.createUploadRecord(ErrorType.INVALID_INPUT,"Invalid Input"));
                    registrationCb.setSuccess(false);
                    registrationCb.setCompleted(true);

                    messageAdditionalDetails.put("responsecontext", "Failed to register messaging, invalid input provided.");
                    Analytics.getInstance(getAppContext()).trackEvent(getTag(), "#Error:RegisterMessaging Failed",
                            "Message Tracking", messageAdditionalDetails);
                }
                else {
                    // An EnrollmentException leaves isRegistered false. Its ErrorInfo, when
                    // present, is copied to the callback.
                    try {
                        // Now register messaging with this payload.
                        isRegistered = registerMessagingSync(csRegistrationData);
                    } catch (EnrollmentException e) {
                        Logger.error(getTag(), e.getMessage());
                        if (e.getErrorInfo() != null) {
                            registrationCb.setErrorInfo(e.getErrorInfo());
                        }
                    }

                    // Ensures a failed result always carries an ErrorInfo. UNKNOWN is used when
                    // the exception had none, or when registration returned false without
                    // throwing.
                    if ((!isRegistered) &&  (registrationCb.getErrorInfo() == null)) {
                        registrationCb.setErrorInfo((SdkManager.createUploadRecord(ErrorType.UNKNOWN,
                                "Unknown error occurred while registering message")));
                    }

                    registrationCb.setSuccess(isRegistered);

                    // Set completed flag
                    registrationCb.setCompleted(true);
                }

                // Now notify the call back with status
                SdkManager sdkManager = SdkManager.getInstance(getAppContext());

                // Notify the callback.
                sdkManager.notifyResult(registrationCb);
            }
        });
    }

    /**
     *
     * @param appIdToUregister String : App ID to unregister
     * @param statusCallback MessagingStatusData : Payload to pass (back) to application callback 
     */
    public void unregisterMessaging (final String appIdToUregister, final MessagingStatusData statusCallback) {
        runOnExecutor(new Runnable() {

            @Override
            public void run() {
                boolean result = false;

                // Validity here is decided by CspSetup.isValidString, not by the isNotEmpty check
                // used by the other async calls.
                if (!CspSetup.isValidString(appIdToUregister)) {
                    statusCallback.setErrorInfo((SdkManager.createUploadRecord(ErrorType.INVALID_INPUT,"Invalid Input")));
                    statusCallback.setSuccess(false);
                }
                else {
                    // A null channel means every channel registered for the app is unregistered.
                    result =  unregisterMessagingSync(appIdToUregister, null);

                    if (!result) {
                        statusCallback.setErrorInfo((SdkManager.createUploadRecord(ErrorType.CLIENTAPI,"API Failed")));
                    }

                    statusCallback.setSuccess(result);
                }

                // Set the flag that we're completed.
                statusCallback.setCompleted(true);

                // Notify sdk that we've completed our task.
                SdkManager sdkManager = SdkManager.getInstance(getAppContext());

                // Notify the callback.
                sdkManager.notifyResult(statusCallback);
            }
        });
    }

    /**
     * Sends an event update asynchronously.
     *
     * @param updateMessageBody String
     * @param messageCallBack MessagingErrorData : Payload to pass (back) to application callback
     */
    public void updateMessagingEventAsync(final String updateMessageBody,
                                       final MessagingErrorData messageCallBack) {
        runOnExecutor(new Runnable() {

            @Override
            public void run() {

                boolean result = false;

                if (!DataUtils.isNotEmpty(updateMessageBody)) {
                    messageCallBack.setErrorInfo((SdkManager.createUploadRecord(ErrorType.INVALID_INPUT,"Invalid Input")));
                    messageCallBack.setSuccess(false);
                }
                else {
                    // Always sends with serialization on, so the body is treated as JSON.
                    result = updateMessagingEvent(updateMessageBody, true /* using serializer*/);
                    if (!result) {
                        messageCallBack.setErrorInfo((SdkManager.createUploadRecord(ErrorType.CLIENTAPI,"API Failed")));
                    }

                    messageCallBack.setSuccess(result);
                }

                // Set the flag.
                messageCallBack.setCompleted(true);

                // Notify sdk that we've completed our task.
                SdkManager sdkManager = SdkManager.getInstance(getAppContext());

                // Notify the callback.
                sdkManager.notifyResult(messageCallBack);
            }
        });
    }


    /**
     * Registers the requested channel, then refreshes the tokens of every other channel stored for
     * the app and writes them all in one updateChannelInfo call. It throws when the channel has no
     * handler, is unavailable, or yields a null token. It returns false only when
     * updateChannelInfo fails.
     */
    public final boolean registerChannel(CspRegistrationRequest regRequest) throws EnrollmentException {

        ErrorInfo lastError = null;

        // Registration (1)
        MessagingChannel channelHander = getChannelHandler (regRequest.getChannels());
        if (channelHander == null) {
            lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI,
                    "RegisterMessaging() - Channel handler is null for channel :" + regRequest.getChannels());
            throw new EnrollmentException("RegisterMessaging() failed", lastError);
        }

        if (channelHander.checkAvailable(appContext) == false) {
            // re-fetch lastError as it may have been updated with checkAvailable
            lastError = channelHander.getLastError();
            throw new EnrollmentException("RegisterMessaging() unable to proceed", lastError);
        }

        // Registration (3) - refresh token for the requesting channel
        String csrToken = fetchToken(regRequest, channelHander);

        // making sure we have a token to register
        if (csrToken == null) {
            // Only null is rejected here; an empty token still goes into the map.
            lastError = channelHander.getLastError();
            throw new EnrollmentException("RegisterMessaging() token is null or empty", lastError);
        }

        HashMap<String, String> channelTokenMap = new HashMap<String, String>();

        // This key is upper-cased, while the other channels below are keyed by their name as
        // stored.
        channelTokenMap.put(regRequest.getChannels().toUpperCase(), csrToken);

        // get all channels for the application id and fetch their tokens
        List<String> channels = getChannels(regRequest.getAppId());
        if (channels != null) {
            for (String channelName : channels) {
                // The match ignores case so that the requested channel is not fetched twice.
                if (channelName.equalsIgnoreCase(regRequest.getChannels())) {
                    // Already processed channel
                    continue;
                }
                MessagingChannel channelObj = getChannelHandler (channelName);
                // A stored channel with no known handler is deleted from both stores rather than
                // kept.
                if (channelObj == null) {
                    Logger.info(tag, "Deleting old channel detail because it is null:" + channelName);
                    deleteChannelData(regRequest.getAppId(), channelName);
                    continue;
                }
                CspRegistrationRequest regRequestNew =  new CspRegistrationRequest();
                regRequestNew.setAppId(regRequest.getAppId());
                regRequestNew.setChannels(channelName);
                String token = fetchToken(regRequestNew, channelObj);
                if (token != null) {
                    channelTokenMap.put(channelName, token);
                }
            }
        }

        ChannelInfoUpdater channelInfoUpdater = new ChannelInfoUpdater(appContext);

        boolean isSuccess = channelInfoUpdater.updateChannelInfo(channelTokenMap);

        // If success is false, call validate so that previous state can be
        // checked and valid responses can be sent back
        if (!isSuccess) {
            channelHander.validate(appContext, regRequest.getAppId());
        }

        return isSuccess;
    }

    /**
     * Allow user to unregister one/more channels from CSP Messaging.
     * @param appIdToUregister String : App ID to unregister
     * @param channelToUnregister String : Channel to unregister
     * @return boolean true for success. Otherwise false.
     */
    public boolean unregisterMessagingSync(String appIdToUregister, String channelToUnregister) {
        // telemetry
        TelemetryFacade metric = new TelemetryFacade();

        // finally flushes the metric on every exit, including exceptions. Success is marked only
        // when unregisterChannels returned true.
        try { // Any cpu time from here on
            // Set App info.
            metric.setAppInfo(appIdToUregister, sourceName, appId, "CSPMessagingClientImpl.UnregisterMessagingSync");

            // track
            metric.trackMetric("CSPMessagingClientImpl.UnregisterMessagingSync", 0L);

            boolean isSuccess = unregisterChannels(appIdToUregister, false, channelToUnregister);

            if (isSuccess == true) {
                metric.setSuccess(true);
            }

            return isSuccess;
        }
        finally {
            // Flush results.
            metric.flush();
        }
    }

    /**
     * Sends an event update.
     *
     * @param szEvent String : Event as json string to switch to new or key value pairs serialized
     * @param fSerialize boolean : Event is json (if true) or key value pairs (if false)
     * @return boolean true for success. Otherwise false.
     */
    public boolean updateMessagingEvent(String szEvent, boolean fSerialize) {
        // telemetry
        TelemetryFacade metric = new TelemetryFacade();

        try { // Any cpu time from here on

            // A null or empty event skips the telemetry setup, logs, and returns false; the metric
            // is still flushed.
            if ((szEvent != null) && (!szEvent.isEmpty())) {
                // Set App info.
                final String applicationId = "00000000-0000-0000-0000-000000000000";
                metric.setAppInfo(applicationId,sourceName, appId, "CSPMessagingClientImpl.UpdateMessagingEventSync");

                // track
                metric.trackMetric("CSPMessagingClientImpl.UpdateMessagingEventSync", szEvent.length());

                UpdateMessageSender msgSender = new UpdateMessageSender(appContext);
                boolean success = msgSender.sendUpdateMessage(szEvent, fSerialize);
                metric.setSuccess(success);

                return success;
            }

            Logger.error(tag, "szEvent: empty.");
        }
        finally {
            // Flush results.
            metric.flush();
        }
        return false;
    }

    /**
     * Validates each matching channel, then rebuilds channel info from the channels read back
     * afterwards. fDeleted holds the result of the last channel validated. It stays false when the
     * app has no channels, none matches, or none has a handler.
     */
    public final boolean unregisterChannels (String szAppId, boolean fCloudDelete, String channelToUnregister) {
        List<String> channels = getChannels(szAppId);
        boolean fDeleted = false;

        if (channels != null && !channels.isEmpty()) {
            for(String szChannel : channels) {
                // filter on channel name if necessary
                if (channelToUnregister != null) {
                    if (!szChannel.equalsIgnoreCase(channelToUnregister)) {
                        continue;
                    }
                }

                Logger.info(tag,
                        "unregistering channel: " + szChannel + " in app" + szAppId + " from messaging.");

                MessagingChannel channelHander = getChannelHandler(szChannel);
                if (channelHander == null) {
                    continue;
                }
                fDeleted = channelHander.validate(appContext, szAppId);
                Logger.info(tag,
                        "unregister status for channel: " + szChannel + " in app" + szAppId + " from messaging is." + fDeleted);
            }
            // Flushing is switched off only when all channels were targeted or the app had exactly
            // one. Removing one channel out of several leaves flushing running.
            if (fDeleted && (channelToUnregister == null || channels.size() == 1)) {
                // Set flush task frequency to non-existent so that flush will not be performed
                MsgUtils.updateFlushTaskFrequency(appContext, -1L);
            }

            // Read again after validation so that the update reflects the store as it now stands.
            List<String> existingMessagingchannels = getChannels(szAppId);
            HashMap<String, String> channelTokenMap = new HashMap<String, String>();

            if (existingMessagingchannels != null) {
                channelTokenMap = fetchTokens(szAppId, existingMessagingchannels);
            }

            // An empty map skips updateChannelInfo, so when no channel is left, no update is sent.
            if (channelTokenMap != null && !channelTokenMap.isEmpty()) {
                ChannelInfoUpdater channelInfoUpdater = new ChannelInfoUpdater(appContext);
                channelInfoUpdater.updateChannelInfo(channelTokenMap);
            }
        }
        return fDeleted;
    }

    /**
     * Deletes customer's registration data.
     * @param appId the application id
     * @param channel the channel id
     */
    public final void deleteChannelData(String appId, String channel) {
        ChannelClient channelKeyStore =  new ChannelClient(appContext);

        // The two deletes are independent: a failure in the first does not stop the second, and
        // failures are only logged.
        if (channelKeyStore.delete(appId, channel)) {
            Logger.info(tag,"::delete() succeeded, appid= " + appId);
        } else {
            Logger.error(tag,"::delete() failed, appid= "+ appId);
        }

        RegistrationStore registrationStore =  new RegistrationStore(appContext);

        // Registration rows are addressed by the upper-cased channel name.
        if (registrationStore.deleteRegistration(appId, channel.toUpperCase())) {
            Logger.info(tag,"::delete() succeeded, appid= " + appId);
        } else {
            Logger.error(tag,"::delete() failed, appid= "+ appId);
        }
    }

    /**
     * Stores the registration info and registers the requested channel.
     *
     * @param szRegObj registration info as json string
     * @return true on success, otherwise false
     */
    public boolean registerMessagingSync(String szRegObj) throws EnrollmentException {
        boolean isRegistered = false;

        // Track app dev is alive and that the start function was called.
        TelemetryFacade metric = new TelemetryFacade();

        try { // track any time from here onwards.
            CspRegistrationRequest regRequest =  new CspRegistrationRequest();
            HashMap<String, String> messageAdditionalDetails = new HashMap<String, String>();
            // A failed load throws before the telemetry app info is set; finally still flushes the
            // metric.
            if (!regRequest.load(szRegObj)) {
                Logger.error(tag, "RegisterMessaging() loading regInfo json failed.");

                messageAdditionalDetails.put("responsecontext", "Failed to register messaging, loading regInfo json failed.");
                Analytics.getInstance(appContext).trackEvent(tag, "#Error:RegisterMessaging Failed", "Message Tracking", messageAdditionalDetails);

                ErrorInfo lastError = SdkManager.createUploadRecord(ErrorType.INVALID_INPUT,
                        "Invalid regInfo JSON =" + szRegObj);
                throw new EnrollmentException("Invalid regInfo JSON", lastError);
            }

            // Set app information
            metric.setAppInfo(regRequest.getAppId(), sourceName, appId, "CSPMessagingClientImpl.RegisterMessagingSync");

            // Track what the user is trying to do
            metric.trackMetric("CSPMessagingClientImpl.RegisterMessagingSync", szRegObj.length());

            // Step 1
            RegistrationStore regStore = new RegistrationStore(appContext);

            // The registration is saved first, and a failure here throws before any channel is
            // contacted.
            if (! regStore.saveRegistration(regRequest)) {
                Logger.error(tag, "RegisterMessaging() - CSP storing registration info failed.");

                messageAdditionalDetails.put("responsecontext", "Failed to register messaging, CSP storing registration info failed.");
                Analytics.getInstance(appContext).trackEvent(tag, "#Error:RegisterMessaging Failed", "Message Tracking", messageAdditionalDetails);

                ErrorInfo lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI,
                        "RegisterMessaging() - CSP storing registration info failed.");
                throw new EnrollmentException("CSP storing registration info failed", lastError);
            }
            // Sync pending commands for registered channels
            syncRegistration();

            // register channel
            isRegistered = registerChannel(regRequest);
            // The flush frequency is restored only on success, undoing the -1 that
            // unregisterChannels may have set.
            if (isRegistered) {
                // Update the frequency of the flush task
                MsgUtils.updateFlushTaskFrequency(appContext, MsgUtils.getFlushFrequency(appContext));
            } else {
                messageAdditionalDetails.put("responsecontext", "Failed to register messaging: API Failed.");
                Analytics.getInstance(appContext).trackEvent(tag, "#Error:RegisterMessaging Failed", "Message Tracking", messageAdditionalDetails);
            }
            metric.setSuccess(isRegistered);
        }
        finally {
            metric.flush();
        }
        return isRegistered;
    }

    /**
     * Requests a new token for every stored channel of the app. The whole map is pushed to channel
     * info only if at least one token is new or differs from the stored one.
     */
    public void refreshTokens(String szAppId) {
        List<String> channels = getChannels(szAppId);
        Logger.info(tag, "Got registered channels :" + channels);

        if (channels != null && !channels.isEmpty()) {
            boolean tokenChanged = false;
            HashMap<String, String> channelTokenMap = new HashMap<String, String>();
            for (String channel: channels) {
                Logger.info(tag, "Processing for channel :" + channel);
                MessagingChannel channelObj = getChannelHandler (channel);
                if (channelObj == null) {
                    Logger.info(tag, "Could not get channel handler object :" + channel);
                    continue;
                }

                RegistrationStore regStore =  new RegistrationStore(appContext);

                // Must be read before requestToken, because requestToken writes the new token to
                // the store.
                String oldToken = regStore.getToken(szAppId, channel);
                String token = requestToken(channel, szAppId, "", channelObj);

                Logger.info(tag, "Token from db :" + (DataUtils.isNotEmpty(oldToken) ? "<present>" : "<empty>"));
                Logger.info(tag, "New token from api :" + (DataUtils.isNotEmpty(token) ? "<present>" : "<empty>"));

                // An empty new token is left out of the map and never counts as a change.
                if ((DataUtils.isNotEmpty(token))) {
                    if (!DataUtils.isNotEmpty(oldToken) || !(token.equals(oldToken))) {
                        // Ack with new token
                        Logger.warning(tag, "***There is a token change*** for " + channel);
                        tokenChanged = true;
                    }
                    // Unchanged tokens are added too, so the update carries every channel, not
                    // only the changed ones.
                    channelTokenMap.put(channel, token);
                }
            } // end channel for

            if (tokenChanged) {
                Logger.info(tag, "Token change happened. Updating channel info");
                ChannelInfoUpdater channelInfoUpdater = new ChannelInfoUpdater(appContext);
                channelInfoUpdater.updateChannelInfo(channelTokenMap);
            }
        } // end if channels != null
    }


    /**
     * Matches after trimming and ignoring case. Unknown names return null, which callers treat as
     * an unsupported channel; a null name throws.
     */
    public final MessagingChannel getChannelHandler(String szChannel) {
        MessagingChannel channelHandler = null;

        if (szChannel.trim().equalsIgnoreCase("GCM")) {
            channelHandler = MessagingApi.getGcmChannel();
        } else if (szChannel.trim().equalsIgnoreCase("FCM")) {

            channelHandler = MessagingApi.getFcmChannel();
        }else if (szChannel.trim().equalsIgnoreCase("LS")) {
            channelHandler = MessagingApi.getLsChannel();
        }
        else if (szChannel.trim().equalsIgnoreCase("BAIDU")) {
            channelHandler = MessagingApi.getBaiduChannel();
        }

        return channelHandler;
    }

    public final List<String> getChannels(String appId) {
        RegistrationStore regStore =  new RegistrationStore(appContext);
        return regStore.getChannelNames(appId);
    }


    // Sync pending commands whenever the registration changes in the SDK.
    public final void syncRegistration() {
        // Runs on the pool, so registerMessagingSync goes on without waiting for the pending
        // commands.
        runOnExecutor(new Runnable() {

            @Override
            public void run() {
                // A separate client carrying the same source name and app id that the constructor
                // sets.
                BasePolicyClient policy = new BasePolicyClient();

                // Set some defaults for telemetry
                policy.setSourceName("messaging");
                policy.setAppId("msgapi");

                // Get pending commands
                CspGetPendingCommands.getInstance(getAppContext()).doGetPendingData(
                        MsgUtils.isPushConnected(), false, policy);
            }
        });
    }
}
