package app.model;

/**
 * Attribute adding no state; setName discards whatever name it receives.
 */
public class FlagAttribute extends app.api.model.BaseAttribute
{
	// Intentionally does nothing
	public void setName(String name) {
		
		
	}
}
