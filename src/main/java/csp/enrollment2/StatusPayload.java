/*
 * Serializes an app's two status strings into a JSON object.
 */
package csp.enrollment2;

import org.json.JSONObject;

/**
 * An app's install state and its policy feature status, written as "app_status" and
 * "feature_status"; unset values are left out.
 */
public class StatusPayload
{
	public String appStatus;
	public String featureStatus;

	public void setAppStatus(String appStatus)
	{
		this.appStatus = appStatus;
	}

	public void setFeatureStatus(String featureStatus)
	{
		this.featureStatus = featureStatus;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// With org.json, putting a null value removes the key, which is how unset values drop
			// out.
			json.put("app_status", appStatus);
			json.put("feature_status", featureStatus);
		}
		catch (Exception ex) {}

		return json;
	}
}
