/*
 * Answers network questions for the app: the Wi-Fi gateway address taken from DHCP, whether a
 * connection counts as available or offline, and which known router the current network belongs
 * to. fetchDevice checks connectivity first. It then asks RouterIdFetcher for the current router
 * id and matches that id against RouterManager's router list, reporting the outcome through
 * DeviceCallback.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterIdFetcher;
import app.notification.RouterManager;

public class NetworkUtils {

    /**
     * Formatter.formatIpAddress turns the integer gateway into dotted form. The method returns an
     * empty string when no DHCP info is available.
     */
    public static String getGatewayAddress(Context context) {
        WifiManager wm =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        if (dhcpInfo != null) {
            int gatewayRawAddress = dhcpInfo.gateway;
            return Formatter.formatIpAddress(gatewayRawAddress);
        } else {
            return "";
        }
    }

    /**
     * Receives the matched router, or null when there is no network, the fetch fails, the id is
     * empty or no router matches.
     */
    public interface DeviceCallback {

        void onResult(Router router);
    }

    /**
     * Each path through this method and its callback ends in exactly one onResult call with either
     * a router or null.
     */
    public static void fetchDevice(final DeviceCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(SdkManager.getContext())) {
            callback.onResult(null);
            return;
        }
        final RouterIdFetcher fetcher = new RouterIdFetcher();
        fetcher.fetchRouterIds(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // An empty or null fetched id is reported as no router rather than searched for.
                if (TextUtils.isEmpty(fetcher.routerId)) {
                    callback.onResult(null);
                    return;
                }
                // Linear scan that returns the first router whose id equals the fetched id.
                for (Router router : RouterManager.getInstance().routers) {
                    if (fetcher.routerId.equals(router.getRouterId())) {
                        callback.onResult(router);
                        return;
                    }
                }
                callback.onResult(null);
            }

            @Override
            public void onError(ShpException error) {
                callback.onResult(null);
            }
        });
    }

    /**
     * Counts as available when the active network is connected, or when it is Wi-Fi even if it is
     * not connected yet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && (activeNetworkInfo.isConnected()
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Not the exact inverse of isNetworkAvailable: a Wi-Fi network that is not connected is
     * offline here but still available there.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo == null || !activeNetworkInfo.isConnected();
    }
}
