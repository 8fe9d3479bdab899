package app.model;

/**
 * String-valued attribute whose name and primary setters both ignore their arguments.
 */
public class NamedAttribute extends app.api.model.BaseAttribute
{
	public String value;
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return this.value;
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
