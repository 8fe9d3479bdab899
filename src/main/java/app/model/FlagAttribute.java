package app.model;

/**
 * Attribute carrying one string value (the policy JSON); setName discards whatever name it
 * receives.
 */
public class FlagAttribute extends app.api.model.BaseAttribute
{
	public String value;

	public void setValue(String value)
	{
		this.value = value;
	}

	// Intentionally does nothing
	public void setName(String name) {
		
		
	}
}
