/*
 * Posts an update message to the command tracker. It finds the tracker's primary and secondary
 * URLs through service discovery, requires a client id from enrollment, loads the caller's message
 * JSON and writes the client id into it. It then posts the result to each URL in turn until one
 * succeeds. Small factory methods create the discovery, enrollment, serializer and HTTP objects,
 * so a subclass can replace them.
 */
package app.messaging.registry;

import android.content.Context;

import app.core.BasePolicyClient;
import app.enroll.basic.BasicEnrollment;
import app.error2.HttpException;
import app.logging.Logger;
import csp.serialization.UpdateMessageSerializer;
import app.constants.PolicyType;
import policy.url.HttpClient;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;

import java.util.ArrayList;

public class UpdateMessageSender {

	public Context context;
	
	public UpdateMessageSender(Context context)
	{
		this.context = context;
	}
	
	public UpdateMessageSerializer createMessageUpdate(){
		return new UpdateMessageSerializer();
	}

	public ServiceDiscoveryClient newServiceDiscovery()
	{
		return new ServiceDiscoveryClient(context);
	}

	public BasicEnrollment newDeviceRequest()
	{
		return new BasicEnrollment(context);
	}

	/**
	 * The HttpClient constructor's second argument receives whatever is passed as url;
	 * postCommandStatus passes the transaction id there.
	 */
	public HttpClient newRestRequest(String url, String type)
	{
		return new HttpClient(context, url, type);
	}

	public final boolean postCommandStatus(String url, String transactionId, String body) {
		// Rejects a null, empty or literal "null" URL, compared ignoring case, so "NULL" also
		// returns false without sending a request.
		if (url != null && !url.isEmpty() && url.compareToIgnoreCase("null") != 0) {
			// Only HttpException is caught; any other runtime exception from the client reaches
			// the caller of sendUpdateMessage.
			try {
				String requestUrl = url + "/commands/updatecommandstatus";
				HttpClient client = null;

				String appId = "00000000-0000-0000-0000-000000000000";
				String serviceName = PolicyType.SERVER_COMMAND_TRACKER.toString();
				client = newRestRequest(transactionId, serviceName);
				BasePolicyClient policyRequest = new BasePolicyClient();
				policyRequest.setModule("messaging");
				policyRequest.setOperation("updatemsg");
				client.setCaller(policyRequest);

				client.post(requestUrl, body, "application/json", appId);


			} catch (HttpException ex) {
				Logger.error("CspUpdateMessageSender", "REST call failed, " + ex.getErrorDescription());
				return false;
			}
			return true;
		}
		return false;
	  }

	//Send an update message to the Command Tracker.
	public boolean sendUpdateMessage(String message,boolean skipSign) {

		ServiceDiscoveryClient serviceDiscovery = newServiceDiscovery();
		String appID = "00000000-0000-0000-0000-000000000000";
		String operation = "get";
		String service = PolicyType.SERVER_COMMAND_TRACKER.toString();
		CspServiceInfo serviceInfo = serviceDiscovery.findEndpoint(appID, operation, service);

		if (serviceInfo == null) {
			Logger.warn("CspUpdateMessageSender", "Failed to lookup for CommandTrack url to send new messages");
			return false;
		}

		BasicEnrollment provider = newDeviceRequest();
		String clientId = provider.getClientId();
		if (clientId == null || clientId.isEmpty()) {
			Logger.error("CspUpdateMessageSender", "Failed to get device Id to send update event");
			return false;
		}

		UpdateMessageSerializer updateMessage = createMessageUpdate();
		if (!updateMessage.load(message,skipSign)) {
			Logger.warn("CspUpdateMessageSender", "Failed to load update message json passed");
			return false;
		}

		//Get the UpdateMessage object back from updateMessage
		UpdateMessage msgUpdate = updateMessage.getMessage();
		// Both the channel id and the message body are overwritten with the device's client id
		// before the message is serialized.
		msgUpdate.setChannelId(clientId);
		msgUpdate.setMessageBody(clientId);

		//Get the transactionId from UpdateMessage
		String transactionId = updateMessage.getMessage().getMessageId();
		//Send it as a update message.
		String updateMsgJson = updateMessage.toJson();

		// Both URLs are added even when null or empty; postCommandStatus returns false for such
		// entries, and the loop moves on to the next one.
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(serviceInfo.getPrimaryUrl());
		urls.add( serviceInfo.getSecondaryUrl());
		for (String url : urls) {
			boolean result = postCommandStatus(url, transactionId, updateMsgJson);
			if (!result) {
				continue;
			}
			else {
				Logger.info("CspUpdateMessageSender", "Uploaded update message successfully");
				return true;
			}
		}
		return false;
	}
}
