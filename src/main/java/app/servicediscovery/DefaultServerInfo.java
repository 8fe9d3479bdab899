/*
 * Builds an in-code service discovery configuration for the "YOUR_APP_ID" application, which
 * resolveServerInfo returns as the last fallback when neither the server nor the cache supplies
 * one. createDefaultServerInfo wraps the list from getDefaultEndpoints in a CspConfig with profile
 * status "notexists" and ttl "0". Each endpoint is made by createServiceInfo and the
 * three-argument createEndpointParams. These first call the overridable factories createEndpoint
 * and createEndpointParams(), so a subclass can supply its own object types while the final
 * methods keep filling the same fields.
 */
package app.servicediscovery;

import android.content.Context;

import app.constants.PolicyType;
import policy.url.UrlHelper;

import java.util.ArrayList;

/**
 * Fallback server config, used when service discovery is not available for
 * the default application.
 */
public class DefaultServerInfo {
	/**
	 * Passed to UrlHelper.buildUrl for every endpoint URL, so it must be set before
	 * getDefaultEndpoints runs.
	 */
	public Context context;
	public DefaultServerInfo(Context context)
	{
		this.context = context;
	}
	public CspAdditionalParams createEndpointParams() {
		return new CspAdditionalParams();
	}

	/**
	 * The three strings are stored as given; every default endpoint passes "", "" and "false".
	 */
	public final CspAdditionalParams createEndpointParams(String retryType, String method,
			String httpallowed) {
		CspAdditionalParams ep = createEndpointParams();
		ep.setRetryType(retryType);
		ep.setHttpMethod(method);
		ep.setRandomize(httpallowed);
		return ep;
	}

	public CspServiceInfo createEndpoint() {
		return new CspServiceInfo();
	}

	/**
	 * Every default endpoint passes an empty secondary URL, so getUrls yields only the primary URL
	 * from this config.
	 */
	public final CspServiceInfo createServiceInfo(String endpointName,
			String primaryUrl, String secUrl, CspAdditionalParams ep) {
		CspServiceInfo ret = createEndpoint();
		ret.setServiceName(endpointName);
		ret.setPrimaryUrl(primaryUrl);
		ret.setSecondaryUrl(secUrl);
		ret.setAdditionalParams(ep);
		return ret;
	}
	public CspConfig newServerInfo()
	{
		return new CspConfig();
	}
	public CspConfig createDefaultServerInfo() {
		CspConfig ret = newServerInfo();
		ret.setApplicationId("YOUR_APP_ID");
		ArrayList<CspServiceInfo> uipUrls = getDefaultEndpoints();
		ret.setServiceUrls(uipUrls);
		ret.setProfileStatus("notexists");
		// Under the ttl check in getCachedServerInfo, where ttl is compared with the current time
		// in seconds, "0" would count as already expired.
		ret.setTtl("0");
		return ret;
	}

	/**
	 * Default endpoints
	 * 
	 * @return
	 */
	public final ArrayList<CspServiceInfo> getDefaultEndpoints() {
		// Builds a fresh list on each call, one entry per PolicyType. Names come from
		// PolicyType.toString, so findEndpoint can match them by exact string. The https templates
		// carry two %s placeholders, and UrlHelper.buildUrl is given them with the context.
		ArrayList<CspServiceInfo> uipUrls = new ArrayList<CspServiceInfo>();
		uipUrls.add(createServiceInfo(
				PolicyType.SERVER_BASIC_ENROLLMENT.toString(),
				UrlHelper.buildUrl(context,"https://basic-enroll%sccs.vendor.%s.example/api/"),
				"",
				createEndpointParams("",
						"", "false"
			)));
		uipUrls.add(createServiceInfo(
			PolicyType.SERVER_CONTEXT_ENROLLMENT.toString(),
				UrlHelper.buildUrl(context,"https://context-enroll%sccs.vendor.%s.example/api/"),
				"",
				createEndpointParams("",
						"", "false")));
		uipUrls.add(createServiceInfo(
			PolicyType.SERVER_COMMAND_TRACKER.toString(),
				UrlHelper.buildUrl(context,"https://gns%sccs.vendor.%s.example/commandtrackerwebapi"),
				"",
				createEndpointParams("",
						"", "false")));
		
		
		// SERVER_POLICY, SERVER_CUSTOM_POLICY and SERVER_POLICY_ORCHESTRATION share one URL
		// template; lookups still tell them apart by service name.
		uipUrls.add(createServiceInfo(PolicyType.SERVER_POLICY.toString(),
				UrlHelper.buildUrl(context,"https://policy%sccs.vendor.%s.example/"),
				"",
				createEndpointParams("",
						"", "false")));
		
		uipUrls.add(createServiceInfo(PolicyType.SERVER_CUSTOM_POLICY.toString(),
				UrlHelper.buildUrl(context,"https://policy%sccs.vendor.%s.example/"), "",
				createEndpointParams("",
						"", "false")));
		
		uipUrls.add(createServiceInfo(PolicyType.SERVER_POLICY_ORCHESTRATION.toString(),
				UrlHelper.buildUrl(context,"https://policy%sccs.vendor.%s.example/"), "",
				createEndpointParams("",
						"", "false")));
		
		uipUrls.add(createServiceInfo(PolicyType.SERVER_LIGHT_STREAMER_LOCATOR.toString(),
				UrlHelper.buildUrl(context,"https://lns%sccs.vendor.%s.example"), "",createEndpointParams("",
						"", "false")));

		uipUrls.add(createServiceInfo(PolicyType.SERVER_MSG.toString(),
				UrlHelper.buildUrl(context,"https://gns%sccs.vendor.%s.example/messaging"), "", createEndpointParams("",
                        "", "false")));
		
		uipUrls.add(createServiceInfo(PolicyType.SERVER_GLOBAL_SERVICE.toString(),
				UrlHelper.buildUrl(context,"https://gns%sccs.vendor.%s.example/gnm"), "", createEndpointParams("",
                        "", "false")));

		uipUrls.add(createServiceInfo(PolicyType.SERVER_ENROLLMENT.toString(),
				UrlHelper.buildUrl(context,"https://enrollment%sccs.vendor.%s.example/"), "", createEndpointParams("",
                        "", "false")));
		
		// Both analytics services likewise share one URL template.
		uipUrls.add(createServiceInfo(PolicyType.SERVER_DATA_ANALYTICS_FLUME.toString(),
				UrlHelper.buildUrl(context,"https://analytics%sccs.vendor.%s.example/"), "", createEndpointParams("",
                        "", "false")));
		
		uipUrls.add(createServiceInfo(PolicyType.SERVER_DATA_ANALYTICS.toString(),
				UrlHelper.buildUrl(context,"https://analytics%sccs.vendor.%s.example/"), "", createEndpointParams("",
                        "", "false")));
		// The only entry on plain http with a fixed port; its template has no %s placeholders.
		uipUrls.add(createServiceInfo(PolicyType.SERVER_SHP_ROUTER.toString(),
				UrlHelper.buildUrl(context,"http://shgw.router:8080/"), "", createEndpointParams("",
                        "", "false")));
		
		return uipUrls;
	}

}
