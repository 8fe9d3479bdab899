/*
 * Builds one app's JSON entry from optional key and status parts. Each part serializes itself
 * through its own toJson.
 */
package csp.enrollment2;

import org.json.JSONObject;

/**
 * One app's entry in the "apps" part of the context enrollment: its user info under "keys" and
 * its status under "status"; a part that was not set is left out.
 */
public class CollectionPayload
{
	public KeyPayload keyPayload;
	public StatusPayload statusPayload;

	public void setKeyPayload(KeyPayload keyPayload)
	{
		this.keyPayload = keyPayload;
	}

	public void setStatusPayload(StatusPayload statusPayload)
	{
		this.statusPayload = statusPayload;
	}

	/**
	 * With neither part set the result is {}; a put failure is swallowed and returns whatever was
	 * added before it.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			if (keyPayload != null)
			{
				json.put("keys", keyPayload.toJson());
			}
			if (statusPayload != null)
			{
				json.put("status", statusPayload.toJson());
			}
		}
		catch (Exception ex) {}

		return json;
	}
}
