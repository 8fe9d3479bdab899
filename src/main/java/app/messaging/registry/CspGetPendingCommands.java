/*
 * Pulls pending commands from the command tracker server and dispatches each one.
 * `doGetPendingData` resolves the client id and the service endpoint, builds the request URL and
 * calls `requestPendingCommands`. That method issues the HTTP GET, parses the body and hands it to
 * `processPendingResponse`. `processPendingResponse` validates `next_call_on` and passes each
 * command to `MsgUtils.onMessageReceived`. It then either fetches again through `doGetPendingData`
 * when `more_commands` is "true", or reschedules the pending commands task. One instance is shared
 * process-wide, and its `lastError` holds the most recent HTTP failure for `getLastError`.
 */
package app.messaging.registry;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import app.identity.ClientIdProvider;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.HttpException;
import app.constants.PolicyType;
import app.core.BasePolicyClient;
import app.data.DeviceUtils2;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;
import policy.url.HttpClient;
import app.logging.Analytics;
import app.logging.Logger;

/**
 * Polls the server for pending commands and processes the received messages.
 */
public class CspGetPendingCommands {
  public static final String TAG = CspGetPendingCommands.class.getSimpleName();
  /**
   * Volatile so the double-checked locking in `getInstance` never hands another thread a partly
   * built instance.
   */
  public static volatile CspGetPendingCommands instance = null;
  public Context context;
  /**
   * Written only on HTTP failures and never cleared on success, so it may still describe an
   * earlier failed call.
   */
  public ErrorInfo lastError;

  /**
   * Only the first caller's context is kept; contexts passed on later calls are ignored.
   */
  public static CspGetPendingCommands getInstance(Context context) {

    if (instance == null) {
      synchronized (CspGetPendingCommands.class) {
        if (instance == null) {
          instance = new CspGetPendingCommands(context);
        }
      }
    }
    return instance;
  }

  public CspGetPendingCommands(Context context) {
    this.context = context;
    Executors.newFixedThreadPool(1);
  }

  /**
   * get the error object returned in the response.
   */
  public ErrorInfo getLastError() {
    return lastError;
  }

  /**
   * Parses the pending commands response.
   * 
   * @param pendingCmds - response string contain commands
   * @return parsed JSON, or an empty object if the response is not valid JSON
   */
  public JSONObject parseResponse(String pendingCmds) {
    // On invalid JSON an empty object is returned. `processPendingResponse` then fails on the
    // missing `more_commands` key and returns false.
    JSONObject response = new JSONObject();
    try {
      response = new JSONObject(pendingCmds);
    } catch (JSONException e) {
      HashMap<String,String> reportMap = new HashMap<String, String>();
      reportMap.put("additionalinfo", "Channel=PENDING");
      reportMap.put("responsecontext", pendingCmds);
      // Send log to analytics
      Analytics.getInstance(context).trackEvent(TAG, "#ErrorRespone:Invalid JSON received",
              "Message Tracking", reportMap);
    }

    return response;
  }

  /**
   * Requests the pending commands from the given url and processes the response.
   */
  public final boolean requestPendingCommands(String url, boolean updateRetryFreq){
    BasePolicyClient requestInfo = new BasePolicyClient();
    requestInfo.setModule("messaging");
    requestInfo.setOperation("getpendingcmd = ");
    HttpClient sc = new HttpClient(context, "00000000-0000-0000-0000-000000000000", PolicyType.SERVER_COMMAND_TRACKER.toString());
    sc.setCaller(requestInfo);
    String serverResponse;
    try{
        serverResponse = sc.get(url, "00000000-0000-0000-0000-000000000000").getBody();
        // A null or empty body falls through to return false without setting `lastError`.
        if ((serverResponse != null) && (!serverResponse.isEmpty())) {
          Logger.logInfo(TAG, " ---  getpending response is -    " + serverResponse);
          JSONObject pendingCmds = parseResponse(serverResponse);
          return processPendingResponse(pendingCmds, updateRetryFreq);
        }
      } catch (HttpException e) {
        HashMap<String,String> reportMap = new HashMap<String, String>();
        reportMap.put("additionalinfo", "Channel=PENDING");
        reportMap.put("responsecontext", e.getMessage());
        // Send log to analytics
        Analytics.getInstance(context).trackEvent(TAG, "#ErrorRespone: HttpFailure",
                "Message Tracking", reportMap);

        // An error built from the last HTTP response is preferred. Otherwise a bare `NETWORK`
        // error is recorded when the message mentions "Network Error". If neither applies,
        // `lastError` keeps its previous value.
        if (sc.getLastResponse() !=null) {
          lastError = ErrorFactory.createNetworkError(sc.getLastResponse(),
                  "00000000-0000-0000-0000-000000000000", PolicyType.SERVER_COMMAND_TRACKER.toString());
        }
        else if(e.getMessage().contains("Network Error")) {
          lastError = new ErrorInfo();
          lastError.setStatus(ErrorType.NETWORK);
        }
      }
    return false;
  }

  /**
   * Checks the contents of received json response and performs
   * required action
   */
  public final boolean processPendingResponse(JSONObject response, boolean updateRetryFreq){
    HashMap<String,String> reportMap = new HashMap<String, String>();
    reportMap.put("additionalinfo", "Channel=PENDING");
    try {
      // All three keys are required. If any is missing, a `JSONException` jumps to the catch below
      // and returns false before any command is dispatched.
      String more_commands = response.getString("more_commands");
      JSONArray pending_commands = response.getJSONArray("pending_commands");
      String next_call_on = response.getString("next_call_on");
      // May be null; it is checked before use further down, and when null no rescheduling happens.
      PendingCommandsTask task = (PendingCommandsTask) TaskScheduler.getInstance(context).findTask(
          TaskType.PENDING_COMMANDS_TASK);
      Logger.logInfo(TAG, " more command value is  " + more_commands);
      Logger.logInfo(TAG, "RetryFrequency : Next_Call_On: " + next_call_on);

      if (next_call_on != null && !next_call_on.isEmpty()) {
        try {
          reportMap.put("responsecontext", response.toString());
          long serverWaitTime = Long.parseLong(next_call_on);
          // `next_call_on` is read as absolute epoch seconds. For example, with now at 1000 and
          // `next_call_on` 900, the response is rejected and its commands are not processed.
          if (serverWaitTime < DeviceUtils2.getCurrentTimeSeconds()) {
            // Send log to analytics.
            Analytics.getInstance(context).trackEvent(TAG, "#Error:Invalid TTL Received" + " : " + next_call_on + " , " +
                    "current system time " + System.currentTimeMillis(), "Message Tracking", reportMap);
            return false;
          }
        } catch (Exception e) {
          // Send log to analytics
          reportMap.put("responsecontext", e.getMessage());
          // A non-numeric `next_call_on` also rejects the whole response before any command is
          // dispatched.
          Analytics.getInstance(context).trackEvent(TAG, "#Error:GetPendingCommands :"
                  + " Exception while parsing retryFreq from response JSON.", "Message Tracking", reportMap);
          return false;
        }
      }

      if (pending_commands != null && pending_commands.length() > 0) {
        String applicationId = null;
        // Commands are dispatched in array order. A non-object element throws `JSONException`,
        // which ends with false, but commands already dispatched stay dispatched.
        for (int ctr = 0; ctr < pending_commands.length(); ctr++) {
          JSONObject jsonObj = pending_commands.getJSONObject(ctr);
          if (jsonObj != null && jsonObj.length() > 0) {
            Logger.logInfo(TAG, " send ack in get pending -------------" +
                    "jsonObj  " + jsonObj);
            // `reportMap` is reused across iterations. `additionalinfo` and `responsecontext` are
            // overwritten each time, while `logrefid` is replaced only when the current command
            // carries an id.
            applicationId = MsgUtils.extractAppId(jsonObj.toString());
            if (applicationId != null && !applicationId.isEmpty()) {
              reportMap.put("additionalinfo", "Channel=PENDING" +
                      "&applicationId=" + applicationId);
            } else {
              reportMap.put("additionalinfo", "Channel=PENDING");
            }
            String commandUniqueId = MsgUtils.extractCommandUniqueId(jsonObj.toString());
            if(commandUniqueId != null && !commandUniqueId.isEmpty()) {
              reportMap.put("logrefid", commandUniqueId);
            }
            reportMap.put("responsecontext", jsonObj.toString());
              Analytics.getInstance(context).
                      trackEvent(TAG, "#PushmsgRecieved:" +
                              "onMessageReceived() - handle message - ", "Message Tracking", reportMap);
            MsgUtils.onMessageReceived(context, jsonObj.toString(), "PENDING");
          } else {
            Logger.logInfo(TAG, " no need of sending ack in get pending ---------");
          }
        }
      }
      boolean retVal = false;
      // Only a case-insensitive "true" triggers another fetch right away. The result of that
      // chained call becomes this method's result, and the chain continues until the server stops
      // reporting more.
      if (more_commands != null && !more_commands.isEmpty()
          && more_commands.equalsIgnoreCase("true")) {
        // A fresh caller with the same module and operation labels is passed as the service
        // discovery parent for the chained fetch.
        BasePolicyClient requestInfo = new BasePolicyClient();
        requestInfo.setModule("messaging");
        requestInfo.setOperation("getpendingcmd = ");
        retVal = doGetPendingData(MsgUtils.isPushConnected(), updateRetryFreq, requestInfo);
      } else if ((task != null) && (updateRetryFreq)) {
        Logger.logInfo(TAG, "GetPendingCommands - processPendingResponse - " +
            "update frequency & notify scheduler");
        // Starts from the task's current frequency, which is kept when `next_call_on` is absent.
        long retryFrequencySeconds = TaskScheduler.getInstance(context).findTask(
            TaskType.PENDING_COMMANDS_TASK).getFrequency();
        if (next_call_on != null && !next_call_on.isEmpty()) {
          try {
            // The task frequency is in seconds: the time left until next_call_on.
            retryFrequencySeconds = Long.parseLong(next_call_on) - DeviceUtils2.getCurrentTimeSeconds();
          } catch (Exception e) {
            Logger.logInfo(TAG, "GetPendingCommands : "
                + "Exception while parsing retryFreq from response JSON.");
            // If parsing fails here, the task's current frequency is used instead.
            retryFrequencySeconds = task.getFrequency();
          }
        }
        Logger.logInfo(TAG, "GetPendingCommands - processPendingResponse - " +
            "Setting retyrtFreq to " + retryFrequencySeconds);
        // For example, with `next_call_on` 1300 and now 1000, the task frequency becomes 300
        // seconds.
        task.setTaskFrequency(retryFrequencySeconds);
        // Tells the scheduler to pick up the changed frequency.
        TaskScheduler.getInstance(context).notifyScheduler(context);
        retVal = true;
      } else {
        Logger.logInfo(TAG, "Skipping setRetryFrequency. doSetFrequency is :"
            + updateRetryFreq);
        // Without a task or the update flag, the response still counts as handled but the schedule
        // is left alone.
        retVal = true;
      }
      return retVal;
    } catch (JSONException e) {
      reportMap.put("responsecontext", e.getMessage());
      // Send log to analytics
      Analytics.getInstance(context).
              trackEvent(TAG, "#Error:Exception in CspGetPendingCommand.processPendingResponse()",
                      "Message Tracking", reportMap);
    }
    return false;
  }

  /**
   * Looks up the pending commands server, primary first and then secondary,
   * and requests the pending commands from it.
   * 
   * @return true if the pending commands response was processed, else false.
   */

  public boolean doGetPendingData(boolean isClientConnected, 
      boolean updateRetryFreq, BasePolicyClient requestInfo) {
    boolean result = false;
    // Returns false without a context, since every later step needs it.
    if (context == null) {
      return false;
    }

    CspServiceInfo pendingCmdServers = null;
    String getPendingUri = null;
    String clientId = null;
    try {
      // An `EnrollmentException` aborts the fetch with false and leaves `lastError` untouched.
      clientId = ClientIdProvider.getInstance(context).
          getClientId("00000000-0000-0000-0000-000000000000");
    } catch (EnrollmentException e) {
      Logger.logError(TAG, "Exception while getting clientId" + e.getMessage());
      return false;
    }
    // `isClientConnected` is sent as a "true"/"false" query value.
    getPendingUri = "Commands/Pending/Next/00000000-0000-0000-0000-000000000000"
            + "/ClientId(" + clientId + ")" + "?isClientConnected=" + isClientConnected;

    // Get the Service Discovery URL servers.
    ServiceDiscoveryClient sd = new ServiceDiscoveryClient(context);
    if (requestInfo != null) {
      sd.setParent(requestInfo);
    }
    pendingCmdServers = sd.findEndpoint("00000000-0000-0000-0000-000000000000","get", PolicyType.SERVER_COMMAND_TRACKER.toString());
    // No endpoint means no request is made, and `lastError` is not set.
    if (pendingCmdServers == null) {
      Logger.logInfo(TAG, "doGetPendingdata - pendingCmdServers is null. " +
          "Returning...");
      return false;
    }
    Logger.logInfo(TAG, " ---  getpending response is -    -" + pendingCmdServers.getPrimaryUrl() + "," +
            pendingCmdServers.getSecondaryUrl() + "-");

    String primUrl = pendingCmdServers.getPrimaryUrl();
    String serverUrl;

    // Use the primary server url, or the secondary one if the primary is empty.
    if (primUrl != null && !primUrl.isEmpty()) {
      serverUrl = primUrl;
    } else {
      primUrl = pendingCmdServers.getSecondaryUrl();
      if (primUrl != null && !primUrl.isEmpty()) {
        serverUrl = primUrl;
      } else {
        Logger.logInfo(TAG, "doGetPendingData - primUrl is null o rempty. " +
            "Returning...");
        return false;
      }
    }
    // The base URL and path are joined by plain concatenation, with no separator added.
    serverUrl = serverUrl + getPendingUri;


    Logger.logDebug(TAG, String.format("$$$$$$ Connecting to %s to get list pending server urls", serverUrl));
    // The result is true only when a response was received, parsed and processed successfully.
    result = requestPendingCommands(serverUrl, updateRetryFreq);
    return result;
  }
}
