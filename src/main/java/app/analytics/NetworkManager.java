/*
 * Holds process-wide networking state: one Volley queue built once by init, plus helpers that send
 * authenticated requests, refresh tokens, upload a file as multipart form data and report local
 * failures to a request's error listener. enqueueAuthenticated is the main entry point. It fails
 * fast when offline, and when the router's token is within a minute of expiry it refreshes it on a
 * background task, rewrites the request's Authorization header and only then queues the request. A
 * failed refresh goes to addRequest, which reports an expired session instead of sending. init has
 * to run before any request is queued, because requestQueue stays null until then.
 */
package app.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterManager;
import app.telemetry.AppLogger;
import app.telemetry.NetworkUtils;
import app.telemetry.ServiceUrls;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkManager {

    /**
     * Only marks that init has run; nothing else uses the instance.
     */
    public static NetworkManager instance;

    public static RequestQueue requestQueue;

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Synchronized with a null check, so a second call keeps the first queue and the first
     * context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
            // A null stack lets Volley pick its default; that happens on API 21 and up, and
            // whenever the TLS factory cannot be built.
            HurlStack j = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    j = new HurlStack(null, new TlsSocketFactory());// enables TLSv1.1/1.2 below API 21
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    AppLogger.logException(e);
                }
            }

            requestQueue = Volley.newRequestQueue(context, j);

            VolleyLog.setTag("Volley");
            Log.isLoggable("Volley", 2);

        }
    }

    /**
     * Nothing is sent: the request's error listener gets the session-expired error straight away.
     */
    public static void addRequest(Request request) {
        deliverSessionExpired(request);
    }



    /**
     * Posts one multipart part named "file" with type text/xml, holding string under the filename
     * name, on a background task. token goes into Authorization unchanged, and no result reaches
     * the caller.
     */
    public static void uploadFile(String  urlPath,String token,String name,String string){

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    URL url = new URL(urlPath);

                    AppLogger.logError("url, method and json are : " + url.toString() + "  " + "POST" + "   ");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setReadTimeout(25000);
                    con.setConnectTimeout(25000);
                    con.setRequestProperty("Authorization", token);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    // The body's delimiter lines are this boundary with "--" in front, and the
                    // closing line also has "--" after it; if the header and body boundaries
                    // differ, the server cannot split the parts.
                    con.setRequestProperty("content-type", "multipart/form-data; boundary=------------MobileUpload7ssd7hsdf7h7s7df7sdhf");

                    con.connect();

                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    String str="--------------MobileUpload7ssd7hsdf7h7s7df7sdhf\r\n" +
                            "Content-Disposition: form-data; name=\"file\";filename=\""+name+"\"\r\n" +
                            "Content-Type: text/xml\r\n\r\n" +string+"\r\n" +
                            "--------------MobileUpload7ssd7hsdf7h7s7df7sdhf--";
                    dos.write(str.getBytes("UTF-8"));

                    // Reading the response code waits for the server's reply; the code is only
                    // logged.
                    AppLogger.logError("Response: " + con.getResponseCode());

                } catch (IOException e) {
                    AppLogger.logThrowable(e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns true with no network call while expiry is more than 60 s away: an expiry at now+90 s
     * returns at once, one at now+30 s triggers a refresh. Being synchronized, a second concurrent
     * caller waits and then sees the new expiry.
     */
    public static synchronized boolean refreshToken(Router router) {

        if(router.tokenExpiryMillis > System.currentTimeMillis()+60*1000) {
            AppLogger.logError("Token has refreshed");
            return true;
        }

        try {

            AppLogger.logError("refreshing token " + " ");
            JSONObject output = new JSONObject();
            try {
                // If this fails, the body is sent as {} with no refresh_token.
                output.put("refresh_token",router.getRefreshToken());
            } catch (JSONException e) {
                AppLogger.logException(e);
            }

            URL url = new URL(ServiceUrls.tokensUrl);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(25000);
            con.setConnectTimeout(25000);
            con.setUseCaches(false);
            con.setRequestMethod("POST");

            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(output.toString().getBytes());
            os.close();
            AppLogger.logError("con.getResponseCode() " + " " + con.getResponseCode() );
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            int cp;
            StringBuilder sb = new StringBuilder();
            while ((cp = in.read()) >= 0) {
                sb.append((char) cp);
            }
            in.close();
            String response = sb.toString();
            AppLogger.logError("response received");
            JSONObject json = new JSONObject(response);

            String accessToken = json.optString("access_token", null);
            String refreshToken = json.optString("refresh_token", null);
            // expires_in is in seconds: 3600 gives now + 3,600,000 ms. A missing value gives an
            // expiry of now, so the next enqueueAuthenticated refreshes again.
            long timestamp = json.optLong("expires_in", 0) * 1000 + System.currentTimeMillis();

            // The router's fields are assigned before the status check; a token missing from the
            // response becomes null through optString.
            router.accessToken = accessToken;
            router.refreshToken = refreshToken;
            router.tokenExpiryMillis = timestamp;

            // The routers are saved only when the status is between 200 and 300 inclusive.
            if (con.getResponseCode() < 200 || con.getResponseCode() > 300)
                return false;



            RouterManager.getInstance().saveRouters();


        }
        catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }
        return true;
    }

    public static void enqueueAuthenticated(final Request request) {
        // Checked first, so no refresh is attempted while offline.
        if (NetworkUtils.isOffline(SdkManager.getContext())) {
            deliverNoInternet(request);
            return;
        }

        // Only AuthenticatedRequest carries a router; any other request skips the refresh and goes
        // straight to the queue.
        final Router router = (request instanceof AuthenticatedRequest) ?
                ((AuthenticatedRequest) request).router : null;
        // Uses the same 60-second window as refreshToken; the refresh runs off the main thread and
        // the header update and queueing happen in onPostExecute.
        if (router != null && router.tokenExpiryMillis<System.currentTimeMillis()+60*1000) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Void... params) {
                    return refreshToken(router);
                }

                @Override
                public void onPostExecute(Boolean isTokenValid) {

                    if (isTokenValid) {
                        try {
                            // getHeaders returns the request's live map, so this put changes the
                            // header that is sent; AuthFailureError is declared by
                            // Request.getHeaders.
                            request.getHeaders().put("Authorization", router.getAccessToken());
                            requestQueue.add(request);

                        } catch (AuthFailureError e) {
                            e.printStackTrace();
                        }

                    } else {
                        // A failed refresh never sends the request; the listener gets the
                        // session-expired error.
                        addRequest(request);
                    }
                }
            }.execute();
            return;
        }

        requestQueue.add(request);
    }

    public static void deliverSessionExpired(Request request) {
        Response.ErrorListener listener = request.getErrorListener();
        ShpException error = new ShpException(10003);
        // The request is attached as cause so the handler can reach it.
        error.cause = request;
        error.errorMessage = "Session expired";
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }

    public static void deliverNoInternet(Request request) {
        Response.ErrorListener listener = request.getErrorListener();
        ShpException error = new ShpException(10006);
        error.cause = request;
        error.errorMessage = "No internet connection";
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }
}
