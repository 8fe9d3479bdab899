package app.analytics;

import android.text.TextUtils;

import d.a.a.e_2;
import d.a.a.l;
import d.a.a.m;
import d.a.a.p;
import d.a.a.t;
import d.a.a.u;
import d.a.a.w.g;
import d.a.a.w.k;

import app.error.ShpException;
import app.notification.Router;
import app.telemetry.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON request that sends the router's access token as the Authorization header and turns failures
 * into ShpException codes.
 */
public class AuthenticatedRequest extends k {

    public p.b_2<JSONObject> listener;
    public p.a_2 errorListener;
    public Map headers = new HashMap();
    public Router token;

    public AuthenticatedRequest(int method, String url, final JSONObject jsonRequest, Router token, final p.b_2<JSONObject> listener, final p.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.token = token;
        // Only whether a token is present gets logged, never its value.
        AppLogger.logError("HTTP Request Parameters " + method + " " + url + " " + jsonRequest + " token = " + (token == null ? null : "<hidden>"));
        a(new e_2(25000, 0, 0));
        if (token != null) {
            // The header is read once here. NetworkManager overwrites it after a token refresh.
            headers.put("Authorization", token.model);
        }
    }

    @Override
    public p<JSONObject> a(d.a.a.k response) {
        try {
            String jsonString = new String(response.b, g.a(response.c, "utf-8"));
            AppLogger.logError("Response json:  " + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);

            return p.a(jsonObject, g.a(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new m(e));
        } catch (JSONException je) {
            AppLogger.logException(je);
            // A body that is not valid JSON is delivered as an empty object instead of as an
            // error.
            return p.a(new JSONObject(), g.a(response));
        }
    }

    @Override
    public void a(u error) {
        AppLogger.logInfo("deliverError " + error);

        p.a_2 listener = e();

        // 10008 remains the code when nothing below changes it, e.g. when there is no response
        // body.
        ShpException shpError = new ShpException(10008);

        if (error instanceof t) {
            AppLogger.logInfo("timeout error ");
            // Only timeouts keep this request as the cause.
            shpError.errorCode = 10007;
            shpError.cause = this;
        } else if (error instanceof l) {
            shpError.errorCode = 10006;

        } else {
            if (error.b != null) {
                try {
                    String responseJsonString = new String(error.b.b, g.a(error.b.c, "utf-8"));


                    int errorCode = 10008;
                    // 401 maps to 10003, the code NetworkManager uses for "Session expired". A
                    // "code" in the body overrides either value.
                    if (error.b.a == 401) errorCode = 10003;
                    String errDescription = "";
                    AppLogger.logError("responseJsonString " + responseJsonString);
                    if (!TextUtils.isEmpty(responseJsonString)) {
                        JSONObject json = new JSONObject(responseJsonString);

                        if (json.has("code")) {
                            errorCode = json.getInt("code");
                        }
                        if (json.has("message")) {
                            errDescription = json.getString("message");

                        }

                        AppLogger.logError("errDescription " + errDescription + " extendedErrorCode " + errorCode);

                    }

                    // If decoding or parsing fails, these are skipped, so the error keeps 10008
                    // and no message.
                    shpError.errorCode = errorCode;
                    shpError.errorMessage = errDescription;
                } catch (UnsupportedEncodingException | JSONException e) {
                    AppLogger.logException(e);
                }
            }
        }

        if (listener != null) {
            listener.a(shpError);
        }
    }

    @Override
    public void a(JSONObject arg0) {
        // Delivered only when both listeners were supplied.
        if (listener != null && errorListener != null) {
            super.a(arg0);
        }
    }

    @Override
    public Map f() {
        return headers;
    }

    /**
     * Goes back through enqueueAuthenticated, so the token is checked, and refreshed if needed,
     * before sending again.
     */
    public void retry() {
        AppLogger.logError("retrying..");
        NetworkManager.enqueueAuthenticated(this);
    }

}
