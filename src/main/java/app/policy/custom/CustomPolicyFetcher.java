/*
 * Fetches a custom policy for each app id and category pair and caches it on the device. getPolicy
 * first reads the local CustomPolicyStore while holding a lock shared by all instances. When no
 * entry exists or the entry is stale, fetchFromServers builds one request from the stored params
 * plus device defaults and tries each discovered server through fetchFromServer. A non-null result
 * is written back by cachePolicy, which can also raise a refresh event. The cached ETag makes the
 * request conditional, so a 304 answer reuses the cached body, and lastError records input and
 * network failures.
 */
package app.policy.custom;

import app.exceptions.EnrollmentException;
import sdk.common.errors.ErrorType;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.HttpException;
import app.constants.PolicyType;

import app.core.BasePolicyClient;
import app.csp.store.EventIdentity;
import app.csp.store.EventPacket;
import app.csp.store.RegistrationService;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.policy.PolicyMetadata;
import app.servicediscovery.ServiceDiscoveryClient;

import android.content.Context;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import policy.url.HttpClient;
import policy.url.HttpResponse;
import policy.url.HttpUtils;

public class CustomPolicyFetcher extends BasePolicyClient
{
	// App id of the custom policy service
	static final String SPPOLICY_CUSTOM = "YOUR_POLICY_APP_ID";

	public static final
	String LOG_TAG = "b";

	/**
	 * Static and fair, so every fetcher in the process serializes its cache reads and refreshes,
	 * and waiting threads get the lock in arrival order.
	 */
	public static final ReentrantLock LOCK = new ReentrantLock(true);

	/**
	 * Set by getPolicy on invalid input and by fetchFromServer on HttpException; this class never
	 * clears it, so it can describe an earlier call.
	 */
	public ErrorInfo lastError;

	public Context  context;

	/**
	 * When true, cachePolicy raises an event for each newly downloaded policy but not for a 304
	 * reuse.
	 */
	public boolean notifyOnChange;

	/**
	 * When true and a refresh fails, getPolicy returns the stale cached entry instead of throwing.
	 */
	public boolean allowStale;

	public CustomPolicyFetcher(Context context, boolean notifyOnChange, boolean allowStale)
	{
		this.context = context;
		this.notifyOnChange = notifyOnChange;
		this.allowStale = allowStale;
		// The base client's app id is fixed to "policy" whatever appId is later passed to
		// getPolicy.
		super.appId = "policy";
	}


	/**
	 * Returns the cached policy, or a freshly fetched one when the cache is empty or stale.
	 * Invalid input returns null with lastError set rather than throwing. A failed fetch throws
	 * EnrollmentException unless allowStale is set and a stale copy exists.
	 */
	public PolicyResponse getPolicy(String appId, String category) throws  EnrollmentException
	{
		PolicyResponse response = null;
		PolicyResponse oldCachedData = null;

		if (!CspSetup.isValidString(appId) || !DataUtils.isNotEmpty(category))
		{
			Logger.error(LOG_TAG,"appid is invalid");
			if (this.lastError == null)
			{

				this.lastError = new ErrorInfo();
			}
			this.lastError.setStatus(ErrorType.INVALID_INPUT);
			this.lastError.setMessage("appId or category is invalid");
			return null;
		}
		// The lock is taken only after validation, and the finally block releases it on every
		// path, including the early return of the stale copy.
		LOCK.lock();
		try
		{
			boolean needToRefresh = false;
			CustomPolicyStore policyStore = getPolicyStore();
			response = policyStore.getCustomPolicy(appId, category);
			if (response != null)
			{
				if (response.isStale())
				{
					needToRefresh = true;
					// Kept so its ETag makes the refresh conditional and so it can be returned as
					// the fallback.
					oldCachedData = response;
				}
			}
			else
			{
				needToRefresh = true;
			}

			if (needToRefresh)
			{
				response = fetchFromServers(appId, category, oldCachedData);
				if (response != null)
				{
					// This also runs for a 304 answer, which re-stores the cached body with the
					// new expiry computed in fetchFromServer.
					cachePolicy(appId, category, response);
				}
				else if (this.allowStale == true && oldCachedData != null)
				{
					return oldCachedData;
				}
			}
		}
		finally
		{
			LOCK.unlock();
		}
		// Reached when the fetch failed and no fallback applied, for example a stale entry with
		// allowStale false and every server failing.
		if (response == null)
		{
			throw new EnrollmentException("Unable to fetch Policy","Unable to fetch Policy");
		}
		return response;
	}

	/**
	 * Builds the request once and tries the servers in the order returned, stopping at the first
	 * non-null response. Returns null when discovery yields no servers or every server fails.
	 */
	public final PolicyResponse fetchFromServers(String appId, String category, PolicyResponse cachedData)
	{
		final ArrayList<String> servers = this.getServers(appId);

		PolicyResponse response = null;

		if (servers == null || servers.size() == 0)
		{
			Logger.error(LOG_TAG,"unable to get policy servers");
			return null;
		}

		CustomPolicyStore policyStore = new CustomPolicyStore(context);
		// Params come from an earlier savePolicyParams call; when none are stored, an empty
		// request is filled with defaults below.
		CustomPolicyRequest policyRequest = policyStore.getParams(appId, category);

		if (policyRequest == null)
		{
			Logger.info(LOG_TAG,String.format("unable to get policy params for appid %s ", appId));
			policyRequest = new CustomPolicyRequest();
		}

		PolicyMetadata policyMetadata = policyRequest.getParams();

		if (policyMetadata == null)
		{
			policyMetadata = new PolicyMetadata();
			policyRequest.setParams(policyMetadata);
		}

		// Each device field is filled only when blank, so a stored value takes precedence over the
		// device default.
		if (policyMetadata.getDeviceType() == null || policyMetadata.getDeviceType().isEmpty())
		{
			policyMetadata.setDeviceType(DeviceUtils2.getDeviceType(context));
		}

		if (policyMetadata.getDeviceOs() == null || policyMetadata.getDeviceOs().isEmpty())
		{
			policyMetadata.setDeviceOs(DeviceUtils2.getOsVersion());
		}

		if (policyMetadata.getLocation() == null || policyMetadata.getLocation().isEmpty())
		{
			policyMetadata.setLocation(DeviceUtils2.getLocale());
		}

		// The category entry is added only when additional info is empty, so stored additional
		// info is sent unchanged.
		if (policyMetadata.getAdditionalInfo() == null || policyMetadata.getAdditionalInfo().isEmpty())
		{
			HashMap<String, String> additionalInfo = new HashMap<String, String>();
			additionalInfo.put("category", category);
			policyMetadata.setAdditionalInfo(additionalInfo);
		}

		policyMetadata.setAppId(appId);

		for (String server : servers)
		{
			// Blank entries and the literal text "null" from discovery are skipped.
			if (server == null || server.isEmpty() || server.compareToIgnoreCase("null") == 0) {
				continue;
			}
			response = this.fetchFromServer(server, appId, policyRequest, cachedData);
			if (response != null)
			{
				Logger.info(LOG_TAG,"got custom policy for appid %s" + appId);
				break;
			}

		}
		return response;
	}

	/**
	 * Posts the request JSON to one server and turns the answer into a PolicyResponse. Returns
	 * null on an empty body or an HttpException, which lets fetchFromServers move on to the next
	 * server.
	 */
	public final PolicyResponse fetchFromServer(String server, String appId, CustomPolicyRequest policyRequest, PolicyResponse cachedData)
	{
		HttpClient customPolicyClient = new HttpClient(context, appId,
				PolicyType.SERVER_CUSTOM_POLICY.toString());

		customPolicyClient.setCaller(this);

		customPolicyClient.addHeader("PP-Version",
				DeviceUtils2.getAppVersionName(this.context));

		customPolicyClient.addHeader("PP-PackageName",
				DeviceUtils2.getPackageName(this.context));

		try
		{
			// The path is appended directly, so the server URL must already end with a slash.
			String url = server + "Policy/GetCustomConfig";

			String customPolicyRequestJSON = policyRequest.toJson();
			String etag = null;
			if(cachedData!=null)
			{
				etag = cachedData.getEtag();
			}

			ArrayList<Integer> al = new ArrayList<>();
			al.add(404);
			customPolicyClient.setIgnoredStatusCodes(al);

			// An empty If-None-Match is sent when there is no cached ETag.
			customPolicyClient.addHeader("If-None-Match", etag == null?"" : etag);

			HttpResponse httpResponse = customPolicyClient.post(url,customPolicyRequestJSON,
					"application/json", CustomPolicyFetcher.SPPOLICY_CUSTOM);

			PolicyResponse refreshedCustomPolicy = null;

			// A 304 means the server copy still matches the ETag, so the cached object itself is
			// reused. It is marked 304 so that cachePolicy skips the change event.
			if (httpResponse.getStatusCode() == 304)
			{
				if (cachedData != null)
				{
					refreshedCustomPolicy = cachedData;
					refreshedCustomPolicy.setStatusCode(304);
				}
			}
			else
			{
				String body = httpResponse.getBody();

				if (body != null && body.isEmpty()) {
					Logger.error(LOG_TAG,  "Failed to retrieve HTTP body for policy file request");
					return null;
				}
				refreshedCustomPolicy = new PolicyResponse();
				refreshedCustomPolicy.setBody(body);
				refreshedCustomPolicy.setEtag(HttpUtils.getEtag(httpResponse.getHeaders()));
				HashMap<String,String> headerInfo = HttpUtils.getHeaderInfo(httpResponse.getHeaders());
				if(headerInfo == null)
				{
					headerInfo = new HashMap<>();
				}
				String contentType = HttpUtils.getContentType(httpResponse.getHeaders());
				if(contentType != null)
				{
					headerInfo.put("Content-Type",contentType);
				}
				JSONObject json = new JSONObject();

				if(headerInfo != null)
				{
					for (String key : headerInfo.keySet())
					{
						try
						{
							json.put(key, headerInfo.get(key));
						}
						catch (JSONException e)
						{
							Logger.error(LOG_TAG,"Exception while adding content type :" + e.getMessage());
						}
					}
				}

				// Headers are stored as a JSON object string with every backslash removed.
				refreshedCustomPolicy.setHeaders(json.toString().replace("\\",""));
			}

			// The expiry is absolute, in seconds: a current time of 1000 with a max-age of 3600
			// stores "4600".
			long currentTime = DeviceUtils2.getCurrentTimeSeconds();
			long cacheExpirySeconds = HttpUtils.getMaxAge(httpResponse.getHeaders());
			refreshedCustomPolicy.setExpires(String.valueOf(currentTime + cacheExpirySeconds));
			// Cleared so that the entry written by cachePolicy counts as fresh.
			refreshedCustomPolicy.setStale(false);

			return refreshedCustomPolicy;
		}
		catch (HttpException ex)
		{
			Logger.error(LOG_TAG, String.format("REST call failed, %s", ex.getMessage()));
			this.lastError = ErrorFactory.createNetworkError(customPolicyClient.getLastResponse(), appId, PolicyType.SERVER_CUSTOM_POLICY.toString());
		}

		return null;
	}

	/**
	 * When the stored params for the same category equal the passed ones, nothing is written and
	 * true is returned. When they differ and replacewithStoredOnes is false, the stored params are
	 * merged into the passed request before it is saved. When the flag is true, the passed request
	 * overwrites the stored one. Otherwise the result is the store's.
	 */
	public boolean savePolicyParams(String appId, CustomPolicyRequest customPolicyRequest,boolean replacewithStoredOnes)
	{
		if (CspSetup.isValidString(appId) == false || customPolicyRequest == null)
		{
			Logger.error(LOG_TAG, (CspSetup.isValidString(appId) == false ? "appid is invalid" : "CspCustomPolicyRequest is null"));
			return false;
		}
		CustomPolicyStore policyStore = this.getPolicyStore();
		CustomPolicyRequest storedCustomPolicyRequest = policyStore.getParams(appId, customPolicyRequest.getCategory());
		if (storedCustomPolicyRequest != null)
		{
			if (storedCustomPolicyRequest.sameParamsAs(customPolicyRequest))
			{
				Logger.info(LOG_TAG, "stored policy params same as passed one " + customPolicyRequest.toJson());
				// no need to save again
				return true;
			}
			else
			{

				Logger.info(LOG_TAG,"stored vs passed are different stored:"
						+ storedCustomPolicyRequest.toJson() + "  | passed: " + customPolicyRequest.toJson());
				if (!replacewithStoredOnes)
				{
					customPolicyRequest.mergeParams(storedCustomPolicyRequest);
				}
			}
		}
		return policyStore.storePolicyRequest(appId, customPolicyRequest,"");
	}

	/**
	 * Persists the body, expiry, ETag and headers. When notifyOnChange is set and the policy was
	 * newly downloaded, it sends an event named "custompolicyrefresh." plus the category (category
	 * "ui" gives "custompolicyrefresh.ui") carrying the body.
	 */
	public final void cachePolicy(String appId, String category, PolicyResponse customPolicy) {
		Logger.info(LOG_TAG, "storing custom policy for appid " + appId + " and category " + category);
		CustomPolicyStore policyStore = new CustomPolicyStore(context);
		policyStore.storeCustomPolicy(appId, category, customPolicy.getBody(), customPolicy.getExpires(),
				customPolicy.getEtag(), customPolicy.getHeaders());

		if (this.notifyOnChange && customPolicy.getStatusCode() != 304) {
			EventPacket eventPacket = new EventPacket();
			eventPacket.setData(customPolicy.getBody());

			EventIdentity eventIdentity = new EventIdentity();
			eventIdentity.setPpAppId(appId);
			eventIdentity.setEventAppId(appId);
			eventIdentity.setCategory("core");
			eventIdentity.setEventId("custompolicyrefresh." + category);

			eventPacket.setIdentity(eventIdentity);
			eventPacket.setName("v1");

			RegistrationService regProvider = RegistrationService.getInstance(context);
			regProvider.handleEvent(eventPacket);
		}
	}

	/**
	 * The lookup uses SPPOLICY_CUSTOM with the "get" operation, so every appId gets the same
	 * server list.
	 */
	public final ArrayList<String> getServers(String appId) {
		ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);
		return sdClient.getUrls(SPPOLICY_CUSTOM, "get", PolicyType.SERVER_CUSTOM_POLICY.toString());
	}

	/**
	 * Overriding this affects getPolicy and savePolicyParams only, because fetchFromServers and
	 * cachePolicy construct their own store.
	 */
	public CustomPolicyStore getPolicyStore() {
		return new CustomPolicyStore(context);
	}
}
