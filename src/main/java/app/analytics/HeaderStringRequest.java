package app.analytics;

import d.a.a.e_2;
import d.a.a.k;
import d.a.a.p;
import d.a.a.u;
import d.a.a.w.g;
import d.a.a.w.n;

import app.error.ShpException;
import app.telemetry.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String request whose headers come from the public map and whose failures become ShpException
 * codes.
 */
public class HeaderStringRequest extends n{

    public Map headers = new HashMap();

    public HeaderStringRequest(int method, String url, p.b_2<String> listener, p.a_2 errorListener) {
        super(method, url, listener, errorListener);
        AppLogger.logError("HTTP Request Parameters  " +method + " " + url);
        a(new e_2(25000, 0, 0));

    }

    public HeaderStringRequest( String url, p.b_2<String> listener, p.a_2 errorListener) {
        super(url, listener, errorListener);
        AppLogger.logError("HTTP Request Parameters  " +url);
        a(new e_2(25000, 0, 0));

    }


    @Override
    public void a(u error) {
        AppLogger.logInfo("deliverError " );

        p.a_2 listener = e();

        // Stays 10008 when there is no response, or when the body cannot be decoded or is not
        // JSON.
        ShpException shpError = new ShpException(10008);
        k networkResponse = error.b;
        if (networkResponse != null) {
            try {
                String responseJsonString = new String(networkResponse.b, g.a(networkResponse.c, "utf-8"));

                int errorCode = 10008;
                // 401 maps to 10003 unless the body's "code" overrides it.
                if (networkResponse.a == 401)
                    errorCode = 10003;
                JSONObject json = new JSONObject(responseJsonString);

                if (json.has("code")) {
                    errorCode = json.getInt("code");
                }

                String errDescription = json.has("message") ? json.getString("message") : "NOT_RECOVERABLE";

                AppLogger.logError("errDescription " + errDescription + " extendedErrorCode " + errorCode);

                // Only the code reaches the listener. The description is logged but not passed on.
                shpError = new ShpException(errorCode);
            } catch (UnsupportedEncodingException | JSONException e) {
                AppLogger.logException(e);

            }
        }

        if (listener != null) {
            listener.a(shpError);
        }
    }
    @Override
    public Map f() {
        return headers;
    }
}
