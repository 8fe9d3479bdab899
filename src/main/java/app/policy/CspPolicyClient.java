/*
 * Fetches, caches and merges per-app policy documents. getPolicy chooses between the local
 * PolicyStore, a server fetch and a generated default according to the CacheMode, under one fair
 * lock shared by every instance. The server path runs resolvePolicy, which returns a current
 * cached copy or calls fetchFromServers over the URLs from getPolicyServers, trying
 * fetchFromServer on each until one answers. A 404 is kept in lastError, and fallbackToMdc reads
 * it to decide whether to fetch the MDC policy and store it under the requesting app id. When
 * refreshEnabled is set, stored policies are announced as refresh events through
 * RegistrationService.
 */
package app.policy;

import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import app.core.BasePolicyClient;
import csp.enrollment2.EnrollmentPrefs;
import app.servicediscovery.ServiceDiscoveryCache;
import app.servicediscovery.ServiceDiscoveryClient;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.HttpException;
import app.csp.store.EventIdentity;
import app.csp.store.EventPacket;
import app.csp.store.RegistrationService;
import policy.url.HttpClient;
import policy.url.HttpResponse;
import policy.url.HttpUtils;
import app.servicediscovery.AppStateStore;
import app.messaging.registry.RegistrationStore;
import app.constants.CacheMode;
import app.constants.PolicyType;
import app.model.RegexResult;
import app.logging.Logger;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CspPolicyClient extends BasePolicyClient{

	public Context context;
	/**
	 * When true, storePolicy posts two policyrefresh events after each accepted write.
	 */
	public boolean refreshEnabled;
	/**
	 * Static and fair, so getPolicy calls from all instances run one at a time, in arrival order.
	 */
	public static final ReentrantLock lock = new ReentrantLock(true);
	/**
	 * When true, isStaleAllowed refuses any policy equal to the generated default; the
	 * two-argument constructor sets it true.
	 */
	public boolean skipDefaultPolicy;
	/**
	 * Written by getPolicy on an invalid app id and by fetchFromServer on a 404 or an
	 * HttpException; fallbackToMdc and getPolicyData read it.
	 */
	public ErrorInfo lastError;
	
	
	public CspPolicyClient(Context context, boolean isPolicyRefreshEnabled)
	{
		this(context,isPolicyRefreshEnabled,true);
	}
	
	public CspPolicyClient(Context context, boolean isPolicyRefreshEnabled, boolean skipDefaultPolicy)
	{
		super();
		this.context = context;
		this.refreshEnabled = isPolicyRefreshEnabled;
		this.skipDefaultPolicy = skipDefaultPolicy;
		// Sets the inherited appId field; the appId parameters of the methods below are separate
		// values.
		appId = "policy";
	}

	/**
	 * The cache and cacheThenDefault modes never reach the network; every other mode takes the
	 * server path. Example: with cacheServerThenDefault, no cached copy, a failed fetch and no MDC
	 * fallback, both results are null, so the generated default is returned.
	 */
	public PolicyResponse getPolicy(String appId, CacheMode cacheMode) {

		// An invalid id returns null before the lock is taken, recording INVALID_INPUT in
		// lastError so getPolicyData can report it.
		if (!CspSetup.isValidString(appId)) {
			Logger.error("CspPolicyClientV2", "appid is invalid");
			if (lastError == null) {
				lastError = new ErrorInfo();
			}
			lastError.setStatus(ErrorType.INVALID_INPUT);
			lastError.setMessage("appId is invalid");
			return null;
		}

		lock.lock();
		try {
			PolicyResponse cachedPolicy, serverPolicy, mdcPolicy;
			if ((cacheMode == CacheMode.cache)
					|| (cacheMode == CacheMode.cacheThenDefault)) {
				Logger.info("CspPolicyClientV2",
						"Loading policy from cache for appId: " + appId);
				cachedPolicy = this.getCachedPolicy(appId);
				// isFromCache() true is treated as a stale cached copy; false means it is still
				// current and is returned directly.
				if (cachedPolicy == null || cachedPolicy.isFromCache()) {
					// A stale copy is still served unless skipDefaultPolicy rejects it as the
					// default.
					if((cachedPolicy == null) || !isStaleAllowed(appId, cachedPolicy))
					{
						if (cacheMode != CacheMode.cacheThenDefault) {
							Logger.info("CspPolicyClientV2",
									"Unable to get policy from cache, returning null.");
							return null;
						} else {
							Logger.info("CspPolicyClientV2",
									"filling default policy for appid "
											+ appId + " as cacheThenDefault");
							return getDefaultPolicy(appId);
						}
					}
					else
					{
						Logger.info("CspPolicyClientV2",
								"Policy fetch from cache successful. Returning stale policy.");
						return cachedPolicy;
						
					}
				} else {
					Logger.info("CspPolicyClientV2",
							"Policy fetch from cache successful. Returning non-stale policy.");
					return cachedPolicy;
				}
			} else {
				// resolvePolicy may hand back a stale cached copy when the server fails; only a
				// current one returns here.
				serverPolicy = resolvePolicy(appId);
				if ((serverPolicy != null) && (!serverPolicy.isFromCache()))
					return serverPolicy;

				// Runs even when serverPolicy is a stale copy, because a 404 recorded by the
				// failed fetch lets MDC supply a current policy.
				mdcPolicy = fallbackToMdc(appId);
				if ((mdcPolicy != null) && (!mdcPolicy.isFromCache())) {
					return mdcPolicy;
				}
					
				// Prefers the app's own stale copy over a stale MDC copy.
				PolicyResponse receivedPolicy = (serverPolicy != null) ? serverPolicy	: mdcPolicy;
				if(receivedPolicy == null)
				{
					if(cacheMode == CacheMode.cacheServerThenDefault)
					{
						Logger.error("CspPolicyClientV2","filling default policy for appid" + appId);
						return getDefaultPolicy(appId);
					}
					return null;
						
				}
				
				if(isStaleAllowed(appId, receivedPolicy))
					return receivedPolicy;
				
				if (cacheMode == CacheMode.cacheServerThenDefault) {
					Logger.error("CspPolicyClientV2",
							"filling default policy for appid" + appId);
					return getDefaultPolicy(appId);
				}
				return null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns true unless skipDefaultPolicy is set and the policy matches what PolicyDefaults
	 * generates, so a stored copy of the default is not served as a stale policy.
	 */
	public final boolean isStaleAllowed(String appId, PolicyResponse receivedPolicy) {
		boolean allowStale = true;
		if(skipDefaultPolicy)
		{
			if(new PolicyDefaults().isDefaultPolicy(receivedPolicy.getPolicy()))
			{
				Logger.error("CspPolicyClientV2", "Default policy was set in DB, so don't send stale");
				allowStale = false;
			}
		}
		return allowStale;
	}
	
	/**
	 * Returns true without writing when the stored params equal the passed ones. Otherwise the
	 * passed params are merged with the stored ones unless mustPassedParams is set, then saved
	 * together with a default policy whose expiry is 0; the result mirrors the storeParams status.
	 */
	public RegexResult<Boolean> savePolicyRequest(String appId,
			PolicyMetadata paramsInPolicyRequest, boolean mustPassedParams) {
		RegexResult<Boolean> result = new RegexResult<Boolean>();
		result.set(false);
		PolicyMetadata newParams = null;
		if (!CspSetup.isValidString(appId)) {
			Logger.error("CspPolicyClientV2", "appid is invalid");
			return result;
		}
		if (paramsInPolicyRequest == null) {
			Logger.error("CspPolicyClientV2", "CspPolicyRequest is null");
			return result;
		}

		// Same reference as the argument, so the merge below changes the caller's object.
		newParams = paramsInPolicyRequest;
		// store new params by overriding old ones
		PolicyMetadata storedParams = new PolicyStore(context)
				.getParams(appId);
		if (storedParams != null) {
			if (storedParams.isSameAs(newParams)) {
				Logger.info("CspPolicyClientV2",
						"stored policy params same as passed one "
								+ newParams.toJson());
				result.set(true);
				return result;
			}
			Logger.info("CspPolicyClientV2",
					"stored vs passed are different stored:"
							+ storedParams.toJson() + "  | passed: "
							+ newParams.toJson());
			if (!mustPassedParams)
			{
				newParams.merge(storedParams);
			}
		}
		
		Policy defaultPolicy = new PolicyDefaults().createDefaultPolicy(appId);
		defaultPolicy.getSettings().setExpiry(0);

		boolean status = new PolicyStore(context).storeParams(appId,
				newParams, defaultPolicy.toJsonString());
		if(status && newParams.isKeepOldPolicy())
		{
			result.set(true);
		}
		result.set(status);
		return result;

	}
	
	
	
	/**
	 * When isCacheEnabled is false a cache-only read is tried first; any miss then falls through
	 * to cacheThenServer, which takes the server path in getPolicy. A null result becomes an
	 * EnrollmentException built from lastError when one is recorded, otherwise a generic one.
	 */
	public String getPolicyData(String appId, boolean isCacheEnabled)throws EnrollmentException
	 {
		        PolicyResponse res = null;
		        
				if (!isCacheEnabled) {
					Logger.info("CspPolicyClientV2",
							"trying only cache for appid = " + appId);
					res = getPolicy(appId,
							CacheMode.cache);
				}
		        if(res == null)
		        {
		        	res= getPolicy(appId, CacheMode.cacheThenServer);
		        }
		        if(res != null)
		        {
		        	return res.getJsonString();
		        }
		        else
	            {
	            	
	            	if(getLastError() != null)
	            		throw new EnrollmentException(ErrorFactory.getStatus(getLastError()),ErrorFactory.formatError(getLastError()));
	            	else
	            		throw new EnrollmentException("Unable to fetch Policy", "Unable to fetch Policy");
		        }
		        
	 }

	
	
	/**
	 * Fills in a missing device type, OS and locale from the device and stamps the app id, then
	 * posts to each discovered URL in order. The first non-null response wins; null comes back
	 * when all fail or no URLs exist.
	 */
	public final PolicyResponse fetchFromServers(String appId,
			PolicyResponse existingResponse) {
		PolicyResponse res = null;

		ArrayList<String> urls = getPolicyServers(appId);
		if ((urls == null) || (urls.size() == 0)) {
			Logger.error("CspPolicyClientV2", "unable to get policy servers");
			return null;
		}

		
		PolicyMetadata params = new PolicyStore(context)
				.getParams(appId);
		// With no stored params a blank PolicyMetadata is used, so the device fields below are
		// still sent.
		if (params == null) {
			Logger.info("CspPolicyClientV2",
					String.format("unable to get policy params for appid %s ",
							appId));
			params = new PolicyMetadata();
		}
		if ((params.getDeviceType() == null)
				|| (params.getDeviceType().isEmpty())) {
			params.setDeviceType(DeviceUtils2.getDeviceType(context));
		}
		if ((params.getDeviceOs() == null) || (params.getDeviceOs().isEmpty())) {
			params.setDeviceOs(DeviceUtils2.getOsVersion());
		}
		if ((params.getLocation() == null) || (params.getLocation().isEmpty())) {
			params.setLocation(DeviceUtils2.getLocale());
		}
		params.setAppId(appId);
		
		for (String url : urls) {
			// Skips blank entries and the literal text null.
			if ((url == null) || (url.isEmpty())
					|| (url.compareToIgnoreCase("null") == 0)) {
				continue;
			}
			res = fetchFromServer(url, params, existingResponse);
			if (res != null) {
				Logger.info("CspPolicyClientV2", String.format("got policy for appid %s",
						appId));
				break;
			}
		}
		return res;
	}

	/**
	 * Read by fetchFromServer for the setup-time and age headers.
	 */
	public final String getDbSetupTime() {
		EnrollmentPrefs db = new EnrollmentPrefs(
				context);
		return db.getValue("dbsetup_time");
	}

	/**
	 * Returns whatever PolicyStore holds, stale or not; callers check isFromCache().
	 */
	public final PolicyResponse getCachedPolicy(String appId) {
		PolicyStore storage = new PolicyStore(
				context);
		PolicyResponse res = storage.getPolicy(appId);
		if (res == null) {
			Logger.error("CspPolicyClientV2",
					"unable to get policy data from cache " + appId);
		} else {
			Logger.info("CspPolicyClientV2", String.format(
					"Got policy from cache time=%s",res.getLastRetrievalTime()));
		}
		return res;
	}

	/**
	 * Builds the effective settings: generated defaults, then the MDC policy's settings for app
	 * ids PolicyDefaults does not know, then the app's own settings, folded together by
	 * DataUtils.mergeAll. The merged map is written onto the raw policy's settings and saved, so
	 * the returned response carries the merged values. Returns null when the raw policy cannot be
	 * loaded; an MDC failure only leaves that layer empty.
	 */
	public PolicyResponse getMergedPolicy(String appId, CacheMode cacheMode)
	 {
		    
	        PolicyResponse rawpolicy = null;
	        try
	        {

	            rawpolicy = getPolicy(appId, cacheMode);
	        }
	        catch (Exception ex)
	        {
	        	Logger.error("CspPolicyClientV2","Exception in getSerializedPolicy" + ex.getMessage());
	        }
	        if (rawpolicy == null)
	        {
	        	Logger.error("CspPolicyClientV2","unable to get rawpolicy");
	            return rawpolicy;
	        }

	        PolicyDefaults defaults = new PolicyDefaults();
	        Policy allPolicies;
	        HashMap<String, String> defaultsSettings, mdcSettings, clientPolicySettings;
	        allPolicies = defaults.createDefaultPolicy(appId);
	        allPolicies.setPolicyId("");
	        allPolicies.setPolicyVersion("");
	        defaultsSettings = allPolicies.getSettings().toMap(); //get default settings
	        mdcSettings = new HashMap<String, String>();
	        
	        if(!defaults.isKnownAppId(appId))
	        {
	        	Logger.info("CspPolicyClientV2","merging is required");
		        try
		        {
	
		            PolicyResponse mdc = getPolicy("MDC", cacheMode);
		           
		            if (mdc != null)
		            {
		                mdcSettings = mdc.getPolicy().getSettings().toMap(); // get mdc policy
		            }
		            else 
		            {
		            	Logger.error("CspPolicyClientV2","mdc retrival failed");
		            }
		           
		        }
		        catch (Exception ex)
		        {
		        	Logger.error("CspPolicyClientV2","Exception in getSerializedPolicy" + ex.getMessage());
		        }
	        }
	        clientPolicySettings = rawpolicy.getPolicy().getSettings().toMap();        //get raw policy


	        HashMap<String, String> tempArrayAllPolicies = DataUtils.mergeAll(DataUtils.mergeAll(defaultsSettings,mdcSettings), clientPolicySettings);
	        // From here allPolicies is the raw policy object, not the default built above.
	        allPolicies = rawpolicy.getPolicy();
	        PolicySettings allPolicySettings = allPolicies.getSettings();
	        allPolicySettings.setValues(tempArrayAllPolicies);
	        allPolicySettings.save();
	        
	        return new PolicyResponse(appId, rawpolicy.getPolicy().toJson(),
					rawpolicy.getPolicy(), rawpolicy.getLastRetrievalTime());

	}

	/**
	 * The response is stamped with the current time in seconds; null when PolicyDefaults builds no
	 * policy.
	 */
	public PolicyResponse getDefaultPolicy(String appId) {
		Policy policy = new PolicyDefaults().createDefaultPolicy(appId);
		if (policy != null)
			return new PolicyResponse(appId, policy.toJson(), policy, String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));

		return null;
	}

	/**
	 * Does nothing when the app id is empty, the JSON is null or the retrieval time is empty.
	 * After saving with the ETag, and only when refreshEnabled is set, it sends two events: a core
	 * policyrefresh carrying the policy JSON under the app id, and an internal one whose data is
	 * just the app id.
	 */
	public final void storePolicy(String appId, PolicyResponse response) {
		Logger.info("CspPolicyClientV2", "storing policy for appid " + appId);
		if ((appId.isEmpty()) || (response.getJson() == null) || (response.getLastRetrievalTime().isEmpty())) {
			Logger.error("CspPolicyClientV2",
					String.format(
							"invalid input passed for appid=%s time=%s",
							appId, response.getLastRetrievalTime()));
			return;
		}
		String jsonstring = response.getJsonString();
		new PolicyStore(context).storePolicy(appId,
				jsonstring, response.getLastRetrievalTime(), response.getEtag());
		if (refreshEnabled) {
			Logger.info("CspPolicyClientV2", "posting policy referesh for appid" + appId);
			EventPacket packet = new EventPacket();
            packet.setData(jsonstring);
            EventIdentity identity = new EventIdentity();
            identity.setPpAppId(appId);
            identity.setEventAppId(appId);
            identity.setCategory("core");
            identity.setEventId("policyrefresh");
            packet.setIdentity(identity);
            packet.setName("v1");
            RegistrationService.getInstance(context).handleEvent(packet);
            
		    Logger.info("CspPolicyClientV2", "internal policy referesh for appid " + appId);
            packet = new EventPacket();
            packet.setData(appId);
            identity = new EventIdentity();
            identity.setPpAppId("");
            identity.setCategory("internal");
            identity.setEventId("policyrefresh");
            packet.setIdentity(identity);
            packet.setName("v1");
            RegistrationService.getInstance(context).handleEvent(packet);
		}
		
	}

	/**
	 * POSTs the params JSON with age, setup-time, app version and package headers, plus the
	 * existing ETag or an empty string as If-None-Match. A 304 refreshes the existing response's
	 * time and marks it current; any other status has its body parsed into a new response with the
	 * returned ETag. Either result is stored before returning; each failure returns null.
	 */
	public final PolicyResponse fetchFromServer(String policyurlroot,
			PolicyMetadata params, PolicyResponse existingPolicy) {

		HttpClient client = new HttpClient(
				context, params.getAppId(), PolicyType.SERVER_POLICY.toString());
		client.setCaller(this);
		PolicyResponse res = null;
		try {

			// No separator is added, so the root must end with a slash.
			String url = policyurlroot + "Policy/GetConfig";

			String dbCreationTime = getDbSetupTime();
			String age = getPolicyAge(dbCreationTime);
			client.addHeader("age", age);
			client.addHeader("db_creation_time", dbCreationTime);
			client.addHeader("PP-Version", DeviceUtils2.getAppVersionName(context));
			client.addHeader("PP-PackageName", DeviceUtils2.getPackageName(context));

			String content = params.toJson();
			String contentType = "application/json";
			String contentId = "CSP_APP_ID_PLACEHOLDER";
			String policyVersion = "";
			if (existingPolicy != null) {
				policyVersion = existingPolicy.getEtag();
				if (policyVersion == null) {
					policyVersion = "";
				}
			}

			// A 404 comes back as a response rather than an HttpException; it is recorded in
			// lastError below, where fallbackToMdc reads its HTTPSTATUSCODE.
			ArrayList<Integer> codes = new ArrayList<Integer>();
			codes.add(404);
			client.setIgnoredStatusCodes(codes);
			
			client.addHeader("If-None-Match", policyVersion);
			HttpResponse response = null;

			response = client.post(url, content, contentType,contentId);
			if (codes.contains(response.getStatusCode())) {
				lastError = ErrorFactory.createNetworkError(
						response, params.getAppId(), PolicyType.SERVER_POLICY.toString());
				return null;
			}
			// With no existing policy a 304 leaves res null, so nothing is stored and null is
			// returned.
			if(response.getStatusCode() == 304)
			{
				if(existingPolicy != null)
				{
					existingPolicy.setLastRetrievalTime(String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
					existingPolicy.setFromCache(false);
					res = existingPolicy;
				}
			}
			else
			{
				String responseBody = response.getBody();
				if ((responseBody != null) && (responseBody.isEmpty())) {
					Logger.error("CspPolicyClientV2",
							"Failed to retrieve HTTP body for policy file request");
					return null;
				}
				// deserialize policy
				Policy policy = new Policy();
				if (!policy.loadFromString(responseBody)) {
					Logger.error("CspPolicyClientV2",
							"Failed to deserialize the received policy from server");
					return null;
				}
				// A body that is not a JSON object throws JSONException here, which is logged and
				// yields null.
				res = new PolicyResponse(params.getAppId(),
						new JSONObject(responseBody), policy,
						String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
				// The ETag taken from the response headers is kept. fetchFromServer later sends it
				// back as If-None-Match, and a 304 then reuses the cached policy.
				String etag = HttpUtils.getEtag(response.getHeaders());
				res.setEtag(etag);
			}
			if (res != null) {
				storePolicy(params.getAppId(), res);
				return res;
			}
		} catch (HttpException he) {
			Logger.error("CspPolicyClientV2", String.format(
					"REST call failed, %s", he.getMessage()));
			// Built from the last response, so fallbackToMdc can read its status code.
			lastError = ErrorFactory.createNetworkError(
                    client.getLastResponse(), params.getAppId(), PolicyType.SERVER_POLICY.toString());
		} catch (JSONException je) {
			Logger.error("CspPolicyClientV2", je.getMessage());
		}
		return null;
	}

	/**
	 * Whole hours elapsed since startTime, given in seconds. Example: a start 9000 s ago gives
	 * 9000 / 3600 = 2. Returns -1 when startTime is empty and -2 when it lies in the future;
	 * non-numeric text throws NumberFormatException from Long.valueOf.
	 */
	public final String getPolicyAge(String startTime) {
		final long DEFAULT_AGE = -1;
		final long INVALID_AGE = -2;
		long currentTime = System.currentTimeMillis() / 1000;
		if (DataUtils.isNotEmpty(startTime)) {
			long numberStartTime = Long.valueOf(startTime);
			int diff = (int) ((currentTime - numberStartTime) / 3600);
			if (diff < 0) {
				return String.valueOf(INVALID_AGE);
			} else {
				return String.valueOf(diff);
			}
		}
		return String.valueOf(DEFAULT_AGE);
	}

	public ErrorInfo getLastError() {
		return lastError;
	}

	
	/**
	 * Acts only for app ids PolicyDefaults allows, never for MDC itself, and only when lastError
	 * carries HTTP status 404. The MDC policy is resolved and its ETag blanked, so a later request
	 * for this app id does not send MDC's ETag as If-None-Match; it is then stored under this app
	 * id. The returned copy may be stale, which getPolicy checks.
	 */
	public final PolicyResponse  fallbackToMdc(String appId)
	{
		String statusCode = "";
		
		if(appId == null)
			return null;
		if(new PolicyDefaults().isMdcFallbackAllowed(appId) && (appId.compareToIgnoreCase("MDC") != 0))
		{
			if(this.lastError != null)
			{
				statusCode = this.lastError.getAttribute("HTTPSTATUSCODE");
			}
	        
			if((statusCode != null) && (statusCode.equalsIgnoreCase("404")))
	        {
	            Logger.error("CspPolicyClientV2",String.format("unable to get policy from cache/web for appid %s . so trying mdc now", appId));
	            PolicyResponse mdcPolicy = resolvePolicy("MDC");
	            if (mdcPolicy != null){
	                Logger.info("CspPolicyClientV2","storing mdc policy for appId :" + appId);
	                mdcPolicy.setEtag("");
	                storePolicy(appId,mdcPolicy);
					return mdcPolicy;
	            }
	        }
		}
		else
		{
			Logger.info("CspPolicyClientV2","AppId " + appId + " should not fall back to mdc.");
		}
		return null;
		
	}
	
	/**
	 * A current cached copy is returned without a request; otherwise the cached copy, stale or
	 * null, is passed along for its ETag. When the fetch fails that copy is returned as is, and
	 * callers decide through isStaleAllowed.
	 */
	public final PolicyResponse resolvePolicy(String appId) {
		if (appId.isEmpty()) {
			return null;
		}

		PolicyResponse existingResponse = getCachedPolicy(appId);
		if ((existingResponse != null) && (!existingResponse.isFromCache())) {
			Logger.info("CspPolicyClientV2",
					"Returning non-expired policy from cache");
			return existingResponse;
		}

		PolicyResponse res = fetchFromServers(appId, existingResponse);
		if (res != null) {
			Logger.info("CspPolicyClientV2",
					"Returning fresh policy from server");
			return res;
		} else {
			if (existingResponse != null) {
				Logger.info(
						"CspPolicyClientV2",
						"Returning expired policy from cache, as fetching from server failed, based on allowStale property, caller of this method should handle");

			}
			return existingResponse;
		}
	}

	/**
	 * Known app ids are looked up under the fixed CSP app id with the plain policy service. Other
	 * ids first query orchestration under their own id. On success, or on a failure that carries
	 * no recognised attribute, the final lookup repeats that query. An SD_FAILED error retries
	 * orchestration under the CSP app id. SERVICE_NOT_PRESENT keeps the CSP app id but switches to
	 * the plain policy service.
	 */
	public final ArrayList<String> getPolicyServers(String appId) {
		ArrayList<String> urls = null;
		ServiceDiscoveryClient discovery = new ServiceDiscoveryClient(
				context);
		discovery.setParent(this);
		// known app ids are looked up under the CSP app id
		String appIdForSd = "CSP_APP_ID_PLACEHOLDER";
		String serviceType = PolicyType.SERVER_POLICY.toString();

		if (!new PolicyDefaults().isKnownAppId(appId)) {
	   		 // for all other point product appids, try policy orchestration first
	   		serviceType = PolicyType.SERVER_POLICY_ORCHESTRATION.toString();
			urls = discovery.getUrls(appId, "get", serviceType);
			if (urls == null) {
				// check why service discovery failed
				ErrorInfo discoveryError = discovery.getErrorReporter();
				if (discoveryError != null) {
					String errStatusCode = discoveryError
							.getAttribute("SD_FAILED");
					if (errStatusCode != null) {
						Logger.info("CspPolicyClientV2",
								"SD failed for point product appid " + appId
										+ "Trying fetching policy orchestration URL from CSP SD response.");
						appIdForSd = "CSP_APP_ID_PLACEHOLDER";
						serviceType = PolicyType.SERVER_POLICY_ORCHESTRATION
								.toString();
					} else {
						String serviceName = "policy orchestration service";
						errStatusCode = discoveryError
							.getAttribute("SERVICE_NOT_PRESENT");
						if (errStatusCode != null) {
							Logger.info("CspPolicyClientV2", serviceName
								+ " not configured for point product appid :"
								+ appId);
							serviceType = PolicyType.SERVER_POLICY.toString();
						}
						else
						{
							appIdForSd = appId;
						}
					}
				}
				else
				{
					appIdForSd = appId;
				}
			}else
			{
				appIdForSd = appId;
			}
		}

		urls = discovery.getUrls(appIdForSd, "get", serviceType);
		return urls;
	}

	/**
	 * Gathers the app ids from two fixed ids, RegistrationStore, AppStateStore, PolicyStore and
	 * the keys of the service-discovery cache map. Collecting them as HashMap keys removes
	 * duplicates and leaves the list order unspecified.
	 */
	public ArrayList<String> getAppIds() {

		ArrayList<String> appIdsList = new ArrayList<String>();
		HashMap<String,String> ids = new HashMap<String, String>();
		ids.put("CSP_APP_ID_PLACEHOLDER", "CSP_APP_ID_PLACEHOLDER");
		ids.put("OA_APP_ID_PLACEHOLDER", "OA_APP_ID_PLACEHOLDER");
		ArrayList<String> appIds = new RegistrationStore(context).getAppIds();
		for (String appId : appIds) {
			ids.put(appId, appId);
		}
		appIds.clear();
		appIds = new ArrayList<String>(new AppStateStore(context).getAllStates().keySet());
		for (String appId : appIds) {
			ids.put(appId, appId);
		}
		appIds.clear();
		appIds = new PolicyStore(context).getAppIds();
		for (String appId : appIds) {
			ids.put(appId, appId);
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values = new ServiceDiscoveryCache(context).getAppIdMap();
		for (int index = 0; index < values.size(); index++) {
			ids.putAll(values);
		}
		for (String key : ids.keySet()) {
			appIdsList.add(key);
		}
		
		return appIdsList;
	}

	

}
