/*
 * Holds what HttpClient.request read, set once by the constructor and returned by plain getters;
 * the fields are public and not final.
 */
package policy.url;

import java.util.List;
import java.util.Map;

/**
 * Status, body and headers of one HttpClient call. The header map compares names ignoring case.
 */
public class HttpResponse {
	public int statusCode;
	public String body;
	/**
	 * Kept exactly as passed in; HttpClient passes a map without the null-named status line.
	 */
	public Map<String, List<String>> headers;

	public HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}
