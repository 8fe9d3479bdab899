/*
 * Picks the device fields to report from the app's merged policy. The policy is read from the
 * cache or else the default. Its comma-separated app_log_client_pii_values list is split, and each
 * trimmed name is read from DeviceUtils2 through getField. Only fields with a non-null value make
 * it into the returned map.
 */
package csp.enrollment2;

import android.content.Context;

import app.constants.CacheMode;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.policy.CspPolicyClient;
import app.policy.PolicyResponse;

import java.util.HashMap;

/**
 * Collects the device context for a context enrollment: the fields that the app's policy names in
 * app_log_client_pii_values (the default policy names all of them), read from the device.
 */
public class FtPolicyCollector
{
	/**
	 * Fields the device cannot supply are left out.
	 */
	public HashMap<String, String> collectFtParams(Context context, String appId)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// cacheThenDefault means no policy fetch is awaited here; the cached policy, or else the
		// default, decides the fields.
		PolicyResponse response = new CspPolicyClient(context, false).getMergedPolicy(appId, CacheMode.cacheThenDefault);
		// Any missing level of the policy gives an empty map rather than an error.
		if (response == null || response.getPolicy() == null || response.getPolicy().getSettings() == null)
		{
			return params;
		}
		// Names are trimmed, so "locale, os" yields "locale" and "os"; a name listed twice
		// overwrites the same key.
		for (String field : DataUtils.splitToList(response.getPolicy().getSettings().getAppLogClientPiiValues(), ","))
		{
			String value = getField(context, field.trim());
			if (value != null)
			{
				params.put(field.trim(), value);
			}
		}
		return params;
	}

	/**
	 * Names match exactly and are case sensitive; an unknown name returns null and is left out by
	 * the caller.
	 */
	public String getField(Context context, String field)
	{
		switch (field)
		{
			case "locale": return DeviceUtils2.getLocale();
			case "dev_type": return DeviceUtils2.getDeviceType(context);
			case "os": return DeviceUtils2.getOsName();
			case "os_major_ver": return DeviceUtils2.getOsMajorVersion();
			case "os_minor_ver": return DeviceUtils2.getOsMinorVersion();
			case "package_id": return DeviceUtils2.getPackageName(context);
			case "hw_id": return DeviceUtils2.getPersistentUuid(context);
			case "sw_id": return DeviceUtils2.getStoredUuid(context);
			case "oem_manufacturer": return DeviceUtils2.getManufacturer();
			case "oem_model": return DeviceUtils2.getDeviceModel();
			case "utcdiff_seconds": return DeviceUtils2.getTimeZoneOffset();
			case "timezone": return DeviceUtils2.getTimeZoneName();
			// String.valueOf turns the boolean into "true" or "false", so this field is never left
			// out.
			case "is_tablet": return String.valueOf(DeviceUtils2.isTablet(context));
			default: return null;
		}
	}
}
