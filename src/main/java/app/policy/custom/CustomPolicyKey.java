/*
 * Holds an app id and category pair parsed from JSON by loadFromJson.
 */
package app.policy.custom;

import app.data.CspSetup;
import app.json.reader.JsonReader;

import app.logging.Logger;

public class CustomPolicyKey
{
	public static final String LOG_TAG = "c";

	public String appId;

	public String category;

	public String getAppId()
	{
		return appId;
	}

	/**
	 * Returns false when appid fails CspSetup.isValidString, and the category is then not read. It
	 * also returns false on any parse exception. Fields assigned before a failure keep their
	 * values.
	 */
	public boolean loadFromJson(String json)
	{
		JsonReader jsonReader = this.createJsonParser();
		try
		{
			jsonReader.loadJson(json, false);

			this.appId = jsonReader.extractString("appid", true, false,false);
            if (!CspSetup.isValidString(this.appId))
            {
                Logger.error(LOG_TAG,"App Id length greater than 64 in load()");
                return false;

            }
			this.category = jsonReader.extractString("category", true, false,false);
			return true;
		}
		catch (Exception ex)
		{
			Logger.error(LOG_TAG,"Exception in loadFromJson :" + ex.getMessage());
			return false;
		}
	}

	public String getCategory() {
	    return category;
	}

	/**
	 * A separate factory method, so a subclass can supply a different reader.
	 */
	public JsonReader createJsonParser()
	{
		return new JsonReader();
	}
}
