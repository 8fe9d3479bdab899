/*
 * Builds a context enrollment JSON payload from collected device context, stored app registrations
 * and per-app policy feature settings, then posts it to discovered sync endpoints. doEnroll drives
 * the flow: service discovery for the URLs, device enrollment for the client id, then, under a
 * static fair lock shared by all instances, buildPayload and a post to each URL in turn until one
 * succeeds. buildPayload fills policyValues through loadPolicies before the helpers that read it.
 * addContextData replaces the request's app map, so it has to run before setParent and
 * addPolicyValues, which only add apps that are missing.
 */
package csp.enrollment2;

import android.content.Context;

import app.constants.CacheMode;
import app.constants.PolicyType;
import app.exceptions.EnrollmentException;
import app.core.BasePolicyClient;
import app.core.SdkManager;
import app.csp.store.EventIdentity;
import app.csp.store.EventListener;
import app.csp.store.EventPacket;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.enroll.basic.BasicEnrollment;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.logging.Logger;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.policy.PolicyStore;
import app.servicediscovery.AppStateStore;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;
import config.json.JsonLookup;
import csp.enrollment.EnrollmentInfo;
import csp.enrollment.EnrollmentState;
import policy.url.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ContextEnrollment extends BasePolicyClient
{
	public static final String TAG = "e";
	public Context context;
	public static final ReentrantLock lock = new ReentrantLock(true);
	public ErrorInfo lastError;
	public String clientId;
	public HashMap<String, String> policyValues;
	public HashMap<String, String> extraParams;
	public String payloadType;
	/**
	 * Fixed id used for endpoint lookup, posting and device enrollment. addPolicyValues leaves its
	 * policy entry out of the apps list, and buildPayload sends that entry as the client feature
	 * status instead.
	 */
	private final String REG_CDC_CONTEXT_APP_ID = "e4924ad0-c513-11e3-be43-ef8523d0c858";

	public ContextEnrollment(Context ctx)
	{
		this(ctx, "e4924ad0-c513-11e3-be43-ef8523d0c858");
	}

	public ContextEnrollment(Context ctx, String clientId)
	{
		context = ctx;
		// A null or empty client id falls back to the same fixed id the one-argument constructor
		// passes, so clientId is never null after construction.
		if (clientId == null || clientId.isEmpty())
		{
			this.clientId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
		}
		else
		{
			this.clientId = clientId;
		}
		appId = "contextenroll";
		this.policyValues = new HashMap<String, String>();
	}

	public void setParent(EnrollmentRequest ctxReq)
	{
		// Adds a status-only entry for each app known to AppStateStore that has no payload yet;
		// entries already present, such as those built by addContextData, are left as they are.
		// The map is set back on the request because getMap returns an unstored empty map when
		// none is set.
		AppStateStore store = new AppStateStore(context);
		HashMap<String, String> appStates = store.getAllStates();
		HashMap<String, CollectionPayload> existingPayload = ctxReq.getApps().getMap();
		for (Map.Entry<String, String> entry : appStates.entrySet())
		{
			String key = entry.getKey();
			if (!existingPayload.containsKey(key))
			{
				CollectionPayload payload = new CollectionPayload();
				StatusPayload sPayload = new StatusPayload();
				sPayload.setAppStatus(entry.getValue());
				sPayload.setFeatureStatus(policyValues.containsKey(key) ? policyValues.get(key) : "");
				payload.setStatusPayload(sPayload);
				existingPayload.put(key, payload);
			}
		}

		Apps apps = ctxReq.getApps();
		apps.setMap(existingPayload);
		ctxReq.setApps(apps);
	}

	public void setExtraParams(HashMap<String, String> extraParams)
	{
		this.extraParams = extraParams;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public final HashMap<String, String> addSwId(HashMap<String, String> contextData)
	{
		if(contextData == null)
		{
			contextData = new HashMap<String, String>();
		}
		
		// sw_id is put on every call, so the returned map always has at least one entry; extra
		// params are merged in only when some are set.
		contextData.put("sw_id", DeviceUtils2.getStoredUuid(context));
		
		if(this.extraParams == null || this.extraParams.isEmpty()) return contextData;
		
		return DataUtils.mergeAll(contextData, this.extraParams);
	}
	
	
	public void addContextData(EnrollmentRequest ctxReq)
	{
		// Each entry maps an app id to serialised enrollment data. Each app yields a payload
		// carrying its extras, its key types, its stored app state and its policy feature status.
		// Key types from all apps are also pooled into one request-level map, where a key seen in
		// a later app overwrites the type from an earlier one.
		HashMap<String, String> enrolldatastore = getPolicyValues();
		HashMap<String, CollectionPayload> map = new HashMap<String, CollectionPayload>();
		HashMap<String, String> keyTypes = new HashMap<String, String>();
		for (Map.Entry<String, String> i : enrolldatastore.entrySet())
		{
			String appId = i.getKey();
			EnrollmentDataSerializer serializer = new EnrollmentDataSerializer();
			serializer.load(i.getValue());
			for (Map.Entry<String, String> k : serializer.getUserInfo().getInfo().entrySet()) // create
																						// hashmap
																						// of
																						// keytypes
			{
				keyTypes.put(k.getKey(), k.getValue());
			}

			CollectionPayload payload = new CollectionPayload();
			KeyPayload kPayload = new KeyPayload();
			kPayload.setExtras(serializer.getValues());
			KeyTypes types = new KeyTypes();
			types.setMap(serializer.getUserInfo().getInfo());
			kPayload.setKeyTypes(types);
			
			StatusPayload sPayload = new StatusPayload();
			AppStateStore store = new AppStateStore(context);
			sPayload.setAppStatus(store.getState(appId));
			sPayload.setFeatureStatus(policyValues.containsKey(appId) ? policyValues.get(appId) : "");
			
			payload.setKeyPayload(kPayload);
			payload.setStatusPayload(sPayload);
			map.put(appId, payload);
		}

		KeyTypes types = new KeyTypes();
		types.setMap(keyTypes);
		ctxReq.setKeyTypes(types);

		ParamPayload pPayload = new ParamPayload();
		HashMap<String, String> regInfo = getFeatureStatus();
		boolean keytypesIsEmpty = true;
		// any empty value clears the params, except an empty but non-null LS entry
		for (String key : regInfo.keySet())
		{
			if (!DataUtils.isNotEmpty(regInfo.get(key))
					&& !(key.equalsIgnoreCase("LS") && regInfo.get(key) != null))
			{
				keytypesIsEmpty = false;
			}
		}
		if (!keytypesIsEmpty)
		{
			regInfo = new HashMap<String, String>();
		}
		pPayload.setParams(regInfo);
		ctxReq.setChannels(pPayload);

		Apps apps = new Apps();
		apps.setMap(map);
		ctxReq.setApps(apps);
	}

	public void addPolicyValues(EnrollmentRequest request)
	{
		// Only apps that have a policy entry and no payload yet are added, each with feature
		// status only; the fixed id is skipped case-insensitively because buildPayload already
		// sends its status in the client details.
		HashMap<String, CollectionPayload> existingmap = request.getApps().getMap();
		for (String appId : policyValues.keySet())
		{
			if (appId.equalsIgnoreCase(REG_CDC_CONTEXT_APP_ID) || existingmap.containsKey(appId))
			{
				continue;
			}
			else
			{
				CollectionPayload payload = new CollectionPayload();
				StatusPayload sPayload = new StatusPayload();
				sPayload.setFeatureStatus(policyValues.containsKey(appId) ? policyValues.get(appId) : "");
				payload.setStatusPayload(sPayload);
				existingmap.put(appId, payload);
			}
		}

		Apps apps = request.getApps();
		apps.setMap(existingmap);
		request.setApps(apps);
	}

	public boolean doEnroll()
	{
		Logger.info(TAG, "doEnroll()");

		// Endpoint lookup and device-id retrieval happen before the lock is taken, so concurrent
		// callers may run them in parallel; only payload building and posting are serialised.
		ServiceDiscoveryClient contextReq = newContextRequest();
		contextReq.setParent(this);

		CspServiceInfo getContextUrls = contextReq.findEndpoint(REG_CDC_CONTEXT_APP_ID, "get",
				PolicyType.SERVER_CONTEXT_ENROLLMENT.toString());

		if (getContextUrls == null)
		{
			// Server context enroll url is unavailable. Log and return;
			Logger.error(TAG, "Unable to get Context Enrollment URL's");
			return false;
		}
		// get hwid from deviceenroll
		String clientid = getDeviceId();
		if (clientid == null || clientid.isEmpty())
		{
			// deviceid is missing. we cannot do anything without
			// deviceid.
			Logger.error(TAG, "clientid is null or empty - with out which we cannot do anything");
			return false;
		}
		lock.lock();
		try
		{
			String jsonresponse = null;
			jsonresponse = buildPayload(clientid);
			if (jsonresponse == null || jsonresponse.isEmpty())
			{
				// jsonresponse null or empty cannot do anything for
				// context enroll
				Logger.error(TAG, "clientid is null or empty - with out which we cannot do anything");
				return false;
			}
			// The primary URL is tried before the secondary. A null, empty or literal "null" URL
			// is skipped, and false is returned when every post throws or no URL is usable.
			ArrayList<String> getContextUrlsList = new ArrayList<String>();
			getContextUrlsList.add(getContextUrls.getPrimaryUrl());
			getContextUrlsList.add(getContextUrls.getSecondaryUrl());

			for (String getContextUrl : getContextUrlsList)
			{
				if (getContextUrl != null && !getContextUrl.isEmpty()
						&& getContextUrl.compareToIgnoreCase("null") != 0)
				{
					HttpClient cdcContext = newHttpClient();
					cdcContext.setCaller(this);
					try
					{
						// The discovered URL is joined to SyncContext with no separator added.
						// Reaching the next line means post did not throw, which is the only
						// success test here, and the payload is then also published as a local
						// event.
						cdcContext.post(getContextUrl + "SyncContext", jsonresponse,
								"application/json", REG_CDC_CONTEXT_APP_ID);
						postUploadCallback(jsonresponse);
						Logger.info(TAG, "context enroll successfull");
						return true;
					}
					catch (Exception ex)
					{
						Logger.error(TAG, "Exception in doEnroll while httpClient call :" + ex.getMessage());
						// lastError keeps the network error from the latest failed post and is not
						// reset here when a later URL succeeds.
						lastError = ErrorFactory.createNetworkError(cdcContext.getLastResponse(),
								clientId, PolicyType.SERVER_CONTEXT_ENROLLMENT.toString());
						continue;
					}
				}
			}
			return false;
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Exception in doEnroll:" + ex.getMessage());
			return false;
		}
		finally
		{
			lock.unlock();
		}
	}

	public HashMap<String, String> getFeatureStatus()
	{
		EnrollmentDataStore store = new EnrollmentDataStore(context);
		return store.readAppRegistrations();
	}

	public BasicEnrollment newDeviceRequest()
	{
		return new BasicEnrollment(context,
				REG_CDC_CONTEXT_APP_ID, true, false);
	}

	public ErrorInfo getLastError()
	{
		return lastError;
	}

	public HttpClient newHttpClient()
	{
		return new HttpClient(context, clientId, PolicyType.SERVER_CONTEXT_ENROLLMENT.toString());
	}

	public ServiceDiscoveryClient newContextRequest()
	{
		return new ServiceDiscoveryClient(context);
	}

	// gets context data from ftpolicy
	public HashMap<String, String> getContextData()
	{
		FtPolicyCollector ftpolicycollect = new FtPolicyCollector();
		return ftpolicycollect.collectFtParams(context, clientId);
	}

	// gets registered app data from the enrollment data store
	public HashMap<String, String> getPolicyValues()
	{
		EnrollmentDataStore store = new EnrollmentDataStore(context);
		return store.readAppData();
	}

	/**
	 * Publishes the uploaded payload to the registration service as a core "contextdata" event
	 * named v1 with an empty event app id; when no service is registered, the event is dropped
	 * after logging.
	 */
	public final void postUploadCallback(String payload)
	{
		// trigger event
		EventListener dispatcher = SdkManager.getRegistrationService();
		if (dispatcher == null)
		{
			Logger.error(TAG, "event dispatcher was null in postDataForCallback");
		}
		else
		{
			Logger.info(TAG, "posting context upload callback");
			EventIdentity identity = new EventIdentity();
			identity.setCategory("core");
			identity.setEventId("contextdata");
			identity.setEventAppId("");
			
			EventPacket packet = new EventPacket();
			packet.setData(payload);
			packet.setIdentity(identity);
			packet.setName("v1");
			dispatcher.handleEvent(packet);
		}
	}

	public final String buildPayload(String clientid)
	{
		EnrollmentRequest ctxReq = new EnrollmentRequest();
		ClientDetails appInfo = new ClientDetails();
		HashMap<String, String> contextData = addSwId(getContextData());
		if (contextData == null || contextData.isEmpty())
		{
			// contextdata is null or empty; can't do anything; return empty
			// payload
			return "";
		}

		contextData.put("uploadtime", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
		// is_msg_reg is "true" when the enrollment data store holds at least one app registration.
		contextData.put("is_msg_reg", "" + (getFeatureStatus().size() > 0 ? "true" : "false"));
		if (payloadType != null)
			contextData.put("payload_type", payloadType);

		// sync registered policy with policystore
		loadPolicies();
		// policyValues is filled only by the loadPolicies call just above, so this lookup and the
		// three helpers below see freshly loaded policies; a missing entry sends an empty feature
		// status.
		appInfo.setFeatureStatus(policyValues.containsKey(this.REG_CDC_CONTEXT_APP_ID) ? policyValues.get(this.REG_CDC_CONTEXT_APP_ID) : "");
	
		appInfo.setClientId(clientid);
		// The enrolled device id passed in becomes the client id, while this object's clientId
		// field becomes the application id.
		appInfo.setApplicationId(clientId);
		appInfo.setSdkVersion(CspSetup.getLibraryVersion());
		appInfo.setExtras(contextData);
		ctxReq.setClientInfo(appInfo);
		addContextData(ctxReq);
		setParent(ctxReq);
		addPolicyValues(ctxReq);
		return ctxReq.toJson();
	}

	// gets clientid
	public final String getDeviceId()
	{// get hwid from deviceenroll
		String devEnroll = null;
		BasicEnrollment devEnrollReq = newDeviceRequest();
		devEnrollReq.setParent(this);
		// When the device enrollment is offline, a fresh enrollment is attempted, but its result
		// is not used and the client id still comes from the token read before it. Null is
		// returned when there is no enrollment info, which makes doEnroll stop.
		EnrollmentInfo enrollinfo = devEnrollReq.getEnrollment();
		if (enrollinfo != null)
		{
			if (enrollinfo.getEnrollStatus() != null
					&& enrollinfo.getEnrollStatus().equalsIgnoreCase(
							EnrollmentState.OFFLINE.getValue()))
			{
				// we need to send again
				Logger.info(TAG, "deviceid is offline now.so trying to register it now.");
				BasicEnrollment basicenroll = new BasicEnrollment(context);
				basicenroll.setParent(this);
				basicenroll.getEnrollment();
			}
			devEnroll = enrollinfo.getToken().getClientId();
		}
		else // enrollinfo is null
		{
			Logger.error(TAG, "deviceid empty.so no context upload.");
		}
		return devEnroll;
	}

	public final void loadPolicies()
	{
		PolicyStore policyStore = new PolicyStore(context);
		ArrayList<String> appIds = policyStore.getAppIds();
		// policyValues is cleared first, so an app whose policy cannot be fetched, is not valid
		// JSON or lacks feature_status ends up with no entry rather than a stale one. Two fixed
		// app ids are skipped entirely.
		this.policyValues.clear();
		if (appIds != null)
		{
			for (String appId : appIds)
			{
				if (appId.equalsIgnoreCase("d2a94b5c-2ddd-4917-b9ab-c4c01fcc4a43")
						|| appId.equalsIgnoreCase("MDC"))
				{
					continue;
				}
				CspPolicyClient policyClient = new CspPolicyClient(context, true);
				PolicyResponse policyResponse = policyClient.getPolicy(appId,
						CacheMode.cacheThenServer);

				if (policyResponse == null)
				{
					Logger.info(TAG, "Could not fetch policy for appid: " + appId);
					continue;
				}
				String lookupPolicyJson = policyResponse.getJsonString();
				JsonLookup lookRetry = new JsonLookup(lookupPolicyJson, "json");

				if (!lookRetry.isJson(lookupPolicyJson))
				{
					Logger.error(TAG, "Failed to set policy for lookup");
					continue;
				}
				String featStatus = null;
				try
				{
					featStatus = lookRetry.getString("policy_general_settings.feature_status");
				}
				catch (EnrollmentException ex)
				{
					Logger.error(TAG,"Failed to get value for key policy_general_settings.feature_status from policy for appid "
									+ appId + ". Key may not be present");
					continue;
				}
				Logger.info(TAG, "The value for key policy_general_settings.feature_status"
						+ "for AppId " + appId + " is : " + featStatus);
				// feature_status is a comma-separated list of keywords, and each keyword names
				// another policy_general_settings key whose value is recorded. For example,
				// "push,geo" with push=on and geo=off gives "push|on,geo|off", though the pair
				// order follows the HashMap and is not fixed. Keywords whose key is missing are
				// left out.
				HashMap<String, Boolean> statusMap = DataUtils.splitToMap(featStatus, ",");

				StringBuilder strBuild = new StringBuilder();

				if (statusMap != null)
				{
					for (Map.Entry<String, Boolean> entry : statusMap.entrySet())
					{
						String keyword = entry.getKey();
						String lookupKey = "policy_general_settings." + keyword;
						String lookup_value = null;
						try
						{
							lookup_value = lookRetry.getString(lookupKey);
						}
						catch (EnrollmentException e)
						{
							Logger.error(TAG,"Failed to get value for key "+lookupKey+"%s from policy for appid "+appId+". Key may not be present");
							continue;
						}
						strBuild.append(keyword + "|" + lookup_value + ",");
						Logger.info(TAG,"The value for key policy_general_settings.feature_status for appid "+appId+" is: "+lookup_value);
					}
				}
				String str_value = strBuild.toString();
				if (!str_value.isEmpty())
				{
					// Drops the trailing comma; an app with no recorded keywords still gets an
					// entry holding the empty string.
					str_value = str_value.substring(0, str_value.length() - 1);
				}
				this.policyValues.put(appId, str_value);
			}
		}
	}
}
