/*
 * One event as posted: a string timestamp, type and name, all required by
 * EventValidator.validateRawEvent, plus optional string attributes. The attribute map is created
 * on the first putAttribute, so getAttributes returns null until then. getAttribute returns null
 * both for a missing map and for a missing key.
 */
package telemetry.aggregation;

import java.util.HashMap;

/**
 * raw events
 */
public class RawEvent
{
	public String timestamp;

	public String type;

	public String name;

	// any other information
	public HashMap<String, String> attributes;

	public String getAttribute(String key)
	{
		if (attributes != null)
		{
			return attributes.get(key);
		}
		return null;
	}

	public HashMap<String, String> getAttributes()
	{
		return attributes;
	}

	public void putAttribute(String key, String value)
	{
		if (attributes == null)
		{
			attributes = new HashMap<>();
		}
		attributes.put(key, value);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
