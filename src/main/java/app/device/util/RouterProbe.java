/*
 * Reads the router's ids.js script over HTTP on an AsyncTask and extracts the country code or
 * router id from its text by string search. fetchCountry and fetchRouterId follow the same path:
 * check connectivity, GET the URL from getIdsUrl with 25-second timeouts, read the body with
 * readResponse, parse it, and deliver the value or onError from onPostExecute on the main thread.
 * A non-2xx code, an exception or a null result ends in onError, so each call gets exactly one
 * reply. getGatewayIp separately formats the Wi-Fi DHCP gateway address.
 */
package app.device.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import com.intel.shg.SHGApplication;

import app.telemetry.ServiceUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Router discovery support.
 */
public class RouterProbe {

    /**
     * Find the country code for this router
     *
     * The router advertises its country code at the ids.js file.
     */
    public static void fetchCountry(final Context context, final CountryCallback callback) {
        // Not connected is reported as an error, so the caller always gets a reply.
        if (!AppState.isConnected(SHGApplication.instance)) {
            // Called on the caller's thread, unlike the background path, which replies from
            // onPostExecute.
            callback.onError();
            return;
        }
        // THREAD_POOL_EXECUTOR runs this beside other AsyncTasks instead of queuing it behind them
        // on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                try {
                    String requestString = getIdsUrl(context);
                    URL url = new URL(requestString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Both timeouts are in milliseconds, so connect and read may each take up to
                    // 25 seconds before an IOException.
                    conn.setReadTimeout(25000);
                    conn.setConnectTimeout(25000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    Logger.logInfo("responseCode  = " + responseCode);

                    // Any 2xx counts as success; other codes are logged and reported as an error.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
                        InputStream stream = conn.getInputStream();
                        String response = null;
                        response = readResponse(stream);
                        Log.d("avrcs responce", ""+response);
                        // Parsing errors such as StringIndexOutOfBoundsException are caught below
                        // and end as onError.
                        String country = parseCountry(response);

                        Log.d("avrcs ids.js country", ""+country);
                        // The router id is parsed here only for the log line.
                        String routerid = parseRouterId(response);
                        Log.d("avrcs ids.js routerid", ""+routerid);

                        // Handed to onPostExecute, which calls back on the main thread.
                        return country;
                    } else {
                        Log.d("avrcs", ""+responseCode);
                    }
                } catch (IOException e) {
                    // The IOException is logged, and the method falls through to return null,
                    // which onPostExecute reports as an error.
                    Logger.logWarning("Error : " + e.getMessage());
                } catch (Exception e) {
                    // Covers everything else, including parse failures, and also ends in null.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(String country) {
                // Runs on the main thread, so callback methods may touch the UI.
                if (country != null) {
                    callback.onCountry(country);
                } else {
                    callback.onError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Find the router id for this router
     *
     * The router advertises its router id at the ids.js file.
     */
    public static void fetchRouterId(final Context context,
            final RouterIdCallback callback) {
        // Same offline check as fetchCountry, with onError called immediately on the caller's
        // thread.
        if (!AppState.isConnected(SHGApplication.instance)) {
            callback.onError();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                try {
                    String requestString = getIdsUrl(context);
                    URL url = new URL(requestString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(25000);
                    conn.setConnectTimeout(25000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    Logger.logInfo("responseCode  = " + responseCode);

                    // Any 2xx counts as success; other codes are logged and reported as an error.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
                        InputStream stream = conn.getInputStream();
                        String response = null;
                        response = readResponse(stream);
                        Log.d("avrcs responce", ""+response);

                        String routerid = parseRouterId(response);
                        Log.d("avrcs ids.js routerid", ""+routerid);

                        // May be an empty string if the quotes enclose nothing, which still counts
                        // as success.
                        return routerid;
                    } else {
                        Log.d("avrcs", ""+responseCode);
                    }
                } catch (IOException e) {
                    Logger.logWarning("Error : " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(String routerid) {
                if (routerid != null) {
                    callback.onRouterId(routerid);
                } else {
                    callback.onError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The router's ids.js at the app's address for it, as RouterIdFetcher reads it.
     */
    public static String getIdsUrl(Context context) {
        // Returns the fixed URL held in ServiceUrls, the same for any context.
        return ServiceUrls.idsScriptUrl;
    }

    /**
     * Get the IP address of router as dot separated string
     */
    public static String getGatewayIp(Context context) {
        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = mgr.getDhcpInfo();
        int gateway = dhcp.gateway;
        return Formatter.formatIpAddress(gateway);
    }

    /**
     * Decodes the stream as UTF-8 and ends each line with \n. Two lines "a" and "b" come back as
     * "a\nb\n", whatever line endings the server sent.
     */
    public static String readResponse(InputStream stream) throws IOException {
        InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
        BufferedReader reader = new BufferedReader(isr);
        String line = "";
        StringBuilder responseOutput = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            responseOutput.append(line);
            responseOutput.append("\n");
        }
        return responseOutput.toString();
    }

    /**
     * Skips past the first "country_code", which is 12 characters long, then takes the text
     * between the next quote and the character before the next ';'. Example: ` = "US";` has its
     * quote at 3 and ';' at 7, so substring(4, 6) gives "US".
     */
    public static String parseCountry(String str) {
        int index = str.indexOf("country_code");
        String countryStr = str.substring(index + 12);

        int startIndex = countryStr.indexOf("\"");
        int endIndex = countryStr.indexOf(";");
        // endIndex - 1 drops the closing quote that sits just before ';'.
        countryStr = countryStr.substring(startIndex + 1, endIndex - 1);
        return countryStr;
    }

    /**
     * Same scheme as parseCountry, skipping the 9 characters of "router_id". Example: ` = "R1";`
     * gives "R1".
     */
    public static String parseRouterId(String str) {
        int index = str.indexOf("router_id");
        String routeridStr = str.substring(index + 9);

        int startIndex = routeridStr.indexOf("\"");
        int endIndex = routeridStr.indexOf(";");
        routeridStr = routeridStr.substring(startIndex + 1, endIndex - 1);
        return routeridStr;
    }

    /**
     * onCountry or onError is called once per fetchCountry call.
     */
    public interface CountryCallback {
        public void onCountry(String country);

        public void onError();
    }

    /**
     * onRouterId or onError is called once per fetchRouterId call. A non-null id always goes to
     * onRouterId.
     */
    public interface RouterIdCallback {
        public void onRouterId(String routerId);

        public void onError();
    }
}
