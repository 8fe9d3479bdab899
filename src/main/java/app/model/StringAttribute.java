package app.model;

/**
 * Attribute carrying one string value, stored exactly as given, null included.
 */
public class StringAttribute extends app.api.model.BaseAttribute{
	public String value;

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
}
