package app.model;

/**
 * String-valued attribute, with the response headers and stale flag of a custom policy; its name
 * and primary setters both ignore their arguments.
 */
public class NamedAttribute extends app.api.model.BaseAttribute
{
	public String value;
	public String headers;
	public boolean stale;
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return this.value;
	}

	public void setHeaders(String headers)
	{
		this.headers = headers;
	}

	public void setStale(boolean stale)
	{
		this.stale = stale;
	}

	// Intentionally does nothing
	public void setName(String name)
	{
		
		
	}
	
	// Intentionally does nothing
	public void setPrimary(boolean primary)
	{
		
		
	}
}
