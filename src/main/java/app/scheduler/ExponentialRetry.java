package app.scheduler;

import app.core.BasePolicyClient;
import app.data.DataUtils;
import app.error2.ErrorInfo;
import app.error2.LogCode;
import app.logging.Analytics;
import app.logging.Logger;
import app.constants.CacheMode;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;
import app.servicediscovery.CspServiceInfo;
import app.servicediscovery.ServiceDiscoveryClient;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Contains functionality for exponential retries.
 */

public class ExponentialRetry extends BasePolicyClient {

	/**
	 * Service name to the retry mode reported by service discovery. Only a mode equal to "expo"
	 * (any case) allows an exponential retry. Entries build up across loads and are dropped only
	 * by resetRetryCount.
	 */
	public HashMap<String, String> serviceRetryModes;
	/**
	 * Per task, the index into retryIntervals for its next retry. A missing or negative count is
	 * treated as 0.
	 */
	public HashMap<ScheduledTask, Integer> retryCounts;
	/**
	 * Interval values are kept as strings from the policy and parsed only when a retry is
	 * computed.
	 */
	public ArrayList<String> retryIntervals;
	public Context context;
	public boolean enabled;
	public static final String TAG = ExponentialRetry.class.getSimpleName();
	private static final ReentrantLock executeLock = new ReentrantLock(true);

	public ExponentialRetry(Context context) {
		this.context = context;
		serviceRetryModes = new HashMap<>();
		retryCounts = new HashMap<>();
		retryIntervals = new ArrayList<>();
		setModule("scheduler");
		setOperation("expretry = ");
	}

	/**
	 * Reports frequency to CSP analytics if enabled. Otherwise logs a simple
	 * message
	 * 
	 * @param errorInfo
	 *            : CSPErrorInfo object
	 * @param frequency
	 *            : Frequency at which exponential retries need to be executed
	 */
	public final void reportRetryFrequency(ErrorInfo errorInfo, long frequency) {

		// When the policy allows the feature but does not enable it, the frequency is only logged
		// locally. The analytics event is sent only when enabled is true.
		if (!this.enabled) {
			Logger.info(TAG, "Setting exponential retry frequency as " + frequency);
			return;
		}
		String appId = errorInfo.getAttribute("APPID");
		String serviceName = errorInfo.getAttribute("SVC_NAME");
		String errorCode = errorInfo.getAttribute("HTTPSTATUSCODE");
		// A missing status code or description becomes an empty field in the message. A missing
		// appId or service name prints as "null".
		errorCode = (errorCode == null) ? "" : errorCode;
		String errorDescription = errorInfo.getMessage();
		errorDescription = (errorDescription == null) ? "" : errorDescription;
		String message = String.format(
				"setting exponential retry frequency as %d. appid:%s, svc_name:%s, ErrorCode:%s, ErrorDesc:%s",
				frequency, appId, serviceName, errorCode, errorDescription);
		Analytics.getInstance(context).log(TAG, message, LogCode.ER_FLAG.getCode());
	}

	/**
	 * To reset the retry count for the given task.
	 * 
	 * @param task
	 *            : Task for which retry count needs to be reset
	 */
	public void resetRetryCount(ScheduledTask task) {
		retryCounts.put(task, 0);
		// This clears the modes of every service, not only the one this task uses. They are
		// reloaded by the next initRetry.
		serviceRetryModes.clear();
	}

	/**
	 * Initializes the exponential retry module by receiving policy parameters
	 * 
	 * @param errorInfo
	 *            : CSPErrorInfo object
	 * @return : false if feature is not enabled in policy else true
	 */
	public final boolean initRetry(ErrorInfo errorInfo) {
		String appId = errorInfo.getAttribute("APPID");
		if (appId == null || appId.isEmpty()) {
			Logger.error(TAG, "Couldn't fetch appId from ErrorInfo obj");
			return false;
		}

		CspPolicyClient client = createPolicyClient();
		client.setParent(this);
		PolicyResponse response = client.getMergedPolicy(appId, CacheMode.cacheServerThenDefault);

		if (response == null || response.getPolicy() == null) {
			Logger.error(TAG, "Failed to get policy for appid :" + appId);
			return false;
		}
		// "Allowed" decides whether retries happen at all. "Enabled" only controls whether
		// reportRetryFrequency sends analytics.
		if (!response.getPolicy().getSettings().isExponentialRetryAllowed()) {
			Logger.info(TAG, "Exponential Retry feature is not enabled in policy for appid :" + appId);
			return false;
		}
		// If service discovery fails, the modes loaded earlier stay in place and initRetry still
		// returns true.
		this.enabled = response.getPolicy().getSettings().isExponentialRetryEnabled();
		// load the retry mode of each service through service discovery
		loadServiceRetryModes(appId);

		// get retry frequencies from policy
		String interval = response.getPolicy().getSettings().getExponentialRetryIntervals();
		if (interval == null || interval.isEmpty()) {
			Logger.info(TAG,
					"policy doesn't contain all the info required for exponential retry intervals, so setting the interval to default");
			// This default is also reapplied in goForExponentialRetry when a policy value does not
			// parse.
			interval = "300,600,1200,7200";
		}
		this.retryIntervals = DataUtils.splitToList(interval, ",");

		return true;
	}

	/**
	 * To check exponential retry is enabled for the task by giving service name
	 * and appid<br/>
	 * 1. Check if Error code and service name is present<br/>
	 * 2. Load parameters required for exponential retry by the service<br/>
	 * 3. Get the frequency and execute task after that frequency<br/>
	 * 
	 * @param errorInfo
	 *            : CSPErrorInfo object
	 * @param task
	 *            : Task for which retry has to be done
	 * @return : true if exponential retries are enabled else false
	 */
	public boolean goForExponentialRetry(ErrorInfo errorInfo, ScheduledTask task) {
		Logger.info(TAG, "GoForExponentialRetry called");
		// check if Error info object is valid
		if (errorInfo == null) {
			Logger.error(TAG, "CspErrorInfo was null. without this we will not be able to get AppId and Service");
			return false;
		}

		// initialize retry if possible
		if (!initRetry(errorInfo)) {
			Logger.error(TAG, "InitExponentialRetry failed. Quitting exponential retry.");
			return false;
		}

		String serviceName = errorInfo.getAttribute("SVC_NAME");
		if (serviceName == null || serviceName.isEmpty()) {
			Logger.error(TAG, "Failed to fetch service name from error Info obj");
			return false;
		}

		// get mode for the service if loaded from service discovery
		String mode = serviceRetryModes.get(serviceName);

		// exponential retry disabled fro the service
		if (mode == null || !mode.equalsIgnoreCase("expo")) {
			Logger.info(TAG, "Exponential retry not enabled for service :" + serviceName);
			return false;
		}

		// get retry count
		Integer retryCount = retryCounts.get(task);
		// The count is clamped to the last interval. With "300,600,1200,7200", counts 0 to 3 give
		// 300, 600, 1200 and 7200, and every later count stays at 7200.
		if (retryCount == null || retryCount < 0) {
			retryCount = 0;
		}
		// get max frequency if max count reached
		if (retryCount >= retryIntervals.size()) {
			retryCount = retryIntervals.size() - 1;
		}
		int frequency = 0;

		// One unparsable entry replaces the whole list with the defaults. The same clamped index
		// is then read again from the default list.
		try {
			// get frequency from retry count
			frequency = Integer.parseInt(retryIntervals.get(retryCount));
		} catch (NumberFormatException ex) {
			// set default values if number format exception occurs
			retryIntervals = DataUtils.splitToList("300,600,1200,7200", ",");
			retryCount = Math.min(retryCount, retryIntervals.size() - 1);
			frequency = Integer.parseInt(retryIntervals.get(retryCount));
		}

		Logger.info(TAG, "Setting exponential retry frequency as " + frequency);
		// Report frequency
		reportRetryFrequency(errorInfo, frequency);

		// set frequency for task
		task.setDelaySeconds(frequency);
		// increase retry count
		retryCount++;
		retryCounts.put(task, retryCount);
		return true;
	}

	/**
	 * To Load service retry mode which is required for exponential retries
	 * 
	 * @param appId
	 *            : AppId of the service
	 */
	public final void loadServiceRetryModes(String appId) {
		ServiceDiscoveryClient client = new ServiceDiscoveryClient(this.context);
		ArrayList<CspServiceInfo> data = client.getEndpoints(appId, "get");
		if (data == null || data.isEmpty()) {
			Logger.error(TAG, "service discovery failed for appid :" + appId);
			return;
		}

		Iterator<CspServiceInfo> iterator = data.iterator();
		while (iterator.hasNext()) {
			CspServiceInfo obj = iterator.next();
			// When a service name appears more than once, the last entry's mode wins.
			serviceRetryModes.put(obj.getServiceName(), obj.getAdditionalParams().getRetryType());
		}
	}

	public CspPolicyClient createPolicyClient() {
		return new CspPolicyClient(context, true);
	}
}
