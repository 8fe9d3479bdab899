/*
 * Resolves per-application service discovery configs, turns them into endpoint lists and URLs, and
 * keeps them fresh. findEndpoint, getEndpoints and getServerInfo all go through resolveServerInfo.
 * Under a static lock, it tries a static in-memory map, then the ServiceDiscoveryCache database,
 * and posts to the discovery URL through fetchFromServer only when the entry is missing, expired
 * or built for other routing parameters. Server answers are written back through
 * ServiceDiscoveryCache with their etag, while a 304 reply only extends the cached ttl. When every
 * source fails, the "YOUR_APP_ID" application falls back to DefaultServerInfo.
 */
package app.servicediscovery;

import android.content.Context;

import app.constants.ClientErrorCode;
import app.constants.PolicyType;
import app.core.BasePolicyClient;
import app.data.CspSetup;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.environment.DeviceInfoProvider;
import app.enroll.basic.BasicEnrollment;
import app.error2.CspBackend;
import app.error2.ErrorFactory;
import app.error2.ErrorInfo;
import app.error2.HttpException;
import app.logging.Logger;
import csp.enrollment.EnrollmentInfo;
import policy.url.HttpClient;
import policy.url.HttpResponse;
import policy.url.HttpUtils;
import policy.url.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client for the service discovery API.
 */
public class ServiceDiscoveryClient extends BasePolicyClient {

	public static final String TAG = "i";
	
	
	/**
	 * Static switch read by buildRequestBody: when true and an enrollment exists, the request
	 * carries its client id and nonce.
	 */
	public static boolean includeServerInfo = true;
	
	/**
	 * Lock to keep cache access and server fetches atomic
	 */
	public static ReentrantLock cacheLock = new ReentrantLock(true);

	/**
	 * Shared by all instances and touched only under cacheLock via resolveServerInfo. Values may
	 * be null, and a cached value is the same object handed to callers.
	 */
	public static HashMap<String, CspConfig> serverInfoCache = new HashMap<String, CspConfig>();
	
	/**
	 * Empty until getDiscoveryUrl builds it, then reused by every instance.
	 */
	public static String discoveryUrl = "";

	/**
	 * Created lazily by findEndpoint and getUrls; failure reasons are added as attributes and stay
	 * on this instance across calls.
	 */
	public ErrorInfo errorReporter;

	public Context context;

	public ServiceDiscoveryClient(Context context) {
		this.context = context;
		appId = "servicediscovery";
		
	}

	public CspServiceInfo findEndpoint(String appId, String op, String serviceName) {
		if(errorReporter == null)
			errorReporter = new ErrorInfo();
		try {
			CspLoadRequest load = new CspLoadRequest();
			load.setApplicationId(appId);
			load.setOp(op);
			CspConfig se = resolveServerInfo(load);
			if (se == null || se.getServiceUrls() == null) {
				Logger.warn(TAG, "unable to get server urls");
				errorReporter.putAttribute("SD_FAILED", "SD_FAILED");
				return null;
			}
			ArrayList<CspServiceInfo> list;
			list = se.getServiceUrls();
			// The first entry whose name equals serviceName exactly, case included, wins.
			for (CspServiceInfo ei : list) {
				// check for endpoint name here
				if (ei.getServiceName().compareTo(serviceName) == 0)
					return ei;
			}
			errorReporter.putAttribute("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
			return null;
		} catch (Exception e) {
			Logger.warn(TAG, "Exception in getCSPServerInfo :" + e.getMessage());
			return null;
		}

	}

	public CspConfig discover(CspLoadRequest load) {
		return resolveServerInfo(load);
	}

	public final CspConfig fetchFromServer(CspLoadRequest load, CspConfig cachedSd) {

		CspConfig result = null;

		// The secure header is not included: there may be no enrollment present yet
		String data = buildRequestBody(load);
		String url = getDiscoveryUrl();
		// At most two posts. A new client is built each round with the cached etag as
		// If-None-Match, so a 304 means the cached config still holds.
		for (int i = 0; i < 2; i++) {
			HttpClient c = new HttpClient(context, load.getApplicationId(), PolicyType.SERVER_DISCOVERY.toString());
			c.setCaller(this);
			String etag = "";
			if (cachedSd != null)
				etag = cachedSd.getExtraId();
			if (etag == null)
				etag = "";
			c.addHeader("If-None-Match", etag);
			boolean failed = false;
			try {				
				HttpResponse r = c.post(url, data, "application/json", "YOUR_APP_ID");
				if (r.getStatusCode() == 304) {					
					// not modified: refresh the ttl of the cached entry
					if(cachedSd != null) {
						// The new ttl is an absolute time in seconds: with current time 1000 and
						// max-age 300 it becomes "1300", and getCachedServerInfo marks the entry
						// stale once the clock passes that. With no cached config, a 304 leaves
						// result null and the loop tries again.
						cachedSd.setTtl( String.valueOf( DeviceUtils2.getCurrentTimeSeconds( ) + HttpUtils.getMaxAge( r.getHeaders( ) ) ) );
						result = cachedSd;
					}
				}
				else {
					String json = r.getBody();
					// json is present
					if (json != null && !json.isEmpty() && json.length() <= 20480) {
						result = new CspConfig();
						if (result.load(json)) {
							result.setExtraId(HttpUtils.getEtag(r.getHeaders()));
						} else {
							Logger.warn(TAG, String.format("Unable to parse sd json %s", json));
							result = null;
						}
					} else {
						Logger.warn(TAG, "Invalid Service discovery response" + json);
						return result;
					}
				}
			} catch (HttpException ex) {
				failed = true;

			}
			if (failed) {
				// Besides a client id / nonce mismatch, a retry also happens when no response
				// arrived or no backend error could be read; any other backend error code returns
				// immediately.
				if (c.getLastResponse() != null) {
					// retry only on a client id / nonce mismatch
					ErrorInfo errorReporter = ErrorFactory.createNetworkError(c.getLastResponse(), load.getApplicationId(),
							PolicyType.SERVER_DISCOVERY.toString());

					if (errorReporter != null
							&& errorReporter.getErrorInfo(CspBackend.CSP_BACKEND) != null
							&& !errorReporter.getErrorInfo(CspBackend.CSP_BACKEND).getErrorCode()
									.equals(ClientErrorCode.ClientIdNonceMistch.toString()))
					{
						return result;
					}
				}
				continue;
			}
			if (result == null)
				continue;

			// persist server response;
			boolean success = createCache().storeServerInfo(load.getApplicationId(), result.toJsonString(), result.getTtl(),
					DataUtils.mapToJson(load.getRoutingParams()), result.getExtraId());
			if (success)
				return result;
			Logger.warn(TAG, String.format("Unable to store sd json %s", result.toJsonString()));
			result = null;
		}
		return result;

	}

	/**
	 * Returns the resolved config's service list, or null when discovery yields no config or no
	 * list.
	 */
	public ArrayList<CspServiceInfo> getEndpoints(String appId, String op)
	{
		CspLoadRequest request=new CspLoadRequest();
		request.setApplicationId(appId);
		request.setOp(op);
		CspConfig response =discover(request);
		
         if(response!=null && response.getServiceUrls()!=null)
         {
        	 return response.getServiceUrls();
         }
         Logger.warn(TAG, "service discovery failed for appId :"+appId);
		
		return null;
	}
	
	
	
	/**
	 * The returned object may be the instance held in serverInfoCache, so the ids set below also
	 * change that cached entry.
	 */
	public CspConfig getServerInfo(CspLoadRequest	request) {
		Logger.debug(TAG,"Getting service discovery with appinfo :"+request);
		CspConfig ret = discover(request);
		Logger.debug(TAG,"Got service discovery info :"+ret);
		if(ret!=null)
        {
            // Set hwid
            ret.setHwid(DeviceUtils2.getPersistentUuid(context));
            ret.setSwid(DeviceUtils2.getStoredUuid(context));
            // The client id comes from the "YOUR_APP_ID" basic enrollment, whichever application
            // was requested.
            String clientId = new BasicEnrollment(context,"YOUR_APP_ID",true,false).getClientId();
            ret.setDeviceId(clientId);
        }
		return ret;
	}
	
	
	/**
	 * Returns the primary URL, then the secondary one, skipping null or empty values. Null when an
	 * argument is empty, the endpoint is not found, or it has neither URL. Example: primary set
	 * and secondary empty gives a one-element list.
	 */
	public ArrayList<String> getUrls(String appId, String op, String serviceName) {
		ArrayList<String> urls = new ArrayList<String>();
		CspServiceInfo endpointInfo = null;
		if (errorReporter == null)
			errorReporter = new ErrorInfo();

		if (appId.isEmpty()) {
			Logger.warn(TAG, "appid is empty");
			errorReporter.putAttribute("MANDATORY_PARAMS_NOT_PRESENT", "MANDATORY_PARAMS_NOT_PRESENT");
			return null;
		}
		if (serviceName.isEmpty()) {
			Logger.warn(TAG, "serviceName is empty");
			errorReporter.putAttribute("MANDATORY_PARAMS_NOT_PRESENT", "MANDATORY_PARAMS_NOT_PRESENT");
			return null;
		}
		String url = "";
		Logger.debug(TAG, String.format("doing service discovery for appid %s serviceName %s", appId, serviceName));
		endpointInfo = findEndpoint(appId, op, serviceName);
		if (endpointInfo != null) {
			url = endpointInfo.getPrimaryUrl();
			if(url != null && !url.isEmpty())
				urls.add(url);
			else
				Logger.debug(TAG,"primaryUrl is empty");
			url = endpointInfo.getSecondaryUrl();
			if(url != null && !url.isEmpty())
				urls.add(url);
			else
				Logger.debug(TAG,"secondaryURL is empty");
			
			if (urls.size() == 0) {
					errorReporter.putAttribute("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
					return null;
			}
					
		}
		else
		{
			return null;
		}
		
		return urls;
	}

	public final CspConfig getCachedServerInfo(CspLoadRequest load) {
		// Check whether server info exist for given appid in cache?
		// Check whether stale flag is false ?
		if (load == null || !DataUtils.isNotEmpty(load.getApplicationId()))
			return null;
		// Memory first. A missing or stale entry is reloaded from the database and put back even
		// when that load is null, so a later call tries the database again.
		CspConfig result = serverInfoCache.get(load.getApplicationId());
		if (result == null || result.isStale()) {
			ServiceDiscoveryCache fc = new ServiceDiscoveryCache(context);
			result = fc.loadServerInfo(load.getApplicationId());
			serverInfoCache.put(load.getApplicationId(), result);
		}
		if (result == null)
			return result;

		// The ttl is read as epoch seconds and must parse as a long. Staleness is only flagged
		// here; the stale object is replaced on the next call by a database reload, which is how a
		// ttl refreshed by a 304 and stored to the database gets picked up.
		if (DeviceUtils2.getCurrentTimeSeconds() > Long.valueOf(result.getTtl()))
			result.setStale(true);

		return result;
	}
	/**
	 * Returns the cached service discovery info while it is valid. Otherwise
	 * fetches it from the server, falling back to the cached info or, for the
	 * default application, to the default server config.
	 * 
	 * @param load
	 * @return
	 */
	public final CspConfig resolveServerInfo(CspLoadRequest load) {
		Logger.debug(TAG, "getServerInfoInternal()");
		CspConfig result = null;
		// Held for the whole lookup, network fetch included, so lookups and fetches run one at a
		// time across all instances and applications.
		cacheLock.lock();
		try {
			boolean routingParamsAreSame = true;
			Logger.debug(TAG, "getServerInfoInternal() trying from cache");
			CspConfig cachedSD = getCachedServerInfo(load);
			Logger.debug(TAG, "From cache result :" + cachedSD);
			if (cachedSD != null) {
				// Routing parameters matter only for an enabled request. A mismatch clears the
				// cached etag, so the server cannot answer 304 for a config built for other
				// parameters. It also forbids returning the cached config, even when fresh, and
				// forbids using it as the fallback below.
				if(load.isEnabled() && !DataUtils.mapsEqual(cachedSD.getRoutingParams(), load.getRoutingParams())) {
					cachedSD.setExtraId("");
					routingParamsAreSame = false;
					Logger.info(TAG, "The routingParams are not same for appid:"+load.getApplicationId()+
							", routingParamsAreSame is set to false");
				}
				if (cachedSD.isStale()) {
					Logger.info(TAG, "SD ttl is expired");
					// A request that is not enabled adopts the cached routing parameters, so the
					// refetch and the stored row keep them.
					if (!load.isEnabled())
						load.setRoutingParams(cachedSD.getRoutingParams());
				}
				else if(routingParamsAreSame) {
					Logger.info(TAG, "routingParams are same for appid:"+load.getApplicationId()+
							", so returning from cache");
					result = cachedSD;
					return result;
				}
			}

			// Look for the service discovery data
			result = fetchFromServer(load, cachedSD);
			Logger.debug(TAG, "Got from service :" + result);
			if (result != null)
				return result;
			
			Logger.warn(TAG, String.format("Invalid Service discovery response from server"));
			// When the server fails, a cached config, even a stale one, is returned, but only if
			// its routing parameters matched.
			if (routingParamsAreSame && cachedSD != null)
				return cachedSD;
			// Only the "YOUR_APP_ID" application gets the built-in defaults; any other id gets
			// null.
			if ("YOUR_APP_ID".compareTo(load.getApplicationId()) == 0) {
				DefaultServerInfo se = new DefaultServerInfo(context);
				return se.createDefaultServerInfo();
			}
			return null;
		} finally {
			cacheLock.unlock();
		}
	}


	/**
	 * Builds a single-application request. Op, library version, locale and environment sit at the
	 * top level; the app id, pp version and routing parameters go in the one appList entry.
	 */
	public final String buildRequestBody(CspLoadRequest load) {
		CspRequest request = new CspRequest();
		String clientId="";
		String nonce="";
		if(includeServerInfo)
		{
			BasicEnrollment basicEnroll = new BasicEnrollment(context,"YOUR_APP_ID",true, false );
			EnrollmentInfo eInfo =basicEnroll.getEnrollment();
			if(eInfo!=null)
			{
				clientId=eInfo.getToken().getClientId();	
				nonce=eInfo.getToken().getNonce();
				request.setClientId(clientId);
				request.setNonce(nonce);
			}
		}  
		request.setOp(load.getOp());
		request.setSdkVersion(CspSetup.getLibraryVersion());
		request.setLocale(DeviceUtils2.getLocale());
		ArrayList<CspAppRequest> appList = new ArrayList<CspAppRequest>();
		CspAppRequest appServerInfoRequest = new CspAppRequest();
		appServerInfoRequest.setApplicationId(load.getApplicationId());
		appServerInfoRequest.setPpVersion(load.getPpVersion());
		appServerInfoRequest.setRoutingParams(load.getRoutingParams());
		appList.add(appServerInfoRequest);
		request.setAppList(appList);
		DeviceInfoProvider deviceinfoProvider = new DeviceInfoProvider(context);
		request.setEnv(deviceinfoProvider.getEnvironmentOrDefault());
		return request.toJsonString();
	}

	public ErrorInfo getErrorReporter() {
		return this.errorReporter;
	}

	public ServiceDiscoveryCache createCache() {
		return (new ServiceDiscoveryCache(context));
	}

	public final String getDiscoveryUrl() {
		// Built from the context on first use only; later instances reuse the same string even
		// with a different context.
		if (discoveryUrl.isEmpty())
			discoveryUrl = UrlHelper.buildUrl(context,"https://servicediscovery%sccs.vendor.%s.example/applicationurls");
		return discoveryUrl;
	}
}
