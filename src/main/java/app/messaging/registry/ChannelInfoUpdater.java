package app.messaging.registry;

import android.content.Context;

import app.core.BasePolicyClient;
import app.data.DeviceUtils2;
import csp.enrollment.EnrollmentInfo;
import app.enroll.basic.BasicEnrollment;
import app.logging.Logger;
import csp.serialization.ChannelStateSerializer;
import csp.serialization.KeyValueMapSerializer;
import app.constants.PolicyType;
import policy.url.HttpClient;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a channel-state request for the registered app and posts it to the messaging server,
 * trying the primary URL first and then the secondary.
 */
public class ChannelInfoUpdater {

	public Context context = null;
	public ArrayList<String> pendingChannels;
	public String updatePath = "/updatechannelinfo";

	public ChannelInfoUpdater(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Looks up the messaging server URLs through service discovery.
	 * @return the primary and secondary URLs, or null if the lookup failed
	 */
	public final ArrayList<String> getServerUrls()
	{
		ArrayList<String> urls = new ArrayList<String>();

		String srvAppId = "00000000-0000-0000-0000-000000000000";
		String operation = "get";
		String service = PolicyType.SERVER_MSG.toString();
		
		// make a call to the Service discovery
		ServiceDiscoveryClient serviceDiscovery = new ServiceDiscoveryClient(context);
		CspServiceInfo serviceInfo;
		serviceInfo = serviceDiscovery.findEndpoint(srvAppId, operation, service);
		if (serviceInfo == null)
		{
			Logger.error("CspUpdateChannelInfo", "CspServiceDiscovery: could not retrieve server info");
			return null;
		}
		else 
		{
			// Empty URLs are skipped, so the list can come back empty rather than null when
			// discovery gives no usable address.
			if (!(serviceInfo.getPrimaryUrl().isEmpty()))
				urls.add(serviceInfo.getPrimaryUrl());
			if (!(serviceInfo.getSecondaryUrl().isEmpty()))
				urls.add(serviceInfo.getSecondaryUrl());
		}
		
		return urls;
	}

	/**
	 * Fills the request held by channels in place. Returns false when no app id is found,
	 * enrollment info is missing, or any step throws.
	 */
	public final boolean prepareUpdateQuery(ChannelStateSerializer channels)
	{
		RegistrationStore store;
		ArrayList<String> appIds = null;
		try
		{
			store = new RegistrationStore(context);
			appIds = store.getAppIds();
	        //Check if alteast one appid is present . else its a error if we are trying to get the device token or update channel info.
	        if(appIds == null || appIds.isEmpty()){
	            // When the store yields no app ids, pendingChannels is used as the app id list
	            // instead.
	            if(pendingChannels == null || pendingChannels.isEmpty()) {
	                Logger.error("CspUpdateChannelInfo", "prepareUpdateQuery(): 0 apps found in registration store.");
	                return false;
	            }
	            appIds = pendingChannels;
	        }

			ServerRequest channelRequest = channels.getChannelRequest();
			// Only the first app id is sent.
			channelRequest.setApplicationId(appIds.get(0));
			channelRequest.setOs(DeviceUtils2.getOsName());
			channelRequest.setCountryCode(DeviceUtils2.getLocale());
			channelRequest.setDevType(DeviceUtils2.getDeviceType(context));

			BasicEnrollment deviceRequest = new BasicEnrollment(context, "00000000-0000-0000-0000-000000000000", true, false);
			EnrollmentInfo info = deviceRequest.getEnrollment();
			if(info == null)
			{
				Logger.error("CspUpdateChannelInfo",  "Failed in device id/nonce lookup for messaging");
				return false;
			}
			channelRequest.setClientId(info.getToken().getClientId());
			channelRequest.setNonce(info.getToken().getNonce());
		}
			catch (Exception ex)
			{
				Logger.error("CspUpdateChannelInfo", ex.getMessage());
				return false;
			}
		return true;
	}

	

	/**
	 * This function makes a post call to the server to update channel info
	 * @param url is the server base URL
	 * @param appId is the application id for the request
	 * @param body is the JSON request body
	 * @return True is the call was succussful or False in failure
	 */
	public boolean sendUpdate(String url,String appId, String body){

		    if (url.isEmpty())
		    	return false;

			try{
				String requestUrl = url + updatePath;

				String srvcName = "00000000-0000-0000-0000-000000000000";
                HttpClient client = null;

                PolicyType type = PolicyType.SERVER_MSG;
                client = new HttpClient(context, appId, type.toString());
                BasePolicyClient policyRequest = new BasePolicyClient();
                policyRequest.setModule("messaging");
                policyRequest.setOperation("updatechannel");
                client.setCaller(policyRequest);
				client.post(requestUrl, body, "application/json", srvcName);

			}
			catch(Exception e)
			{
				Logger.error("CspUpdateChannelInfo", "REST call failed: " + e.getMessage());
				return false;
			}
			
			// Returns true whenever post returns without throwing.
			return true;
	}
	
	/**
	 * Returns true on the first server that accepts the post. Returns false if preparation fails,
	 * discovery fails, every URL fails, or anything throws, including on a null map.
	 */
	public boolean updateChannelInfo(HashMap<String, String> channels)
	{
		ChannelStateSerializer cState = new ChannelStateSerializer();
		try
		{
	        KeyValueMapSerializer curent = new KeyValueMapSerializer();
	        for (Map.Entry<String, String> entry2 : channels.entrySet())
	        {
	          curent.getValues().put(entry2.getKey(), entry2.getValue());
	        }
	        cState.getChannels().getValues().putAll(curent.getValues());
	        
			if (prepareUpdateQuery(cState) == false)
			{
				Logger.error("CspUpdateChannelInfo", "prepareUpdateQuery failed. doingUpdateChannelINfo removing all registered channels");
				return false;
			}

			// Read after prepareUpdateQuery has set it, so the HTTP client uses the same app id
			// as the body.
			String appId = cState.getChannelRequest().getApplicationId();
			String request = cState.toJson();
			/** In this function we make call to service discovery and get list of servers. */
			ArrayList<String> urls = getServerUrls();
			// A null list from discovery falls through to the all-servers-failed result below.
			if (urls != null) { //Make a call to the primary and then to the secondary server
				for (String url : urls) {
					if (sendUpdate(url, appId, request)) {   
						// Registartion succeded for the app id 
						Logger.info("CspUpdateChannelInfo", "UpdateChannelInfo: successful.");
						return true;
					}
					else {
						Logger.info("CspUpdateChannelInfo", "UpdateChannelInfo: " + url + "failed.");
					}
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		Logger.error("CspUpdateChannelInfo", "UpdateChannelInfo: all servers failed.");
		return false;
	}

}
