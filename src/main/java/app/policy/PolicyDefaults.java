/*
 * Supplies the built-in fallback policy and a few app id checks. createDefaultSettings fills a
 * PolicySettings with fixed values, round-trips it through toJson and load, and then adds the
 * shared "re" runtime properties that Policy.getEventConfig falls back to. createDefaultPolicy
 * wraps these settings with id "DEFAULT_PROD" and version "1.0", which isDefaultPolicy recognises
 * case-insensitively. The other methods compare app ids against fixed lists, and isKnownAppId
 * fills its lookup map on first use.
 */
package app.policy;

import sdk.mobile.core.internal.model.EnrollmentMode;
import app.logging.Logger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PolicyDefaults {
	
	public static final String LOG_TAG = "d";

	public PolicySettings createDefaultSettings() {
		PolicySettings s = new PolicySettings();
		{
			s.setMinSdkVersion(9000);
		}
		{
			s.setBillingCheckInterval(1800);
		}
		{
			s.setDefaultLogUploadFrequency(3600);
		}
		{
			s.setLogUploadMode(1);
		}
		{
			s.setBackupPolicyCount(3);
		}
		{
			s.setDevIdClientPiiOverride(true);
		}
		{
			s.setP3pOptIn(false);
		}
		{
			s.setLimitLocationInUdp(true);
		}
		{
			s.setIgnoreFideIdInUdp(false);
		}
		{
			s.setLimitPackageInUdp(true);
		}
		{
			s.setLimitContentInUdp(false);
		}
		{
			s.setLimitTimezoneInUdp(false);
		}
		{
			s.setMsmqReEnqueueFrequency(7200);
		}
		{
			s.setMsmqPriority(0);
		}
		{
			s.setExpiry(7200);
		}
		{
			// This is below the 2048 floor that Policy.configureEventSettings applies, so
			// per-event max size comes out as 2048.
			s.setMaxUploadSize(1400);
		}
		{
			s.setGetTaskListFrequency(14400);
		}
		{
			s.setRemFileShutdownTimeout(300);
		}
		{
			s.setMdcRemUploadTimeout(300);
		}
		{
			s.setMdcRemFileCountLimit(10);
		}
		{
			s.setMdcRemUploadDelay(300);
		}
		{
			s.setMdcUrlDiscoveryValidity(300);
		}
		{
			s.setLicenceVerificationTimeout(86400);
		}
		{
			s.setMinSpaceOnCriticalDrive(2);
		}
		
		{	
			// Evaluates to 300.
			s.setMinSecondsBetweenExceptions(5 * 60);
		}
		
		{	
			// Comma-separated field names kept as one string.
			s.setAppLogClientPiiValues("locale,dev_type,os,os_major_ver,os_minor_ver," +
				"os_build_num,package_id,hw_id,sw_id,oem_manufacturer," +
				"oem_model,utcdiff_seconds,timezone,is_tablet");
			
			s.setJunkFileNames("");
		}
		
		{
			s.setLogcatCaptureDelay(30);
		}
		
		{
			s.setLogcatCaptureInterval(30);
		}
		{
			s.setLogcatWaitTime(30);
		}
		{
			// 24*60*60 evaluates to 86400; 15*60 below is 900.
			s.setRequestFileCleanUpFrequency(24*60*60);
		}
		{
			s.setRequestFileCleanUpMaxAttempt(30);
		}
		{
			s.setTroubleShooterTimeout(24*60*60);
		}
		{
			s.setUserResponseTimeout(15*60);
		}
		{
			s.setDownloadNetworkLimit(50);
		}
		{
			s.setLowMemoryInternalMemoryLimit(5);
		}
		{
			s.setValidityRequestHistory(100);
		}
		{
			s.setSpaceAvailabilityRetryInterval(30);
		}
		{
			s.setLowMemoryStorageCardMemoryLimit(5);
		}
		{
			s.setOptimumMemoryStorageCardMemoryLimit(5);
		}
		{
			s.setRunStatsDays("30,5,1");
		}
		{
			s.setRegionsValidity(30*60);
		}
		{
			s.setMsmqResendInterval("300,600,1200,7200");
		}
		{
			s.setUploadToRd(false);
		}
		{
			s.setUploadToCdr(true);
		}
		{
			s.setCloudResponseTimeout(4);
		}
		{
			s.setServerDataConcurrency("0,4");
		}
		{
			s.setMdcNetworkCheck(false);
		}
		{
			s.setMdcBlacklistCheck(true);
		}
		{
			// The long literal makes the product 86400 a long.
			s.setMediaStatisticsExpiry(1*24*3600l);
		}
		{
			s.setCameraStatisticsExpiry(1*24*3600l);
		}
		{
			// TimeUnit converts 15 minutes to 900 seconds.
			s.setDeviceConfigExpiry(TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES));
		}
		{
			s.setIdentityCacheEnabled(true);
		}
		{
			s.setDdidCommandsEnabled(true);
		}
		{
			s.setImageSoftMaxSize(1024*1024);
		}
		{
			s.setIncidentImageSoftMaxSize(1024 * 1024);
		}
		{
			s.setIncidentPhotoEnabled(false);
		}
		{
			s.setEventLogPhotoMaxSize(1000);
		}
		{
			s.setAppReadWriteComponentEnabled(true);
		}
		{
			s.setStatsNamesToIgnore("default|2");
		}
		{
			// destination names with their bitmask
			s.setPassDestinations("binary|0,named|0,error|5,default|2");
		}
		{	
			s.setFutureDateRangeAllowed(86400);
		}
		{	
			s.setPastDateRangeAllowed(1800);
		}
		{
			// These setters take strings, so the values are stored as "21", "600", "-1" and
			// "false".
			s.setAll21xDeviceHwModels(String.valueOf(21));
		}
		{
			s.setDefaultSupportedDeviceFrequency(String.valueOf(10*60));
		}
		{
			s.setDefaultSupportedDevice(String.valueOf(-1));
		}
		{
			s.setTriggerSmsIfDeviceNotSupported(String.valueOf(false));
		}
		{
			s.setShutDownFakeApiSniffer(String.valueOf(false));
		}
		{
			s.setLocalWipeFlagValidity(30*60);
		}
		{
			s.setConsoleLoopAbortLimit(60*60);
		}
		{
			s.setEnableUsb(false);
		}
		{
			s.setValidityRequestHistoryUiCommands(60*60);
		}
		{
			s.setUserConsentMeteredNetworks(true);
		}
		{
			s.setRetryFocusCameraPerEventTimeout(24*60*60);
		}
		{
			// The runtime properties below are set after the toJson and load round trip, so they
			// are the last values written to s.
			s.load(s.toJson());
			{
				// These "re" keys are the per-event fallbacks: "0" goes through isItemEnabled as
				// false, so events stay disabled unless an event-specific key says otherwise, and
				// 7200 becomes the event priority.
				s.setRuntimeProperty("re_event_enabled", "0");
			}
			{
				s.setRuntimeProperty("re_event_upload_interval", "7200");
			}
			{
				s.setRuntimeProperty("re_arefilters_blacklist", "0");
			}
			{
				s.setRuntimeProperty("re_modules_filter", "");
			}
			{		
				s.setRuntimeProperty("re_regex_filter", "");
			}
			{	
				s.setRuntimeProperty("re_upload_url", "");
			}
			{			
				s.setRuntimeProperty("re_enable_raw", "0");
			}
			{
				s.setRuntimeProperty("re_enable_jsontoraw", "0");
			}
			{		
				s.setRuntimeProperty("re_raw_columnnames", "");
			}
		}
		return s;
	}
	
	/**
	 * appId is not read, so every call returns an identical new policy.
	 */
	public Policy createDefaultPolicy(String appId) {
		Policy policy = new Policy();
		policy.setPolicyVersion("1.0");
		policy.setPolicyId("DEFAULT_PROD");
		PolicySettings settings = createDefaultSettings();
		policy.setSettings(settings);
		return policy;
		
	}
	
	public boolean isDefaultPolicy(Policy policy){
		// Null-safe; the id is matched ignoring case, so "default_prod" also counts.
		return (policy != null && policy.getPolicyId()!=null && policy.getPolicyId().equalsIgnoreCase("DEFAULT_PROD"));
	}
	
	public boolean isOfflineEnrollmentAllowed(String appId, EnrollmentMode enrollmentMode){
		// enrollmentMode must be non-null. Only offline enrollment together with the listed app
		// id, compared ignoring case, returns true; other modes return false without logging.
		if(enrollmentMode.getValue() == EnrollmentMode.OFFLINE_ENROLLMENT.getValue()){
			if("REPLACE_WITH_OFFLINE_ENROLLMENT_APP_ID".equalsIgnoreCase(appId))
			 return true;
			Logger.info(LOG_TAG, "Offline enrollment is not enabled for appid " + appId);
		}
		return false;
	}
	
	public boolean isMdcFallbackAllowed(String appId){
		final String[] ignoreIds = { "REPLACE_WITH_NO_MDC_FALLBACK_APP_ID_1", "REPLACE_WITH_NO_MDC_FALLBACK_APP_ID_2" };
		// Case-sensitive exact match against the listed ids; a null appId throws
		// NullPointerException.
		for(int i=0;i<ignoreIds.length;i++)
		{
			if(appId.equals(ignoreIds[i]))
			{
				Logger.info(LOG_TAG, "Don't fallback to mdc for appid: " + appId);
				return false;
			}
		}
		return true;			
	}

	/**
	 * Filled by isKnownAppId with lower-cased ids as both keys and values.
	 */
	public HashMap<String,String> knownAppIds;
	public boolean isKnownAppId(String appId)
	{
		// Refilled whenever null or empty, so clearing the map restores the built-in entries.
		if(knownAppIds == null || knownAppIds.size() == 0)
		{
			knownAppIds = new HashMap<String,String>();
			
			knownAppIds.put("REPLACE_WITH_POLICY_APP_ID".toLowerCase(), 
					"REPLACE_WITH_POLICY_APP_ID".toLowerCase());
			knownAppIds.put("MDC".toLowerCase(), 
					"MDC".toLowerCase());
			knownAppIds.put("REPLACE_WITH_KNOWN_APP_ID".toLowerCase(), 
					"REPLACE_WITH_KNOWN_APP_ID".toLowerCase());
		}
		boolean ret = false;
		// appId is lower-cased before the lookup, so "mdc" and "MDC" both match; a null appId
		// throws.
		ret = knownAppIds.containsKey(appId.toLowerCase());				
		return ret;
	}
	
}
