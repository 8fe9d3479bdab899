/*
 * Callers configure a client with setCaller, addHeader, setIgnoredStatusCodes and
 * enableInstrumentation, then call post or get, which both funnel into request. request opens a
 * connection, writes any body, reads the status, headers and body into lastResponse, and then
 * decides between returning and throwing. The headers, the ignored codes and the instrumentation
 * flag apply to every later request on the same instance. lastResponse is overwritten on each
 * call, so getLastResponse describes only the latest one.
 */
package policy.url;

import android.content.Context;

import app.core.BasePolicyClient;
import app.core.TelemetryFacade;
import app.error2.HttpException;
import app.logging.Logger;
import sdk.common.errors.ErrorType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP(S) calls of the SDK services over HttpURLConnection. A 2xx, a 304 or an ignored status
 * returns the response; any other status throws HttpException carrying the status as its code and
 * the body as its description, and a transport failure throws one whose message starts with
 * "Network Error".
 */
public class HttpClient {
	public static final String TAG = "HttpClient";
	/**
	 * Used for both the connect and the read timeout, so each phase may take up to 30 seconds.
	 */
	public static final int TIMEOUT_MILLIS = 30000;

	public Context context;
	public String appId;
	public String serviceName;
	public BasePolicyClient caller;
	/**
	 * Insertion order is kept, and these headers are set after Content-ID and Content-Type. An
	 * added header with either of those names therefore replaces the value that request set.
	 */
	public LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Extra statuses treated as success; with 404 in the list, a 404 returns its response instead
	 * of throwing.
	 */
	public ArrayList<Integer> ignoredStatusCodes = new ArrayList<Integer>();
	public boolean instrumented;
	public HttpResponse lastResponse;

	public HttpClient(Context context, String appId, String serviceName) {
		this.context = context;
		this.appId = appId;
		this.serviceName = serviceName;
	}

	/**
	 * The client whose module name and operation label the request logs carry.
	 */
	public void setCaller(BasePolicyClient caller) {
		this.caller = caller;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setIgnoredStatusCodes(ArrayList<Integer> codes) {
		// A null list becomes an empty one so contains() in request never meets null. A non-null
		// list is kept as given, so later changes by the caller take effect.
		ignoredStatusCodes = codes != null ? codes : new ArrayList<Integer>();
	}

	/**
	 * Each later request records its outcome, duration and body size as SDK telemetry.
	 */
	public void enableInstrumentation() {
		instrumented = true;
	}

	public HttpResponse post(String url, String body, String contentType, String contentId) throws HttpException {
		return request("POST", url, body, contentType, contentId);
	}

	public HttpResponse get(String url, String contentId) throws HttpException {
		return request("GET", url, null, null, contentId);
	}

	/**
	 * The response of the last request that got one (also when it threw); null after a transport
	 * failure.
	 */
	public HttpResponse getLastResponse() {
		return lastResponse;
	}

	/**
	 * The content id (the app id the service is asked for) goes out as the Content-ID header.
	 */
	public final HttpResponse request(String method, String url, String body, String contentType, String contentId)
			throws HttpException {
		// Log prefix: a moduleName of "Policy" and a logPrefix of "Fetch: " give "Policy Fetch: ";
		// with no caller the prefix is empty.
		String label = (caller != null && caller.moduleName != null ? caller.moduleName + " " : "")
				+ (caller != null && caller.logPrefix != null ? caller.logPrefix : "");
		TelemetryFacade telemetry = null;
		if (instrumented) {
			// A new telemetry record is made per request and flushed exactly once, on either the
			// failure path or the status path.
			telemetry = new TelemetryFacade();
			telemetry.setAppInfo(appId, caller != null ? caller.getSourceName() : null, serviceName, "HttpClient." + method);
			// The metric is the body's character count (String.length, not encoded bytes) and 0
			// for a GET.
			telemetry.trackMetric("HttpClient." + method, body == null ? 0 : body.length());
		}
		// Cleared first so that a transport failure leaves null, as getLastResponse documents.
		lastResponse = null;
		HttpURLConnection connection = null;
		try {
			Logger.debug(TAG, label + method + " " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setUseCaches(false);
			// A null or empty content id sends no Content-ID header at all.
			if (contentId != null && !contentId.isEmpty())
				connection.setRequestProperty("Content-ID", contentId);
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue() == null ? "" : header.getValue());
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					// The body is always encoded as UTF-8, whatever the Content-Type says. The
					// stream is closed before getResponseCode so the request body is complete.
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			// For 400 and above, getInputStream throws an IOException, so the error stream is read
			// instead. That stream can be null, which readBody turns into "".
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// The case-insensitive TreeMap lets later lookups such as "etag" match a server's
			// "ETag".
			TreeMap<String, List<String>> responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// the status line comes under a null name
				if (header.getKey() != null)
					responseHeaders.put(header.getKey(), header.getValue());
			}
			// The body is read inside the try, so an IOException while reading it is also reported
			// as a network error.
			lastResponse = new HttpResponse(status, readBody(in), responseHeaders);
		} catch (IOException e) {
			Logger.error(TAG, label + "Network Error for " + url + " : " + e.getMessage());
			if (telemetry != null) {
				telemetry.trackErrorId(ErrorType.NETWORK.getCode(), e.getMessage());
				telemetry.flush();
			}
			throw new HttpException(ErrorType.NETWORK.getCode(), "Network Error: " + e.getMessage(), -1);
		} finally {
			// The connection is released on both paths; the response is already fully read into
			// lastResponse by then.
			if (connection != null)
				connection.disconnect();
		}

		int status = lastResponse.getStatusCode();
		// For example, 201 and 304 are accepted, 404 is accepted only when it is in
		// ignoredStatusCodes, and 500 is rejected.
		boolean accepted = (status >= 200 && status < 300) || status == 304 || ignoredStatusCodes.contains(status);
		Logger.debug(TAG, label + method + " " + url + " -> " + status);
		if (telemetry != null) {
			telemetry.setSuccess(accepted);
			telemetry.flush();
		}
		// A rejected 500 throws with code "500", the response body as description and 500 as
		// status; lastResponse still holds that response.
		if (!accepted)
			throw new HttpException(String.valueOf(status), lastResponse.getBody(), status);
		return lastResponse;
	}

	/**
	 * An absent stream yields an empty body instead of an error.
	 */
	public final String readBody(InputStream in) throws IOException {
		if (in == null)
			return "";
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4096-byte chunks until read returns -1.
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
			// Bytes are decoded only after they are all collected, so a multi-byte UTF-8 character
			// split across two chunks still decodes correctly.
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
