/*
 * Builds ErrorInfo results for failed HTTP calls and formats or reads them back.
 */
package app.error2;

import sdk.common.errors.ErrorType;
import policy.url.HttpResponse;

public class ErrorFactory {
	/**
	 * A null response yields a NETWORK error with only the message "Network Error" and no
	 * attributes or backend entry. Otherwise the body replaces the message and is parsed as
	 * ErrorInfo2; a null or unparseable body stores null under CSP_BACKEND. A null app id is
	 * replaced with a fixed default before the attributes are set.
	 */
	public static ErrorInfo createNetworkError(
			final HttpResponse httpResponse, String appId,
			String serviceEndPoint) {
		ErrorInfo error = new ErrorInfo();
		error.setStatus(ErrorType.NETWORK);
		error.setMessage("Network Error");
		if(httpResponse == null)
			return error;
		String content = httpResponse.getBody();
		error.setMessage(content);
		ErrorInfo2 info = null;
		do {
			if (content == null)
				break;

			info = new ErrorInfo2();
			if (!info.load(content))
				info = null;
		} while (false);
		error.putErrorInfo(CspBackend.CSP_BACKEND, info);
		if(appId == null){
			appId = "YOUR_APP_ID";
		}
		error.putAttribute("APPID", appId);
		error.putAttribute("SVC_NAME", serviceEndPoint);
		error.putAttribute("HTTPSTATUSCODE",
				String.valueOf(httpResponse.getStatusCode()));
		return error;
	}

	/**
	 * Produces "message , status code , service"; an attribute that was never set appears as
	 * "null", because StringBuilder appends null that way.
	 */
	public static String formatError(ErrorInfo errorInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append(errorInfo.getMessage());
		builder.append(" , ");
		builder.append(errorInfo.getAttribute("HTTPSTATUSCODE"));
		builder.append(" , ");
		builder.append(errorInfo.getAttribute("SVC_NAME"));
		return builder.toString();
	}

	/**
	 * Throws if the error type was never set.
	 */
	public static String getStatus(ErrorInfo errorInfo) {
		return errorInfo.getErrorType().getCode();

	}
}
