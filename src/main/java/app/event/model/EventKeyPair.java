/*
 * Holds a key string and a value string that compare as a pair, for use in hashed collections.
 */
package app.event.model;

public class EventKeyPair {

	public String keyPart;
	public String valuePart;

	public String getKeyPart() {
		return keyPart;
	}

	public void setKeyPart(String keyPart) {
		this.keyPart = keyPart;
	}

	public String getValuePart() {
		return valuePart;
	}

	public void setValuePart(String value) {
		this.valuePart = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null || obj.getClass() != EventKeyPair.class) {
			return false;
		}

		EventKeyPair pair = (EventKeyPair) obj;
		// A pair with a null part equals only itself through the identity check above, never
		// another instance with the same null parts.
		if (pair == null || pair.keyPart == null || pair.valuePart == null) {
			return false;
		}

		boolean result = true;
		result = result && (keyPart != null && keyPart.equals(pair.keyPart));
		result = result && (valuePart != null && valuePart.equals(pair.valuePart));

		return result;
	}

	@Override
	public int hashCode() {
		// Null parts are written as "null", so key "a" with a null value hashes as the string
		// "a-null".
		String hCode = keyPart + "-";
		hCode += this.valuePart;
		return hCode.hashCode();
	}
}
