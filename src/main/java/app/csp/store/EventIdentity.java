/*
 * Holds the four identifying fields of an event: event id, category, and two app ids.
 * RegistrationService and EventStore use these fields to key stored registrations and to decide
 * whether a registration or subscription matches a posted packet.
 */
package app.csp.store;

public class EventIdentity 
{
	public String eventId;
	public String category;
	public String ppAppId;
	public String eventAppId;
	
	public String getPpAppId() 
	{
		return ppAppId;
	}

	public void setPpAppId(String ppAppId) 
	{
		this.ppAppId = ppAppId;
	}
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) 
	{
		this.eventId = eventId;
	}
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) 
	{
		this.category = category;
	}
	public String getEventAppId() {
		return eventAppId;
	}

	public void setEventAppId(String eventAppId) 
	{
		this.eventAppId = eventAppId;
	}
}
