/*
 * Mutable holder of a value and a success flag. set, setValue and setResult all write the same
 * value field. isValid and setValid are aliases for the success flag, which starts out false.
 */
package app.model;

/**
 * A value and whether the operation that produced it succeeded.
 */
public class RegexResult<T> {

	public T value;
	public boolean success;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public void set(T value) {
		this.value = value;
	}

	public void setResult(T value) {
		this.value = value;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isValid() {
		return success;
	}

	public void setValid(boolean valid) {
		this.success = valid;
	}
}
