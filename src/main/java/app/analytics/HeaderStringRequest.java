/*
 * Sends plain string requests through Volley with a header map the caller fills, the same
 * 25-second no-retry policy as AuthenticatedRequest, and failures turned into ShpException. Unlike
 * AuthenticatedRequest, the exception it builds carries only a code, with no message or cause, and
 * timeouts and lost connections are not told apart.
 */
package app.analytics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import app.error.ShpException;
import app.telemetry.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderStringRequest extends StringRequest{

    /**
     * Empty by default; callers put entries before the request is queued, and getHeaders returns
     * this same map.
     */
    public Map headers = new HashMap();

    public HeaderStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        AppLogger.logError("HTTP Request Parameters  " +method + " " + url);
        // Zero retries, so Volley itself never resends.
        setRetryPolicy(new DefaultRetryPolicy(25000, 0, 0));

    }

    public HeaderStringRequest( String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        AppLogger.logError("HTTP Request Parameters  " +url);
        setRetryPolicy(new DefaultRetryPolicy(25000, 0, 0));

    }


    @Override
    public void deliverError(VolleyError error) {
        AppLogger.logInfo("deliverError " );

        Response.ErrorListener listener = getErrorListener();

        // Stays 10008 when there is no response, when the body cannot be decoded, or when it is
        // not JSON and the status is not 401.
        ShpException shpError = new ShpException(10008);
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            try {
                String responseJsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));

                int errorCode = 10008;
                if (networkResponse.statusCode == 401)
                    errorCode = 10003;
                // Replacing the default here means a 401 whose body is not JSON still ends as
                // 10003.
                shpError = new ShpException(errorCode);
                JSONObject json = new JSONObject(responseJsonString);

                if (json.has("code")) {
                    errorCode = json.getInt("code");
                }

                // The message is only logged and never stored in the exception; "NOT_RECOVERABLE"
                // is what gets logged when the body has no message.
                String errDescription = json.has("message") ? json.getString("message") : "NOT_RECOVERABLE";

                AppLogger.logError("errDescription " + errDescription + " extendedErrorCode " + errorCode);

                // The final code is the body's "code" when present, otherwise the status-based
                // one.
                shpError = new ShpException(errorCode);
            } catch (UnsupportedEncodingException | JSONException e) {
                AppLogger.logException(e);

            }
        }

        // With no error listener the error is dropped.
        if (listener != null) {
            listener.onErrorResponse(shpError);
        }
    }
    @Override
    public Map getHeaders() {
        return headers;
    }
}
