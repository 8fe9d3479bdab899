/*
 * Stores policy settings as text in two maps. values is filled by load, setValues and the typed
 * setters, and it is what toJson and the typed getters read. runtimeProperties is the map handed
 * out for run-time lookups. load rebuilds runtimeProperties as a copy of values, whereas setValues
 * and the setters change only values until save copies them across. The getters parse the text
 * again on every call, so a setter's change shows in the getters at once but reaches run-time
 * lookups only after save.
 */
package app.policy;

import app.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The policy_general_settings section of a policy, kept as strings by JSON key. Numbers are
 * seconds unless named otherwise; a missing or unparsable value reads as 0, false or null, and
 * booleans accept "true" or a positive number; expiry is how long a fetched policy stays fresh.
 * One JSON key per setting:
 * <ul>
 * <li>read by the SDK:
 * expiry, max_nonce_count, frequency, task_frequency, ack_frequency, flush_frequency,
 * channel_validator_frequency, policy_refresh_frequency, custom_policy_refresh_interval,
 * context_upload_interval, collection_frequency, app_status_upload_delay, context_sync_delay,
 * lifecycle_interval, latency_seconds, deadline_seconds, exponential_retry_intervals,
 * randomization_hours, randomization_range, min_os, network_type, override_deadline_sec,
 * max_upload_size, remote_upload_frequency, destination_mask, event_tags, modules_filter,
 * remote_event_types, app_log_client_pii_values, instrumentation_sync_frequency,
 * instrumentation_upload_frequency, component_to_flag, event_threshold, requires_charging,
 * requires_battery_not_low, upload_enabled, upload_immediate, remote_upload, encrypt_upload,
 * debug_upload, remote_events_enabled, enterprise, exponential_retry_allowed,
 * exponential_retry_enabled, randomization_enabled, randomized_notify, lifecycle_upload_enabled,
 * fc_aggregation_enabled</li>
 * <li>written by PolicyDefaults:
 * min_sdk_version, billing_check_interval, default_log_upload_frequency, log_upload_mode,
 * backup_policy_count, dev_id_client_pii_override, p3p_opt_in, limit_location_in_udp,
 * ignore_fide_id_in_udp, limit_package_in_udp, limit_content_in_udp, limit_timezone_in_udp,
 * msmq_re_enqueue_frequency, msmq_priority, get_task_list_frequency,
 * rem_file_shutdown_timeout, mdc_rem_upload_timeout, mdc_rem_file_count_limit,
 * mdc_rem_upload_delay, mdc_url_discovery_validity, licence_verification_timeout,
 * min_space_on_critical_drive, min_seconds_between_exceptions, junk_file_names,
 * logcat_capture_delay, logcat_capture_interval, logcat_wait_time,
 * request_file_clean_up_frequency, request_file_clean_up_max_attempt, trouble_shooter_timeout,
 * user_response_timeout, download_network_limit, low_memory_internal_memory_limit,
 * validity_request_history, space_availability_retry_interval,
 * low_memory_storage_card_memory_limit, optimum_memory_storage_card_memory_limit,
 * run_stats_days, regions_validity, msmq_resend_interval, upload_to_rd, upload_to_cdr,
 * cloud_response_timeout, server_data_concurrency, mdc_network_check, mdc_blacklist_check,
 * media_statistics_expiry, camera_statistics_expiry, device_config_expiry,
 * identity_cache_enabled, ddid_commands_enabled, image_soft_max_size,
 * incident_image_soft_max_size, incident_photo_enabled, event_log_photo_max_size,
 * app_read_write_component_enabled, stats_names_to_ignore, pass_destinations,
 * future_date_range_allowed, past_date_range_allowed, all21x_device_hw_models,
 * default_supported_device_frequency, default_supported_device,
 * trigger_sms_if_device_not_supported, shut_down_fake_api_sniffer, local_wipe_flag_validity,
 * console_loop_abort_limit, enable_usb, validity_request_history_ui_commands,
 * user_consent_metered_networks, retry_focus_camera_per_event_timeout</li>
 * </ul>
 * ContextEnrollment also reads feature_status (comma-separated setting names) and the settings it
 * names straight from the policy JSON.
 */
public class PolicySettings {
	/**
	 * Tag under which toJson logs a failed put.
	 */
	public static final String LOG_TAG = "PolicySettings";
	/** The settings, as loaded or set; what toJson writes. */
	public HashMap<String, String> values = new HashMap<String, String>();
	/** What event configuration looks up: the settings plus properties set at run time. */
	public HashMap<String, String> runtimeProperties = new HashMap<String, String>();

	/**
	 * Replaces the settings with the keys of json (a null json clears them); every value is kept
	 * as its string form.
	 */
	public void load(JSONObject json) {
		// Clearing first means keys absent from json are dropped rather than kept from an earlier
		// load.
		values.clear();
		if (json != null) {
			// keys() walks the top-level names only; nested objects and arrays are kept as their
			// JSON text, not expanded.
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns values that are not strings into text, so 30 is stored as "30"
				// and true as "true"; getLong and getBoolean parse them back.
				values.put(key, json.optString(key));
			}
		}
		// This is a fresh copy, not an update: properties set with setRuntimeProperty before this
		// load are lost, and later edits to values reach run-time lookups only through save.
		runtimeProperties = new HashMap<String, String>(values);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Every value goes out as a JSON string, so a loaded 30 comes back as "30", and keys
		// follow the HashMap's order, not the loaded order.
		for (String key : values.keySet()) {
			try {
				json.put(key, values.get(key));
			} catch (JSONException e) {
				// A key that fails is logged and skipped, and the remaining keys are still
				// written.
				Logger.error(LOG_TAG, "Exception in toJson :" + e.getMessage());
			}
		}
		return json;
	}

	public HashMap<String, String> toMap() {
		// This is a copy, so changing the returned map does not change the settings.
		return new HashMap<String, String>(values);
	}

	/**
	 * Replaces the settings; run-time lookups see them after save().
	 */
	public void setValues(HashMap<String, String> newValues) {
		// runtimeProperties is left untouched here, and a null map throws after the settings have
		// already been cleared.
		values.clear();
		values.putAll(newValues);
	}

	/**
	 * Hands the current settings to the run-time lookups, over any property of the same key.
	 */
	public void save() {
		// putAll only adds and overwrites, so a key that setValues removed stays in
		// runtimeProperties with its old value.
		runtimeProperties.putAll(values);
	}

	public HashMap<String, String> getRuntimeProperties() {
		// This is the live map, not a copy: changes made through it show in later lookups but not
		// in values or toJson.
		return runtimeProperties;
	}

	public void setRuntimeProperty(String key, String value) {
		// This goes into runtimeProperties only, so toJson and the typed getters never see it, and
		// the next load discards it.
		runtimeProperties.put(key, value);
	}

	/**
	 * Parses the stored text as a whole number after trimming spaces, so " 42 " gives 42.
	 */
	public final long getLong(String key) {
		try {
			// For a missing key, values.get returns null and trim throws; the broad catch turns
			// that into 0, as it does text such as "1.5" or "abc".
			return Long.parseLong(values.get(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public final boolean getBoolean(String key) {
		String value = values.get(key);
		// A missing key is false without any attempt to parse it.
		if (value == null)
			return false;
		try {
			// A number decides by its sign: "1" or "30" is true, while "0" or "-5" is false.
			return Long.parseLong(value.trim()) > 0;
		} catch (NumberFormatException e) {
			// Text that is not a number is true only for "true" in any case, so "yes" or "on"
			// gives false.
			return Boolean.parseBoolean(value.trim());
		}
	}

	// settings read by the SDK
	public int getExpiry() { return (int) getLong("expiry"); }
	/**
	 * Stores the seconds as text, so getExpiry reads them back through getLong.
	 */
	public void setExpiry(int value) { values.put("expiry", String.valueOf(value)); }
	/**
	 * The 1000L makes the product a long: 86400 seconds gives 86,400,000 ms, and an int product
	 * would overflow above about 2,147,483 seconds.
	 */
	public long getExpiryMillis() { return getExpiry() * 1000L; }
	/**
	 * The int getters parse a long and then cast it, so a stored value outside the int range
	 * wraps: 3000000000 reads as -1294967296.
	 */
	public int getMaxNonceCount() { return (int) getLong("max_nonce_count"); }
	public int getFrequency() { return (int) getLong("frequency"); }
	/**
	 * The long getters keep the full parsed value, and like every numeric getter they give 0 when
	 * the key is missing.
	 */
	public long getTaskFrequency() { return getLong("task_frequency"); }
	public long getAckFrequency() { return getLong("ack_frequency"); }
	public long getFlushFrequency() { return getLong("flush_frequency"); }
	public long getChannelValidatorFrequency() { return getLong("channel_validator_frequency"); }
	public long getPolicyRefreshFrequency() { return getLong("policy_refresh_frequency"); }
	/**
	 * custom_policy_refresh_interval is read as an int while policy_refresh_frequency above stays
	 * a long; both read as 0 when absent.
	 */
	public int getCustomPolicyRefreshInterval() { return (int) getLong("custom_policy_refresh_interval"); }
	public long getContextUploadInterval() { return getLong("context_upload_interval"); }
	public int getCollectionFrequency() { return (int) getLong("collection_frequency"); }
	public long getAppStatusUploadDelay() { return getLong("app_status_upload_delay"); }
	public long getContextSyncDelay() { return getLong("context_sync_delay"); }
	public long getLifecycleInterval() { return getLong("lifecycle_interval"); }
	public long getLatencySeconds() { return getLong("latency_seconds"); }
	public long getDeadlineSeconds() { return getLong("deadline_seconds"); }
	/**
	 * The text getters return the stored string as it is, or null when the key is missing, and
	 * leave any further parsing to the caller.
	 */
	public String getExponentialRetryIntervals() { return values.get("exponential_retry_intervals"); }
	public int getRandomizationHours() { return (int) getLong("randomization_hours"); }
	public String getRandomizationRange() { return values.get("randomization_range"); }
	/**
	 * min_os stays text, so any comparison with a version is up to the caller.
	 */
	public String getMinOs() { return values.get("min_os"); }
	public String getNetworkType() { return values.get("network_type"); }
	public String getOverrideDeadlineSec() { return values.get("override_deadline_sec"); }
	public int getMaxUploadSize() { return (int) getLong("max_upload_size"); }
	public int getRemoteUploadFrequency() { return (int) getLong("remote_upload_frequency"); }
	/**
	 * The mask is parsed as a decimal number, so text such as "0x0F" fails to parse and reads as
	 * 0.
	 */
	public int getDestinationMask() { return (int) getLong("destination_mask"); }
	public String getEventTags() { return values.get("event_tags"); }
	public String getModulesFilter() { return values.get("modules_filter"); }
	public String getRemoteEventTypes() { return values.get("remote_event_types"); }
	/**
	 * Read here and written by setAppLogClientPiiValues below, both under
	 * app_log_client_pii_values.
	 */
	public String getAppLogClientPiiValues() { return values.get("app_log_client_pii_values"); }
	/**
	 * getSyncFrequency and getUploadFrequency read keys with the instrumentation_ prefix, not the
	 * plain names the methods carry.
	 */
	public long getSyncFrequency() { return getLong("instrumentation_sync_frequency"); }
	public long getUploadFrequency() { return getLong("instrumentation_upload_frequency"); }
	public String getComponentToFlag() { return values.get("component_to_flag"); }
	public String getEventThreshold() { return values.get("event_threshold"); }
	/**
	 * These two return the stored text, not a boolean, so "1" and "true" are not told apart here,
	 * and they return null when the key is missing.
	 */
	public String isRequiresCharging() { return values.get("requires_charging"); }
	public String isRequiresBatteryNotLow() { return values.get("requires_battery_not_low"); }
	/**
	 * The boolean getters go through getBoolean, so "1", "true" and "TRUE" all enable a setting,
	 * while a missing key disables it.
	 */
	public boolean isUploadEnabled() { return getBoolean("upload_enabled"); }
	public boolean isUploadImmediate() { return getBoolean("upload_immediate"); }
	public boolean isRemoteUpload() { return getBoolean("remote_upload"); }
	public boolean isEncryptUpload() { return getBoolean("encrypt_upload"); }
	public boolean isDebugUpload() { return getBoolean("debug_upload"); }
	public boolean isRemoteEventsEnabled() { return getBoolean("remote_events_enabled"); }
	public boolean isEnterprise() { return getBoolean("enterprise"); }
	public boolean isExponentialRetryAllowed() { return getBoolean("exponential_retry_allowed"); }
	public boolean isExponentialRetryEnabled() { return getBoolean("exponential_retry_enabled"); }
	public boolean isRandomizationEnabled() { return getBoolean("randomization_enabled"); }
	public boolean isRandomizedNotify() { return getBoolean("randomized_notify"); }
	public boolean isLifecycleUploadEnabled() { return getBoolean("lifecycle_upload_enabled"); }
	public boolean isFcAggregationEnabled() { return getBoolean("fc_aggregation_enabled"); }

	// settings written by PolicyDefaults
	public void setMinSdkVersion(int value) { values.put("min_sdk_version", String.valueOf(value)); }
	/**
	 * The setters write into values only: toJson includes the new value at once, and run-time
	 * lookups see it after save.
	 */
	public void setBillingCheckInterval(int value) { values.put("billing_check_interval", String.valueOf(value)); }
	public void setDefaultLogUploadFrequency(int value) { values.put("default_log_upload_frequency", String.valueOf(value)); }
	/**
	 * Int values are stored as decimal text, so 5 becomes "5" and a later getLong returns the same
	 * number.
	 */
	public void setLogUploadMode(int value) { values.put("log_upload_mode", String.valueOf(value)); }
	public void setBackupPolicyCount(int value) { values.put("backup_policy_count", String.valueOf(value)); }
	/**
	 * The boolean setters store "true" or "false", which getBoolean reads back through
	 * parseBoolean.
	 */
	public void setDevIdClientPiiOverride(boolean value) { values.put("dev_id_client_pii_override", String.valueOf(value)); }
	public void setP3pOptIn(boolean value) { values.put("p3p_opt_in", String.valueOf(value)); }
	public void setLimitLocationInUdp(boolean value) { values.put("limit_location_in_udp", String.valueOf(value)); }
	public void setIgnoreFideIdInUdp(boolean value) { values.put("ignore_fide_id_in_udp", String.valueOf(value)); }
	public void setLimitPackageInUdp(boolean value) { values.put("limit_package_in_udp", String.valueOf(value)); }
	public void setLimitContentInUdp(boolean value) { values.put("limit_content_in_udp", String.valueOf(value)); }
	public void setLimitTimezoneInUdp(boolean value) { values.put("limit_timezone_in_udp", String.valueOf(value)); }
	public void setMsmqReEnqueueFrequency(int value) { values.put("msmq_re_enqueue_frequency", String.valueOf(value)); }
	public void setMsmqPriority(int value) { values.put("msmq_priority", String.valueOf(value)); }
	/**
	 * Writes max_upload_size, the key that getMaxUploadSize reads, so this changes that getter's
	 * result at once.
	 */
	public void setMaxUploadSize(int value) { values.put("max_upload_size", String.valueOf(value)); }
	public void setGetTaskListFrequency(int value) { values.put("get_task_list_frequency", String.valueOf(value)); }
	public void setRemFileShutdownTimeout(int value) { values.put("rem_file_shutdown_timeout", String.valueOf(value)); }
	public void setMdcRemUploadTimeout(int value) { values.put("mdc_rem_upload_timeout", String.valueOf(value)); }
	public void setMdcRemFileCountLimit(int value) { values.put("mdc_rem_file_count_limit", String.valueOf(value)); }
	public void setMdcRemUploadDelay(int value) { values.put("mdc_rem_upload_delay", String.valueOf(value)); }
	public void setMdcUrlDiscoveryValidity(int value) { values.put("mdc_url_discovery_validity", String.valueOf(value)); }
	public void setLicenceVerificationTimeout(int value) { values.put("licence_verification_timeout", String.valueOf(value)); }
	public void setMinSpaceOnCriticalDrive(int value) { values.put("min_space_on_critical_drive", String.valueOf(value)); }
	public void setMinSecondsBetweenExceptions(int value) { values.put("min_seconds_between_exceptions", String.valueOf(value)); }
	/**
	 * The String setters pass through String.valueOf(Object), so a null argument is stored as the
	 * text "null" rather than removed.
	 */
	public void setAppLogClientPiiValues(String value) { values.put("app_log_client_pii_values", String.valueOf(value)); }
	public void setJunkFileNames(String value) { values.put("junk_file_names", String.valueOf(value)); }
	public void setLogcatCaptureDelay(int value) { values.put("logcat_capture_delay", String.valueOf(value)); }
	public void setLogcatCaptureInterval(int value) { values.put("logcat_capture_interval", String.valueOf(value)); }
	public void setLogcatWaitTime(int value) { values.put("logcat_wait_time", String.valueOf(value)); }
	public void setRequestFileCleanUpFrequency(int value) { values.put("request_file_clean_up_frequency", String.valueOf(value)); }
	public void setRequestFileCleanUpMaxAttempt(int value) { values.put("request_file_clean_up_max_attempt", String.valueOf(value)); }
	public void setTroubleShooterTimeout(int value) { values.put("trouble_shooter_timeout", String.valueOf(value)); }
	public void setUserResponseTimeout(int value) { values.put("user_response_timeout", String.valueOf(value)); }
	public void setDownloadNetworkLimit(int value) { values.put("download_network_limit", String.valueOf(value)); }
	public void setLowMemoryInternalMemoryLimit(int value) { values.put("low_memory_internal_memory_limit", String.valueOf(value)); }
	public void setValidityRequestHistory(int value) { values.put("validity_request_history", String.valueOf(value)); }
	public void setSpaceAvailabilityRetryInterval(int value) { values.put("space_availability_retry_interval", String.valueOf(value)); }
	public void setLowMemoryStorageCardMemoryLimit(int value) { values.put("low_memory_storage_card_memory_limit", String.valueOf(value)); }
	public void setOptimumMemoryStorageCardMemoryLimit(int value) { values.put("optimum_memory_storage_card_memory_limit", String.valueOf(value)); }
	/**
	 * The text is stored as given, with no check of its content.
	 */
	public void setRunStatsDays(String value) { values.put("run_stats_days", String.valueOf(value)); }
	public void setRegionsValidity(int value) { values.put("regions_validity", String.valueOf(value)); }
	public void setMsmqResendInterval(String value) { values.put("msmq_resend_interval", String.valueOf(value)); }
	public void setUploadToRd(boolean value) { values.put("upload_to_rd", String.valueOf(value)); }
	public void setUploadToCdr(boolean value) { values.put("upload_to_cdr", String.valueOf(value)); }
	public void setCloudResponseTimeout(int value) { values.put("cloud_response_timeout", String.valueOf(value)); }
	public void setServerDataConcurrency(String value) { values.put("server_data_concurrency", String.valueOf(value)); }
	public void setMdcNetworkCheck(boolean value) { values.put("mdc_network_check", String.valueOf(value)); }
	public void setMdcBlacklistCheck(boolean value) { values.put("mdc_blacklist_check", String.valueOf(value)); }
	/**
	 * The long setters store the full value as decimal text, which getLong reads back without
	 * loss.
	 */
	public void setMediaStatisticsExpiry(long value) { values.put("media_statistics_expiry", String.valueOf(value)); }
	public void setCameraStatisticsExpiry(long value) { values.put("camera_statistics_expiry", String.valueOf(value)); }
	public void setDeviceConfigExpiry(long value) { values.put("device_config_expiry", String.valueOf(value)); }
	public void setIdentityCacheEnabled(boolean value) { values.put("identity_cache_enabled", String.valueOf(value)); }
	public void setDdidCommandsEnabled(boolean value) { values.put("ddid_commands_enabled", String.valueOf(value)); }
	public void setImageSoftMaxSize(int value) { values.put("image_soft_max_size", String.valueOf(value)); }
	public void setIncidentImageSoftMaxSize(int value) { values.put("incident_image_soft_max_size", String.valueOf(value)); }
	public void setIncidentPhotoEnabled(boolean value) { values.put("incident_photo_enabled", String.valueOf(value)); }
	public void setEventLogPhotoMaxSize(int value) { values.put("event_log_photo_max_size", String.valueOf(value)); }
	public void setAppReadWriteComponentEnabled(boolean value) { values.put("app_read_write_component_enabled", String.valueOf(value)); }
	public void setStatsNamesToIgnore(String value) { values.put("stats_names_to_ignore", String.valueOf(value)); }
	public void setPassDestinations(String value) { values.put("pass_destinations", String.valueOf(value)); }
	/**
	 * Negative numbers keep their sign, so -3 is stored as "-3" and getLong reads it back as -3.
	 */
	public void setFutureDateRangeAllowed(int value) { values.put("future_date_range_allowed", String.valueOf(value)); }
	public void setPastDateRangeAllowed(int value) { values.put("past_date_range_allowed", String.valueOf(value)); }
	public void setAll21xDeviceHwModels(String value) { values.put("all21x_device_hw_models", String.valueOf(value)); }
	public void setDefaultSupportedDeviceFrequency(String value) { values.put("default_supported_device_frequency", String.valueOf(value)); }
	public void setDefaultSupportedDevice(String value) { values.put("default_supported_device", String.valueOf(value)); }
	public void setTriggerSmsIfDeviceNotSupported(String value) { values.put("trigger_sms_if_device_not_supported", String.valueOf(value)); }
	public void setShutDownFakeApiSniffer(String value) { values.put("shut_down_fake_api_sniffer", String.valueOf(value)); }
	public void setLocalWipeFlagValidity(int value) { values.put("local_wipe_flag_validity", String.valueOf(value)); }
	public void setConsoleLoopAbortLimit(int value) { values.put("console_loop_abort_limit", String.valueOf(value)); }
	public void setEnableUsb(boolean value) { values.put("enable_usb", String.valueOf(value)); }
	public void setValidityRequestHistoryUiCommands(int value) { values.put("validity_request_history_ui_commands", String.valueOf(value)); }
	public void setUserConsentMeteredNetworks(boolean value) { values.put("user_consent_metered_networks", String.valueOf(value)); }
	/**
	 * Like every setter, this overwrites any value for the key that load or setValues put there.
	 */
	public void setRetryFocusCameraPerEventTimeout(int value) { values.put("retry_focus_camera_per_event_timeout", String.valueOf(value)); }
}
