/*
 * Maps app ids to collection payloads and renders each payload as a one-element JSON array under
 * its own key; an exception during rendering returns the object built so far.
 */
package csp.enrollment2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Apps
{
	public HashMap<String, CollectionPayload> map;

	public HashMap<String, CollectionPayload> getMap()
	{
		// When map is null, a new empty map is returned but not stored, so edits to it are lost
		// unless they are passed back through setMap.
		return map == null ? new HashMap<String, CollectionPayload>() : map;
	}

	public void setMap(HashMap<String, CollectionPayload> map)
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
				JSONArray collectionArray = new JSONArray();
				collectionArray.put(this.getMap().get(key).toJson());
				
				json.put(key, collectionArray);
			}
		}
		catch(Exception ex){}
		
		return json;
	}
}
