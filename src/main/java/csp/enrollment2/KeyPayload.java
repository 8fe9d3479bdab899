/*
 * Serializes an app's user info into a JSON object with "extras" and "key_types". Unlike the other
 * payloads, both keys are always written.
 */
package csp.enrollment2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user info an app stored for enrollment: its values under "extras" and their key types
 * under "key_types".
 */
public class KeyPayload
{
	public HashMap<String, String> extras;
	public KeyTypes keyTypes;

	public void setExtras(HashMap<String, String> extras)
	{
		this.extras = extras;
	}

	public void setKeyTypes(KeyTypes keyTypes)
	{
		this.keyTypes = keyTypes;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// A null map is written as an empty object rather than being left out.
			json.put("extras", extras == null ? new JSONObject() : new JSONObject(extras));
			// An unset KeyTypes is written as a new default KeyTypes.
			json.put("key_types", keyTypes == null ? new KeyTypes().toJson() : keyTypes.toJson());
		}
		catch (Exception ex) {}

		return json;
	}
}
