/*
 * Wraps one string map and writes it as a flat JSON object.
 */
package csp.enrollment2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A flat name/value block of the enrollment request, such as the channels (channel name to push
 * token).
 */
public class ParamPayload
{
	public HashMap<String, String> params;

	public void setParams(HashMap<String, String> params)
	{
		this.params = params;
	}

	public JSONObject toJson()
	{
		// A null map gives {}; otherwise each entry becomes a string member.
		return params == null ? new JSONObject() : new JSONObject(params);
	}
}
