/*
 * Renders a string map of key types as a flat JSON object; a null map gives an empty object, and
 * an exception returns what was built so far.
 */
package csp.enrollment2;

import java.util.HashMap;

import org.json.JSONObject;

public class KeyTypes
{

	public HashMap<String, String> map;

	public HashMap<String, String> getMap()
	{
		return map == null ? new HashMap<String, String>() : map;
	}

	public void setMap(HashMap<String, String> map)
	{
		this.map = map;
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			for(String key : this.getMap().keySet())
			{
				json.put(key, this.getMap().get(key));
			}
		}
		catch(Exception ex){}
		
		return json;
	}
}
