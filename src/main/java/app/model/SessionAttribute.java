/*
 * Base attribute subclass holding one string value with a plain getter and setter.
 */
package app.model;

public class SessionAttribute extends app.api.model.BaseAttribute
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
}
