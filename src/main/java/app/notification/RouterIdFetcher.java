/*
 * Fetches an ids.js script, first from ServiceUrls.idsScriptUrl and, if that request fails, from
 * the gateway URL. It parses the script's semicolon-separated var assignments into a map.
 * parseIdsBody keeps router_id in routerId, stores the remaining entries as a string in
 * filteredIds and then reports success. A body that cannot be parsed or yields no entries reports
 * error 10005 instead.
 */
package app.notification;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.analytics.HeaderStringRequest;
import app.analytics.NetworkManager;
import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.NetworkUtils;
import app.telemetry.ServiceUrls;

public class RouterIdFetcher extends RouterApiBase {

    public String routerId;
    public String filteredIds;
    
    /**
     * Splits on ';', then on '=', strips "var" from the key and quotes from the value, and trims
     * both. The segment after the last ';' is never parsed. For example, "var router_id=\"r1\";var
     * device_id=\"d1\";\n" yields {router_id=r1, device_id=d1}, and the trailing "\n" is skipped.
     * A segment without '=' ends parsing with null.
     */
    public final Map<String, String> parseIds(final String responseStr) {
        if (responseStr != null) {
            try {
                Map<String, String> map = new HashMap<>();
                String[] keyValues = responseStr.split(";");
                for (int i = 0; i < keyValues.length-1; i++) {
                    String[] key_val = keyValues[i].split("=");
                    String key = key_val[0].replace("var", "");
                    String value = key_val[1].replace("\"", "");
                    map.put(key.trim(), value.trim());
                }
                return map;
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLogger.logException(e);
            }
        }
        return null;
    }

    public final String toFilteredString(final Map<String, String> ids) {
        // Mutates the passed map. The result is HashMap.toString output such as "{a=1, b=2}", with
        // no guaranteed order.
        ids.remove("router_id");
        ids.remove("device_id");
        return ids.toString();
    }

    public void fetchRouterIds(final Callback callback) {

        if (!NetworkUtils.isNetworkAvailable(SdkManager.getContext())) {
            // The callback is called directly here, so it must not be null.
            callback.onError(new ShpException(10005,
                            "ROUTER_NOT_FOUND"));
            return;
        }

        // Fetch ids.js.
        HeaderStringRequest stringRequest =
                new HeaderStringRequest(ServiceUrls.idsScriptUrl,
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String responseBody) {
                    parseIdsBody(responseBody, callback);
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    //Making a final attempt to fetch router ids.
                    fetchIdsFile(callback);
                }
            });
        NetworkManager.enqueueAuthenticated(stringRequest);
    }

    public final void fetchIdsFile(final Callback callback) {
        // fetch ids.js from the gateway URL.
        HeaderStringRequest idsFetcher = new HeaderStringRequest(
                ServiceUrls.getGatewayUrl(SdkManager.getContext()) + "ids.js",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        parseIdsBody(responseBody, callback);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        reportError(callback, (ShpException) error);
                    }
                });

        NetworkManager.enqueueAuthenticated(idsFetcher);
    }

    public final void parseIdsBody(String responseBody, Callback callback) {
        AppLogger.logError("responseBody "+responseBody);
        Map<String, String> routerIds = parseIds(responseBody);
        // A null map (parse failure) and an empty map (for example a body with a single segment)
        // are both reported as error 10005.
        if (routerIds != null && !routerIds.isEmpty()) {
            // Read before toFilteredString removes router_id from the map.
            routerId = routerIds.get("router_id");
            filteredIds = toFilteredString(routerIds);
            notifySuccess(callback);
        } else {
            reportError(callback, new ShpException(10005));
        }
    }

    @Override
    public void parseJson(JSONObject data) {
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

}
