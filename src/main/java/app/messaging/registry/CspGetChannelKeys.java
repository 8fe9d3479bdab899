package app.messaging.registry;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import app.enroll.basic.BasicEnrollment;
import csp.enrollment.EnrollmentInfo;
import sdk.common.errors.ErrorType;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.constants.PolicyType;
import app.core.SdkManager;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;
import policy.url.HttpClient;
import csp.serialization.ChannelKeySerializer;
import csp.serialization.ChannelListSerializer;
import app.logging.Logger;

/**
 * Prepares the channel key request, looks up the message server urls and
 * fetches the channel keys from the server, caching the result.
 */
public class CspGetChannelKeys {
  public static String TAG = CspGetChannelKeys.class.getSimpleName();
  /**
   * Only ever assigned here, never cleared, so it can still hold an error from an earlier call.
   */
  public ErrorInfo lastError;
  public Context context;


  public CspGetChannelKeys( Context context) {
    this.context = context;
  }

  /*
   * Prepares the service client request for get channel keys
   * 
   * @param applicationId - applicationId
   * 
   * @return returns request object populated with the device details and channels
   */
  public final ChannelKeyRequest buildRequest(String applicationId,
      HashMap<String, HashMap<String, String>> channels) {
    // Returns null when there is no enrollment or when any step throws, including getToken.
    // Callers must check for null.
    ChannelKeyRequest channelsReq = null;
    try {
      // Create the request object and set the values.
      channelsReq = new ChannelKeyRequest();
      channelsReq.setAppId(applicationId);
      channelsReq.setChannels(channels);

      BasicEnrollment enrollment = new BasicEnrollment(context, "00000000-0000-0000-0000-000000000000",  true, false);
      EnrollmentInfo enrollmentDetails = enrollment.getEnrollment();
      if (enrollmentDetails != null) {
        channelsReq.setClientId(enrollmentDetails.getToken().getClientId());
        channelsReq.setNonce(enrollmentDetails.getToken().getNonce());
      } else {
        Logger.logError(TAG, "Failed in device id lookup for messaging");
        return null;
      }
    } catch (Exception e) {
      Logger.logError(TAG, e.getMessage());
      return null;
    }
    return channelsReq;
  }

  /*
   * Gets the channel keys from the local cache
   * 
   * @param applicationId - applicationId
   * 
   * @param regId - regId
   * 
   * @param channelNames - list of channels
   * 
   * @param getFromCache - use the cached data even if it has expired
   * 
   * @return returns the cached channel list, or null
   */
  public final ChannelListSerializer getFromCache(String applicationId, String regId,
      ArrayList<String> channelNames, boolean getFromCache) {
    ChannelListSerializer channelList = null;
    ChannelClient cc = new ChannelClient(context);
    channelList = cc.load(applicationId, channelNames, regId);
    if (channelList != null) {
      // With getFromCache true, expired data is returned as well. With false, only unexpired data
      // is returned. In all other cases the result is null.
      if (getFromCache || !channelList.isExpired()) {
        Logger.logInfo(TAG, "CspGetChannelKeys::GetFromCache: using cached " +
            "data");
        return channelList;
      }
      Logger.logInfo(TAG, "CspGetChannelKeys::GetFromCache: expired data " +
          "detected");
    }
    return null;
  }

  /**
   * Gets the channel keys from the server.
   * 
   * @param serverUri - server uri for the same.
   * 
   * @param request - ref to the request object.
   * 
   * @return Returns the server response, or an empty string on failure.
   */
  public final String fetchFromServer(String serverUri, ChannelKeyRequest request) {
    // An empty serverUri is only logged, and the request is still sent using the bare path.
    if (serverUri.isEmpty()) {
      Logger.logError(TAG, "CspGetChannelKeys::getFromServer: Empty Server");
    }

    String requestJson = "";
    String responseSerialized = "";
    String requestUri = "V2/GetChannelKeys";
    // requestUri is appended with no separator, so serverUri must already end with one.
    String url = serverUri + requestUri;

    HttpClient sc = new HttpClient(context, request.getAppId(), PolicyType.SERVER_MSG.toString());
    try {
      requestJson = request.toJson();
      String acceptHeader = "application/json";
      responseSerialized = sc.post(url, requestJson, acceptHeader, "00000000-0000-0000-0000-000000000000").getBody();
    } catch (Exception e) {
      Logger.logError(TAG, "CspGetChannelKeys : getFromServer" +
          " REST call failed, " + e.getMessage());
      // An error body from the server takes priority. Otherwise only messages containing "Network
      // Error" set lastError, and any other failure leaves it unchanged.
      if (sc.getLastResponse() != null) {
        lastError = ErrorFactory.createNetworkError(sc.getLastResponse(),
            request.getAppId(), PolicyType.SERVER_MSG.toString());
      } else if (e.getMessage() != null && e.getMessage().contains("Network Error")) {
        lastError = new ErrorInfo();
        lastError.setStatus(ErrorType.NETWORK);
      }
      // An empty string is the failure signal that fetchFromAllServers checks for.
      return "";
    }
    // An empty response body is still returned, and callers treat it as a failure.
    if (responseSerialized.isEmpty()) {
      Logger.logError(TAG, "Streaming Server key client error: contents empty");
    } else {
      Logger.logInfo(TAG, "Results received, length: " + responseSerialized.length());
    }

    return responseSerialized;
  }

  /**
   * Tries the primary server and then the secondary, stopping at the first non-empty response.
   * Returns "" when discovery finds nothing or both servers fail.
   */
  public final String fetchFromAllServers(ChannelKeyRequest request) {
    CspServiceInfo keyServerInfo = new ServiceDiscoveryClient(context)
        .findEndpoint("00000000-0000-0000-0000-000000000000", "get", PolicyType.SERVER_MSG.toString());
    String response = "";
    ArrayList<String> keyServers = new ArrayList<>();
    if(keyServerInfo!=null){
      keyServers.add(keyServerInfo.getPrimaryUrl());
      keyServers.add(keyServerInfo.getSecondaryUrl());
    }
    for (String server : keyServers) {
      response = fetchFromServer(server, request);
      if (!response.isEmpty()) {
        break;
      }
    }

    return response;
  }


  /**
   * Gets the channel keys for a given list of channels.
   * 
   * @param applicationId - applicationId
   * 
   * @param regId - regId
   * 
   * @param channels - channel list hashmap
   * 
   * @param channelNames - list of channel names.
   * 
   * @return returns a hash map of channel keys
   */
  public HashMap<String, String> getChannelKeys(String applicationId, String regId,
      HashMap<String, HashMap<String, String>> channels, ArrayList<String> channelNames) {

    // Passing true means a cached list is used even when expired. The server is only asked when
    // nothing is cached.
    ChannelListSerializer clsOut = getFromCache(applicationId, regId, channelNames, true);
    if (clsOut == null) {
      ChannelKeyRequest request = buildRequest(applicationId, channels);
      if (request == null) {
        Logger.logError(TAG, "prepareRequest() Failed.");
        lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Failed in prepare request for app id :"
            + applicationId);
        return null;
      }
      String responseSerialized = fetchFromAllServers(request);
      if (responseSerialized == null || responseSerialized.isEmpty()) {
        Logger.logError(TAG, "GetFromServer() failed.");
        // A more specific error already recorded by fetchFromServer, or by an earlier call, is
        // kept rather than replaced.
        if (lastError == null) {
          lastError = SdkManager.createUploadRecord(ErrorType.NETWORK, "Server response" +
              " for the channel request is null");
        }
        return null;
      }
      // Parse the serialized data.
      clsOut = new ChannelListSerializer();
      // Only a response that parses for the requested channelNames is saved to the cache, so bad
      // responses are never cached.
      if (clsOut.load(responseSerialized, channelNames) == true) {
        ChannelClient cc = new ChannelClient(context);
        cc.store(applicationId, clsOut, regId);
      } else {
        Logger.logError(TAG, "The response received from server" +
            " for channel keys could not be parsed.");
        lastError = SdkManager.createUploadRecord(ErrorType.CLIENTAPI,
            "Failed to parse the json response :" + responseSerialized);
        return null;
      }
    }

    if (clsOut != null) {
      ArrayList<ChannelKeySerializer> channelList = clsOut.getChannels();
      if (channelList != null && channelList.size() > 0) {
        // Only the first channel's key is returned.
        ChannelKeySerializer cks = channelList.get(0);
        if ((cks != null) && (cks.getKeyInfo() != null) &&
            (cks.getKeyInfo().getKeyValues() != null)) {
          return cks.getKeyInfo().getKeyValues();
        }
      }
    }
    return null;
  }
}
