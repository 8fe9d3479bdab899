/*
 * Describes which policy a request targets: device type, app, OS, location, affiliate, policy id
 * and version, plus free-form additional info. loadFromJson reads these from a JSON string, and
 * isSameAs compares two instances field by field, ignoring case. merge fills this instance's empty
 * fields from another instance, and toJson writes the fields back out. The keepoldpolicy flag is
 * read but is not used by isSameAs, merge or toJson.
 */
package app.policy;

import java.util.HashMap;

import app.data.DataUtils;
import app.json.reader.JsonReader;
import app.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyMetadata {
	public static final String LOG_TAG  = "g";
	public String deviceType;
	public String appId;
	public String deviceOs;
	public String location;
	public String affiliateId;
	public String policyVersion;
	public String policyId;
	public boolean keepOldPolicy;
	public HashMap<String, String> additionalInfo;

	/**
	 * def is returned whenever DataUtils.isNotEmpty rejects tv, so the caller's own value wins
	 * when it has one.
	 */
	public final String valueOrDefault(String tv, String def) {
		if (DataUtils.isNotEmpty(tv))
			return tv;
		return def;
	}

	public HashMap<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(HashMap<String, String> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * A null pmeta gives false. All seven string fields must match ignoring case, and
	 * additionalInfo must pass DataUtils.mapsEqual.
	 */
	public boolean isSameAs(PolicyMetadata pmeta) {
		boolean same = false;
		if (pmeta != null) {
			if (DataUtils.equalsIgnoreCaseNullSafe(pmeta.getDeviceType(),
					deviceType)
					&& DataUtils.equalsIgnoreCaseNullSafe(pmeta.getAppId(),
							appId)
					&& DataUtils.equalsIgnoreCaseNullSafe(pmeta.getDeviceOs(),
							deviceOs)
					&& DataUtils.equalsIgnoreCaseNullSafe(pmeta.getLocation(),
							location)
					&& DataUtils.equalsIgnoreCaseNullSafe(
							pmeta.getAffiliateId(), affiliateId)
					&& DataUtils.equalsIgnoreCaseNullSafe(
							pmeta.getPolicyVersion(), policyVersion)
					&& DataUtils.equalsIgnoreCaseNullSafe(pmeta.getPolicyId(),
							policyId)
					&& DataUtils.mapsEqual(pmeta.getAdditionalInfo(),
							additionalInfo)) {
				same = true;

			}
		}
		return same;
	}

	public boolean loadFromJson(String json) {
		final String KEY_PREFIX = "";
		boolean success = false;
		JsonReader reader = newParser();
		try {
			// Null or empty text returns false with no field changed; a failure part way logs the
			// error and returns false, with earlier fields already replaced.
			if (json != null && !json.isEmpty()) {
				reader.loadJson(json, false);

				deviceType = reader.getStringOrNull(KEY_PREFIX + "device_type");
				appId = reader.getStringOrNull(KEY_PREFIX + "app_id");
				deviceOs = reader.getStringOrNull(KEY_PREFIX + "device_os");
				location = reader.getStringOrNull(KEY_PREFIX + "location");
				affiliateId = reader.getStringOrNull(KEY_PREFIX + "affid");
				policyVersion = reader.getStringOrNull(KEY_PREFIX
						+ "policy_version");
				policyId = reader.getStringOrNull(KEY_PREFIX + "policy_id");
				additionalInfo = reader.getStringMap(KEY_PREFIX
						+ "additional_info", false);
				// The map passes through DataUtils.lowerCaseKeys before it is stored.
				additionalInfo = DataUtils.lowerCaseKeys(additionalInfo);
				String key = "keepoldpolicy";
				keepOldPolicy = reader.getBoolean(key, false, false, true);
				success = true;
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Exception in load :" + e.getMessage());
		}

		return success;
	}

	/**
	 * current must be non-null. Fields already set here are kept and empty ones take current's
	 * value; for example, a null affiliateId with current.affiliateId "a1" becomes "a1".
	 */
	public void merge(PolicyMetadata current) {
		affiliateId = valueOrDefault(affiliateId, current.affiliateId);
		deviceType = valueOrDefault(deviceType, current.deviceType);
		appId = valueOrDefault(appId, current.appId);
		deviceOs = valueOrDefault(deviceOs, current.deviceOs);
		location = valueOrDefault(location, current.location);
		policyVersion = valueOrDefault(policyVersion, current.policyVersion);
		policyId = valueOrDefault(policyId, current.policyId);
		HashMap<String, String> temp = additionalInfo;
		// A new map is created only when this has none and current has one; DataUtils.mergeMissing
		// then combines current's entries into it.
		if (temp == null && current.additionalInfo != null)
			temp = new HashMap<String, String>();
		DataUtils.mergeMissing(temp, current.additionalInfo);
		additionalInfo = temp;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public String getDeviceOs() {
		return this.deviceOs;
	}

	public JsonReader newParser() {
		return new JsonReader();
	}

	public String getPolicyId() {
		return policyId;
	}

	public String getPolicyVersion() {
		return policyVersion;
	}

	public boolean isKeepOldPolicy() {
		return keepOldPolicy;
	}
	
	public String getAffiliateId() {
		return this.affiliateId;
	}

	/**
	 * org.json drops a key whose put value is null, so null fields are left out; a JSONException
	 * gives null.
	 */
	public String toJson() {
		String json = null;
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("device_type", deviceType);
			obj.put("app_id", appId);
			obj.put("device_os", deviceOs);
			obj.put("location", location);
			obj.put("affid", affiliateId);
			obj.put("policy_version", policyVersion);
			obj.put("policy_id", policyId);
			if (additionalInfo != null) {
				JSONObject obj1 = new JSONObject();
				for (String key : additionalInfo.keySet()) {
					obj1.put(key, additionalInfo.get(key));
				}
				obj.put("additional_info", obj1);
			}
			json = obj.toString();
		} catch (JSONException e) {
		}
		return json;
	}
}
