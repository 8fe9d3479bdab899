/*
 * Sends JSON requests through Volley with an Authorization header taken from the router's access
 * token, and turns every failure into an ShpException with a numeric code before the error
 * listener sees it. The constructor copies the token into the headers map, and getHeaders hands
 * that same map to Volley. NetworkManager.enqueueAuthenticated can therefore overwrite the entry
 * after a token refresh, and retry sends this same object back through that path. A success body
 * that is not JSON reaches the listener as an empty object rather than as an error.
 */
package app.analytics;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import app.error.ShpException;
import app.notification.Router;
import app.telemetry.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatedRequest extends JsonObjectRequest {

    public Response.Listener<JSONObject> listener;
    public Response.ErrorListener errorListener;
    /**
     * Mutable and returned as-is by getHeaders, so a put made after construction still changes
     * what is sent.
     */
    public Map headers = new HashMap();
    public Router router;

    public AuthenticatedRequest(int method, String url, final JSONObject jsonRequest, Router router, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.router = router;
        AppLogger.logError("HTTP Request Parameters " + method + " " + url + " " + jsonRequest + " token = " + (router == null ? null : "<hidden>"));
        // A 25-second timeout with zero retries means Volley never resends by itself; the only
        // resend is an explicit retry().
        setRetryPolicy(new DefaultRetryPolicy(25000, 0, 0));
        // Without a router no Authorization header is added at all.
        if (router != null) {
            headers.put("Authorization", router.accessToken);
        }
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to utf-8 when none is
            // given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            AppLogger.logError("Response json:  " + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);

            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            AppLogger.logException(je);
            // A body that fails to parse, such as an empty one, still counts as success, so the
            // listener gets {} instead of an error.
            return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        AppLogger.logInfo("deliverError " + error);

        Response.ErrorListener listener = getErrorListener();

        // 10008 is the code for every path below that does not replace it.
        ShpException shpError = new ShpException(10008);

        if (error instanceof TimeoutError) {
            AppLogger.logInfo("timeout error ");
            shpError.errorCode = 10007;
            // Only timeouts carry the request itself as cause, so the handler can reach the
            // request that timed out.
            shpError.cause = this;
        } else if (error instanceof NoConnectionError) {
            // Same code that NetworkManager.deliverNoInternet uses.
            shpError.errorCode = 10006;

        } else {
            if (error.networkResponse != null) {
                try {
                    String responseJsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));


                    int errorCode = 10008;
                    // A 401 maps to 10003, the code NetworkManager.deliverSessionExpired also
                    // reports.
                    if (error.networkResponse.statusCode == 401) errorCode = 10003;
                    shpError.errorCode = errorCode;
                    String errDescription = "";
                    AppLogger.logError("responseJsonString " + responseJsonString);
                    // An empty body skips parsing, leaving the status-based code and an empty
                    // message.
                    if (!TextUtils.isEmpty(responseJsonString)) {
                        JSONObject json = new JSONObject(responseJsonString);

                        if (json.has("code")) {
                            // A body code overrides the status-based one; a 401 with
                            // {"code":12,"message":"x"} ends as code 12 with message "x".
                            errorCode = json.getInt("code");
                        }
                        if (json.has("message")) {
                            errDescription = json.getString("message");

                        }

                        AppLogger.logError("errDescription " + errDescription + " extendedErrorCode " + errorCode);

                    }

                    // If decoding fails, the error keeps 10008; if parsing fails, it keeps the
                    // status-based code. Either way it has no message.
                    shpError.errorCode = errorCode;
                    shpError.errorMessage = errDescription;
                } catch (UnsupportedEncodingException | JSONException e) {
                    AppLogger.logException(e);
                }
            }
        }

        // With no error listener the error is dropped.
        if (listener != null) {
            listener.onErrorResponse(shpError);
        }
    }

    @Override
    public void deliverResponse(JSONObject arg0) {
        // A success goes to the listener only when both listeners were given at construction;
        // otherwise it is not delivered.
        if (listener != null && errorListener != null) {
            super.deliverResponse(arg0);
        }
    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    /**
     * Going through enqueueAuthenticated repeats the offline check and the token-expiry refresh
     * before the request is queued again.
     */
    public void retry() {
        AppLogger.logError("retrying..");
        NetworkManager.enqueueAuthenticated(this);
    }

}
