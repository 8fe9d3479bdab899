/*
 * Processes incoming push messages, which are JSON strings, and keeps the scheduler's message
 * tasks in step with them. A channel handler calls handleBundleMessage or handleMessageMap, which
 * leads to onMessageReceived. That method runs Karma commands in place, stores the message in
 * CspMessageStore, and then calls sendAndAckPendingMessages. That pass forwards stored messages to
 * the registered app through sendMessageToPP and acknowledges them through ackMessage. It then
 * sets the ack task's frequency to -1 when every ack succeeded, or to the policy frequency so the
 * task retries. Routing data comes from RegistrationStore, timing comes from CspPolicyClient, and
 * the pass is synchronized on the class so two passes never walk the store at once.
 */
package app.messaging.registry;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Analytics;
import app.logging.Logger;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import app.data.CspSetup;
import app.data.DataUtils;
import app.messaging.MessagingChannel;
import app.messaging.MessagingApi;
import messaging.config.MessagingConstants;
import app.constants.CacheMode;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import karma.upload.KarmaCommandHandler;

/**
 * Holds only static helpers and the TAG constant, so all lasting state lives in CspMessageStore,
 * RegistrationStore, TaskScheduler and the policy cache.
 */
public final class MsgUtils {

    private static final String TAG = "MsgUtils";

    /**
     * Treats a missing channel as disconnected instead of failing; PendingCommandsTask hands this
     * flag to CspGetPendingCommands.
     */
    public static boolean isPushConnected() {
        MessagingChannel channel = MessagingApi.getLsChannel();
        if(channel != null){
            return channel.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Rebuilds the original message as an ack carrying ackStatus and an optional failure reason,
     * then hands it to AckSender. It returns true only when updateMessagingEvent reports success.
     * Each path logs an analytics event tagged with the app id and command id when those can be
     * read.
     */
    public static boolean ackMessage(Context context, String message, String ackStatus, String failureReason) {

        Logger.debug(TAG, "ackMessage called: " + message);

        Analytics analytics = null;

        // The context check comes first so that analytics is set on every path below that uses it.
        if (context == null)
        {
            Logger.error(TAG, "context is null");
            return false;
        }
        else
        {
            analytics = Analytics.getInstance(context);
        }

        // Add the application id as additional info
        Map<String, String> additionalInfo = new HashMap<String, String>();
        // Both extractors return "" for non-JSON input or a missing key, so such a message simply
        // gets no additionalinfo or logrefid entry.
        String appId = MsgUtils.extractAppId(message);
        if (appId != null && !appId.isEmpty())
        {
            additionalInfo.put("additionalinfo", "applicationId=" + appId);
        }

        String commandUniqueId = MsgUtils.extractCommandUniqueId(message);
        if (commandUniqueId != null && !commandUniqueId.isEmpty())
        {
            additionalInfo.put("logrefid", commandUniqueId);
        }

        String ackMessage = "";
        try
        {
            // Either caught exception leaves ackMessage as "", which skips the send and ends in
            // the failure return.
            ackMessage = MsgUtils.buildAckMessage(message, ackStatus, failureReason);
        }
        catch(JSONException e)
        {
            additionalInfo.put("responsecontext", "Could not build ack message, json exception for : " + message);
            analytics.logEvent(TAG, "#Error:Message is not acknowledged", "Message Tracking", additionalInfo);
        }
        catch(NullPointerException e)
        {
            additionalInfo.put("responsecontext", "Could not build ack message, nullpointer exception for : " + message);
            analytics.logEvent(TAG, "#Error:Message is not acknowledged", "Message Tracking", additionalInfo);
        }

        // An empty string here can only mean that building the ack failed, because buildAckMessage
        // always returns at least a JSON object.
        if(!("".equals(ackMessage)))
        {
            if(AckSender.getInstance(context).updateMessagingEvent(ackMessage, true) == true)
            {
                // Report the successful ack
                analytics.logEvent(TAG, "#PushmsgAck:Message is acknowledged", "Message Tracking", additionalInfo);
                return true;
            }
        }

        // Report the failed ack
        analytics.logEvent(TAG, "#Error:Message is not acknowledged", "Message Tracking", additionalInfo);
        return false;
    }

    /**
     * Starts from every field of the incoming message and adds command_status, plus
     * failure_message when one is given; put replaces any existing key. For example,
     * {"command_unique_id":"a1"} with status "3" becomes
     * {"command_unique_id":"a1","command_status":"3"}. Malformed input throws JSONException to the
     * caller.
     */
    public static String buildAckMessage(String message, String ackStatus, String failureMessage) throws JSONException
    {
        JSONObject ackJson = new JSONObject(message);
        ackJson.put("command_status", ackStatus);
        // Add failure message if it is there
        if(DataUtils.isNotEmpty(failureMessage))
        {
            ackJson.put("failure_message", failureMessage);
        }

        return ackJson.toString();
    }

    /**
     * Swallows every failure, whether the input is not JSON or has no application_id key, and
     * returns "". Callers therefore test for an empty string rather than catch.
     */
    public static String extractAppId(String message)
    {
        String Appid;

        try
        {
            JSONObject messageJson = new JSONObject(message);
            Appid = messageJson.getString("application_id");
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception in extractAppIdFromMessage()" + e.getMessage());
            Appid = "";
        }

        return Appid;
    }

    /**
     * Changes only a flush task that the scheduler already holds and never creates one; unlike the
     * ack variant, it always notifies the scheduler.
     */
    public static void updateFlushTaskFrequency(Context context, long frequency) {
        // If there is a scheduled flush task pending, update its frequency and notify the scheduler
        MessageFlushTask task = (MessageFlushTask)TaskScheduler.getInstance(context).findTask(TaskType.MESSAGE_FLUSH_TASK);
        if (task != null) {
            Logger.debug(TAG, "update message flush task frequency & notify scheduler");
            task.setFrequency(frequency);
            TaskScheduler.getInstance(context).notifyScheduler(context);
        }
    }

    /**
     * notifyScheduler lets a caller defer rescheduling; sendAndAckPendingMessages passes its own
     * flag through, and onMessageReceived sets it to true.
     */
    public static void updateAckTaskFrequency(Context context, long frequency, boolean notifyScheduler) {
        MessageAckTask task = (MessageAckTask)TaskScheduler.getInstance(context).findTask(TaskType.MESSAGE_ACK_TASK);
        if (task != null) {
            Logger.debug(TAG, "update message ack task frequency & notify scheduler");
            task.setFrequency(frequency);
            if(notifyScheduler) {
                // Notify scheduler to reschedule the task.
                TaskScheduler.getInstance(context).notifyScheduler(context);
            }
        }
    }

    /**
     * The default is one day in seconds: TimeUnit.SECONDS.convert(1, DAYS) gives 86400. The policy
     * value, read under a fixed policy id with cacheServerThenDefault, is used only when it is
     * positive, so a policy value of 0 or -5 still yields 86400.
     */
    public static long getAckFrequency(Context context) {
        final long defaultAckFrequency = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
        long ackFrequency = defaultAckFrequency;

        CspPolicyClient client = new CspPolicyClient(context, true);
        PolicyResponse response = client.getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheServerThenDefault);
        if (response != null && response.getPolicy() != null)
        {
            long acttivationFrequency = response.getPolicy().getSettings().getAckFrequency();
            ackFrequency = acttivationFrequency > 0 ? acttivationFrequency : defaultAckFrequency;
        }

        return ackFrequency;
    }

    /**
     * Uses the same policy lookup and 86400-second fallback as getAckFrequency but reads the flush
     * setting.
     */
    public static long getFlushFrequency(Context context) {
        final long defaultFlushFrequency = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
        long flushFrequency = defaultFlushFrequency;

        CspPolicyClient client = new CspPolicyClient(context, true);
        PolicyResponse response = client.getMergedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheServerThenDefault);
        if (response != null && response.getPolicy() != null)
        {
            long acttivationFrequency = response.getPolicy().getSettings().getFlushFrequency();
            flushFrequency = acttivationFrequency > 0 ? acttivationFrequency : defaultFlushFrequency;
        }

        return flushFrequency;
    }

    /**
     * Uses the same pattern as extractAppId: it returns "" for any parse failure or a missing
     * command_unique_id.
     */
    public static String extractCommandUniqueId(String message)
    {
        String uniqueId;

        try
        {
            JSONObject messageJson = new JSONObject(message);
            uniqueId = messageJson.getString("command_unique_id");
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception in extractUniqueIdFromMessage()" + e.getMessage());
            uniqueId = "";
        }

        return uniqueId;
    }

    /**
     * Unlike the other extractors, this one lets JSONException propagate, including for a missing
     * key. This lets sendMessageToPP abort and lets onMessageReceived merely skip the Karma check.
     */
    public static String extractCommandType(String message) throws JSONException
    {
        JSONObject messageJson = new JSONObject(message);
        return messageJson.getString("command_type");
    }

    /**
     * Returns "" when the message is not JSON or has no command_string.
     */
    public static String extractCommandString(String message)
    {
        String commandString;

        try
        {
            JSONObject messageJson = new JSONObject(message);
            commandString = messageJson.getString("command_string");
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception in extractUniqueIdFromMessage()" + e.getMessage());
            commandString = "";
        }

        return commandString;
    }

    /**
     * Consults only the first registered app id and ignores any others. It returns null when no
     * app is registered, and otherwise returns whatever the store holds for that command type,
     * which sendMessageToPP checks against "".
     */
    public static String getIntentFilter(Context context, String commandType){
        String intentFilter = null;

        RegistrationStore store = new RegistrationStore(context);
        ArrayList<String> listOfAppIDs = store.getAppIds();

        //Fetch intent and receiver names from first appid
        if(listOfAppIDs != null && !listOfAppIDs.isEmpty()) {
            String appID = listOfAppIDs.get(0);

            intentFilter = store.getIntentFilter(appID, commandType);
        } else {
            Logger.error(TAG, "GetIntent(): 0 apps registered");
            intentFilter = null;
        }

        return intentFilter;
    }

    /**
     * Lowercases with Locale.ENGLISH so the device locale cannot change the match; command must
     * not be null, or toLowerCase throws.
     */
    public static boolean isKnownCommand(String command) {
        boolean acceptedCommand = false;

        if(MessagingConstants.supportedProviders.contains(command.toLowerCase(Locale.ENGLISH)))
        {
            acceptedCommand = true;
        }

        return acceptedCommand;
    }

    /**
     * sendExplicitBroadcast
     *
     * Sends a copy of the intent explicitly to the given receiver class of this package.
     *
     * @param context Current caller context
     * @param receiverClassName Explicit broadcast reciver class name to be set in the intent
     * @param originalIntent Intent to be dispatched via the explicit broadcast.
     */
    public static void sendExplicitBroadcast(Context context, String receiverClassName, Intent originalIntent) {
        // Works on a copy so that setting the component leaves the caller's intent untouched.
        Intent intent = new Intent(originalIntent);
        // The package comes from the context, so only a receiver class inside this app's own
        // package can be targeted.
        ComponentName receiverComponentName = new ComponentName(context.getPackageName(), receiverClassName);
        intent.setComponent(receiverComponentName);
        context.sendBroadcast(intent);
    }

    /**
     * gets the callback receiver class name of the first registered app
     * @param context
     * @param commandType
     * @return receiver class name or null
     */
    public static String getCallbackReceiverName(Context context, String commandType){

        // Mirrors getIntentFilter: it reads only the first registered app id and returns null when
        // none is registered.
        String receiverName = null;
        RegistrationStore store = new RegistrationStore(context);
        ArrayList<String> listOfAppIDs = store.getAppIds();

        //Fetch intent and receiver names from first appid
        if (listOfAppIDs != null && !listOfAppIDs.isEmpty())
        {
            String appID = listOfAppIDs.get(0);
            receiverName = store.getReceiverClassName(appID, commandType);
        } else {
            Logger.error(TAG, "getCallbackReceiverName(): 0 apps registered");
            receiverName = null;
        }
        return receiverName;
    }

    /**
     * Resolves where to deliver from the message's command_type and tries a local broadcast first.
     * When no local receiver matches, it falls back to an explicit broadcast to the registered
     * receiver class. It returns true once either one is dispatched, so a false result leaves the
     * message marked unsent for the next pass.
     */
    public static boolean sendMessageToPP(Context context, String message, String channelType)
    {
        Analytics analytics = null;
        if (context == null)
        {
            Logger.error(TAG, "context is null");
            return false;
        }
        else
        {
            analytics = Analytics.getInstance(context);
        }

        Map<String, String> additionalInfo = new HashMap<String, String>();
        // For example, channelType "push" and app id "app1" give
        // "Channel=push&applicationId=app1".
        String channelInfo = "Channel=" + channelType;
        String appId = MsgUtils.extractAppId(message);
        if (appId != null && !appId.isEmpty())
        {
            channelInfo += "&applicationId=" + appId;
        }

        additionalInfo.put("additionalinfo", channelInfo);

        String commandUniqueId = MsgUtils.extractCommandUniqueId(message);
        if (commandUniqueId != null && !commandUniqueId.isEmpty())
        {
            additionalInfo.put("logrefid", commandUniqueId);
        }

        String commandType = "";
        try
        {
            // Without a command_type there is no intent filter to look up, so the message is
            // reported as unsent.
            commandType = MsgUtils.extractCommandType(message);
        }
        catch (JSONException e)
        {
            additionalInfo.put("responsecontext", "Failed to send message,failed to extract Event Id - Command Type from : " + message);
            analytics.logEvent(TAG, "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }

        String intentFilter = MsgUtils.getIntentFilter(context, commandType);

        // A null filter means no app is registered at all, while "" means the first app has no
        // filter for this command type; both cases fail, and each is logged separately.
        if (intentFilter == null)
        {
            additionalInfo.put("responsecontext", "Failed to send message to PP as intentFilter is null");
            analytics.logEvent(TAG, "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }
        else if ("".equals(intentFilter))
        {
            additionalInfo.put("responsecontext", "Failed to send message to PP as intentFilter has been blanked out (normal if you unregistered) or if register was not done with event id :" + commandType);
            analytics.logEvent(TAG, "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }

        // The filter string becomes the intent action; receivers read the payload from the
        // "message" and "channel" extras.
        Intent intent = new Intent(intentFilter);
        intent.putExtra("message", message);
        //Add the channel type
        intent.putExtra("channel", channelType);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager.sendBroadcast returns true only when at least one registered
        // receiver matched, and that result is what triggers the fallback below.
        if (broadcastManager.sendBroadcast(intent))
        {
            analytics.logEvent(TAG, "#PushmsgSent:Sent message to PP", "Message Tracking", additionalInfo);
            return true;
        }

        String receiverClassName = getCallbackReceiverName(context, commandType);
        if (DataUtils.isNotEmpty(receiverClassName))
        {
            // Success is counted once dispatched, because Context.sendBroadcast reports nothing
            // about delivery.
            MsgUtils.sendExplicitBroadcast(context, receiverClassName, intent);
            Logger.debug(TAG, "Sending message to PP via explicit broadcast");
            analytics.logEvent(TAG, "#PushmsgSent:Broadcasted message to PP via explicit receiver", "Message Tracking", additionalInfo);
            return true;
        }
        else
        {
            Logger.error(TAG, "Error:Localbroadcast failed and receiver class name does not exist");
            additionalInfo.put("responsecontext", "local receiver not registered and receiver class name does not exist");
            analytics.logEvent(TAG, "#Error:Not valid receiver class name", "Message Tracking", additionalInfo);
            return false;
        }
    }

    /**
     * onMessageReceived
     *
     * Handles a received message: stores it, then sends the unsent messages to PP
     * and acks the unacked messages.
     *
     * @param context
     * @param message
     * @param channelType
     */
    public static void onMessageReceived(Context context, String message, String channelType)
    {
        //if message is null, no point in moving on
        if (message == null) {
            Logger.error(TAG, "onMessageReceived() message is null");
            return;
        }

        // Initialise the setup unless an upgrade is pending
        if (!CspSetup.isUpgradePending(context))
        {
            // Setup is skipped while an upgrade is pending, but the message is still logged,
            // stored and processed below.
            CspSetup.init(context);
        }

        Map<String, String> additionalInfo = new HashMap<String, String>();

        // Log Analytics for message recieved
        String channelInfo = "Channel=" + channelType;
        String dataAppId = MsgUtils.extractAppId(message);
        if (dataAppId != null && !dataAppId.isEmpty())
        {
            channelInfo += "&applicationId=" + dataAppId;
        }

        additionalInfo.put("additionalinfo", channelInfo);

        String uniqueId = MsgUtils.extractCommandUniqueId(message);
        if (uniqueId != null && !uniqueId.isEmpty())
        {
            additionalInfo.put("logrefid", uniqueId);
        }

        // For analytics purpose
        additionalInfo.put("responsecontext", message);
        // The full message body is logged as responsecontext, together with the channel, app id
        // and command id.
        Analytics.getInstance(context).logEvent(TAG, "#PushmsgRecieved:onMessageReceived() - handle message - ", "Message Tracking", additionalInfo);


        // Non-Karma messages keep these defaults: ack status "3" and no failure reason.
        String finalAckStatus = "3";
        String finalfailedReason = null;
        boolean isKarmaMsg = false;

        // Check to see if it is Karma-type message
        try
        {
            // A JSONException here, such as a missing command_type, only skips the Karma branch;
            // the message is still stored and processed.
            String commandType = MsgUtils.extractCommandType(message);
            if (DataUtils.isNotEmpty(commandType) && commandType.equalsIgnoreCase("CSP-KARMA"))
            {
                String commandString = MsgUtils.extractCommandString(message);
                String applicationId = extractAppId(message);

                String failedReason = null;
                // A Karma ack starts at "8" and becomes "3" only when runCommand returns true. An
                // exception keeps "8" and records its message as the failure reason.
                String ackMsgStatus = "8";
                boolean commandAccepted = false;

                Logger.debug(TAG, "It is instru type push message. " + commandString);

                try {
                    boolean isEnterprise = false;

                    // isEnterprise stays false unless the policy for this application id, read
                    // with cacheThenDefault, yields settings.
                    CspPolicyClient customPolicyUpdater = new CspPolicyClient(context, false, true);
                    PolicyResponse response = customPolicyUpdater.getMergedPolicy(applicationId, CacheMode.cacheThenDefault);
                    if (response != null && response.getPolicy() != null && response.getPolicy().getSettings() != null) {
                        isEnterprise = response.getPolicy().getSettings().isEnterprise();
                    }

                    KarmaCommandHandler commandHandler = new KarmaCommandHandler(context, commandString, uniqueId, applicationId, isEnterprise);
                    commandAccepted = commandHandler.runCommand();
                    if (commandAccepted)
                    {
                        ackMsgStatus = "3";
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    failedReason = "Error occured in processing Karma message::" + e.getMessage();
                }

                // This flag makes the following pass skip delivery to apps entirely, so during a
                // Karma message no stored message is sent, only acked.
                isKarmaMsg = true;
                finalAckStatus = ackMsgStatus;
                finalfailedReason = failedReason;

            }
        }
        catch(JSONException e)
        {
            Logger.error(TAG, e.getMessage());
        }

        // Storing happens first because sendAndAckPendingMessages works only from what the store
        // returns; the message itself is passed along just to choose its ack values.
        CspMessageStore messageStore = new CspMessageStore(context);
        messageStore.storeMessage(message);

        // Passing the message as currentMessage limits the Karma status and failure reason to this
        // message.
        sendAndAckPendingMessages(context, channelType, true, finalAckStatus, isKarmaMsg, finalfailedReason, message);
    }

    /**
     * sendAndAckPendingMessages
     *
     * This method takes list of unacked messages & for each message
     * 1)Sends it to PP & then updates the send status
     * 2)Acks the message & then updates the ack status
     * If all msgs are acked, it sets the task's frequency to -1.
     * @param context
     */
    public static synchronized void sendAndAckPendingMessages(Context context, String channelType, boolean notifyScheduler, String ackStatus, boolean isKarmaMsg, String failureMessage)
    {
        // Passes no current message, so every unacked message is acked with the given ackStatus
        // and failureMessage.
        sendAndAckPendingMessages(context, channelType, notifyScheduler, ackStatus, isKarmaMsg, failureMessage, null);
    }

    // currentMessage is the message that ackStatus and failureMessage belong to, or null.
    private static synchronized void sendAndAckPendingMessages(Context context, String channelType, boolean notifyScheduler, String ackStatus, boolean isKarmaMsg, String failureMessage, String currentMessage)
    {
        // Stays true only if every ack succeeds, including when the list is empty, and that
        // outcome decides the ack task's frequency.
        boolean treated = true;

        CspMessageStore store = new CspMessageStore(context);

        if (!isKarmaMsg) {
            List<String> unsentMsgsList = store.getMessagesToSend();

            for (String message : unsentMsgsList) {
                // A failed send only logs; updateSendStatus is skipped, so the message stays in
                // the store's unsent set for a later pass.
                if (MsgUtils.sendMessageToPP(context, message, channelType)) {
                    //update the send status
                    store.updateSendStatus(message, true);
                } else {
                    Logger.error(TAG, "sendAndAckPendingMessages() Failed to send message to PP");
                }
            }
        }

        //Gather all unacked messages & try acking them again
        List<String> unackedMessages = store.getUnackedMessages();

        // The message that started this pass is acked with this call's ackStatus and
        // failureMessage; older ones are acked with "3". Without a current message, every one
        // gets this call's values.
        for (String message : unackedMessages) {
            // For example, with current message M sent at status "8" with reason R, M gets "8" and
            // R while an older unacked N gets "3" and null. With no current message, both get the
            // caller's values. Matching is by string equality, so an identical duplicate payload
            // gets the current message's values too.
            boolean isCurrent = currentMessage == null || message.equals(currentMessage);
            if (ackMessage(context, message, isCurrent ? ackStatus : "3", isCurrent ? failureMessage : null)) {
                store.updateAckStatus(message, true);
            } else {
                Logger.info(TAG, "sendAndAckPendingMessages() Could not perform ack call");
                // One failed ack is enough to switch the ack task to the policy frequency, 86400
                // seconds by default, so the periodic task retries.
                treated = false;
            }
        }

        // If all messages are acked, set the ack task frequency to -1.
        if (treated) {
            // Nothing is left to ack, so the frequency is set to -1.
            updateAckTaskFrequency(context, -1, notifyScheduler);
        }
        else {
            // If the ack failed, then let the periodic task to retry the ack.
            updateAckTaskFrequency(context, getAckFrequency(context), notifyScheduler);
        }
    }

    /**
     * On push token refresh, sets a short retry frequency on the channel task
     * and notifies the scheduler
     **/
    public static void handleTokenRefresh(Context context) {

        Logger.info(TAG, "Handling token refresh");

        TaskScheduler scheduler = TaskScheduler.getInstance(context);

        CspChannelTask channelTask = (CspChannelTask)scheduler.findTask(TaskType.CHANNEL_TASK);
        if (channelTask != null)
        {
            Logger.info(TAG, "Notifying channel task");
            // TimeUnit.SECONDS.convert(5, SECONDS) is simply 5, so the channel task retries after
            // 5 seconds, and the scheduler is notified only when that task exists.
            channelTask.setRetryFrequency(TimeUnit.SECONDS.convert(5, TimeUnit.SECONDS));
            scheduler.notifyScheduler(context);
        }
    }

    /**
     * handleMessage
     *
     * Helper function to handle the incoming message from its any of the channels
     *
     * @param context
     * @param from sender of the message
     * @param remoteData data holding the message under the "Message" key
     * @param channelType
     */
    public static void handleBundleMessage(Context context, String from, Bundle remoteData, String channelType) {
        // Both from and remoteData must be present, although from is not used otherwise; a missing
        // "Message" entry yields null, which onMessageReceived logs and drops.
        if ((from == null) || (remoteData == null)) {
            Logger.error(TAG, "handleMessage - from or remoteData null");
            return;
        }

        MsgUtils.onMessageReceived(context, remoteData.getString("Message"), channelType);
    }

    /**
     * handleMessage
     *
     * Helper function to handle the incoming message from its any of the channels
     * Other API for WNS
     * @param context
     * @param remoteData
     * @param channelType
     */
    public static void handleMessageMap(Context context, Map<String, String> remoteData, String channelType) {
        // check if we have data, if we received some, then handle it
        if ((remoteData != null) && (!remoteData.isEmpty())) {
            // A null or empty map is ignored without logging; a map lacking the case-sensitive
            // "Message" key passes null, which onMessageReceived rejects.
            MsgUtils.onMessageReceived(context, remoteData.get("Message"),
                    channelType);
        }
    }
}
