/*
 * Reads routing fields for an event from a JSON string.
 */
package app.csp.store;

import app.json.reader.JsonReader;

import app.logging.Logger;

public class IntentRouter
{
	public static final String tag = "f";
	public String category;
	public String eventId;
	public String intentFilter;
	public String eventAppId;
	public String receiver;

	/**
	 * The string getters turn an unset field into an empty string, but getReceiver returns null
	 * when no receiver was read.
	 */
	public String getEventAppId()
	{
		return eventAppId==null?"":eventAppId;
	}
	
	public JsonReader createParser()
	{
		return new JsonReader();
	}
	
	
	/**
	 * Returns false when JsonReader throws; fields read before the exception keep their new values
	 * and the rest keep their old ones. The event app id and receiver are read with
	 * getStringOrNull, so a missing key leaves them null rather than failing the load.
	 */
	public boolean load(String json) 
	{
		boolean suceess = false;
		JsonReader reader = createParser();
		try 
		{
			reader.loadJson(json, false);
			category = reader.extractString("eventcategory", true, false,  false);
			eventId = reader.extractString("eventid", true, false,  false);
			intentFilter = reader.extractString("intent_filter", false, false, false);
			eventAppId = reader.getStringOrNull("eventappid");
			receiver = reader.getStringOrNull("reciever");
			suceess = true;
		}
		catch (Exception e) 
		{
			Logger.error(tag, "Exception in load :" + e.getMessage());
			suceess = false;
		}
		return suceess;
	}

	public String getCategory()
	{
		return category==null?"":category;
	}

	public String getEventId()
	{
		return eventId==null?"":eventId;
	}

	public String getIntentFilter()
	{
		return intentFilter==null?"":intentFilter;
	}

	public String getReceiver() {
		return receiver;
	}

}
