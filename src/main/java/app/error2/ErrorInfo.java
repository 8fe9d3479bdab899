/*
 * Result object for a failed call: an error type, a message, string attributes, and error-code
 * sources keyed by backend. Both maps are created lazily by their put methods, so the getters
 * return null until something is stored.
 */
package app.error2;

import sdk.common.errors.ErrorType;
import sdk.mobile.core.api.result.ClientResult;

import java.util.HashMap;

public class ErrorInfo implements ClientResult {
	public ErrorType status;
	public String message;
	public HashMap<String, String> attributes;
	public HashMap<CspBackend, ErrorCodeSource> errorInfos;

	@Override
	public ErrorType getErrorType() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Also returns null when the backend was stored with a null value, as ErrorFactory does for an
	 * unparseable body.
	 */
	public ErrorCodeSource getErrorInfo(CspBackend backend) {
		if (errorInfos != null && errorInfos.containsKey(backend))
			return errorInfos.get(backend);
		return null;
	}

	public String getAttribute(String name) {
		if (attributes != null && attributes.containsKey(name))
			return attributes.get(name);
		return null;
	}

	public void setStatus(ErrorType status) {
		this.status = status;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public void putErrorInfo(CspBackend backend, ErrorCodeSource errorInfo) {
		if (errorInfos == null) {
			errorInfos = new HashMap<>();
		}
		errorInfos.put(backend, errorInfo);
	}

	public void putAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new HashMap<>();
		}
		attributes.put(name, value);
	}
}
