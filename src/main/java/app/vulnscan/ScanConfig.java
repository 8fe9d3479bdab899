/*
 * Drives a router's vulnerability scan through the RouterApiBase request flow. start checks the
 * connection and the subscription, then hands a callback to create. The reply's scan_id is stored
 * through parseJson, and on success the callback marks the router STARTED and broadcasts that
 * state locally. Everything is keyed by profileId, both the RouterManager lookups and the
 * per-router state in AppPrefs.
 */
package app.vulnscan;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.Subscription;
import app.telemetry.AppPrefs;
import app.telemetry.ServiceUrls;

/**
 * The vulnerability scan of a router. Its state ("STARTED", "STOPPED", "COMPLETED") is kept per
 * router in AppPrefs and announced with the com.zenrivio.shp.SCAN_STATUS broadcast.
 */
public class ScanConfig extends RouterApiBase {

    public ScanConfig(Router router) {
        // Only the router's profileId is kept, and every later lookup and preference key uses it.
        profileId = router.profileId;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.scansUrl();
    }

    /**
     * The start reply carries the new scan's id as "scan_id".
     */
    @Override
    public void parseJson(JSONObject json) {
        if (json.has("scan_id")) {
            setScanId(json.optString("scan_id"));
        }
    }

    @Override
    public JSONObject toJson() {
        // Returns an empty object, so this class adds no request fields of its own.
        return new JSONObject();
    }

    /**
     * A scan is running for this router and the subscription allows scanning.
     */
    public boolean isEnabled() {
        // Reads the subscription from RouterManager on each call, so a changed plan shows up
        // without rebuilding this object.
        Subscription subscription = RouterManager.getInstance().findRouter(profileId).getSubscription();
        return subscription != null && subscription.isVulScan() && isReady();
    }

    /**
     * A scan is running for this router.
     */
    public boolean isReady() {
        // A missing state gives false, since equalsIgnoreCase returns false for null.
        return "STARTED".equalsIgnoreCase(AppPrefs.getVulScanState(SdkManager.getContext(), profileId));
    }

    public void setState(String state) {
        AppPrefs.setVulScanState(SdkManager.getContext(), profileId, state);
    }

    public void setScanId(String scanId) {
        // Stored without the router's profileId, so only one scan id is kept at a time.
        AppPrefs.setScanId(SdkManager.getContext(), scanId);
    }

    /**
     * Tracks a scan the service already runs (its id set before) as started, until its completion
     * notification arrives.
     */
    public void startScan() {
        setState("STARTED");
    }

    /**
     * Asks the service to scan the router. The outcome is broadcast: "STARTED", or "STOPPED" with
     * error_code 10006 (offline), 10004 (not subscribed) or 10008 (any other failure).
     */
    public void start() {
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                startScan();
                broadcastState("STARTED", 0);
            }

            @Override
            public void onError(ShpException e) {
                // The offline and not-subscribed codes pass through unchanged, and every other
                // code becomes 10008: an error 500, for example, is broadcast as 10008.
                broadcastState("STOPPED", e.errorCode == 10006 || e.errorCode == 10004 ? e.errorCode : 10008);
            }
        };
        // When checkConnection returns false, the request goes no further here.
        if (!checkConnection(callback)) {
            return;
        }
        Subscription subscription = RouterManager.getInstance().findRouter(profileId).getSubscription();
        if (subscription == null || !subscription.isVulScan()) {
            // A missing subscription is treated the same as one without scanning, as error 10004.
            reportError(callback, new ShpException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        create(callback);
    }

    private void broadcastState(String state, int errorCode) {
        Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
        intent.putExtra("scan_state", state);
        intent.putExtra("router_id_extra", profileId);
        // Zero means success, so the STARTED broadcast carries no error_code extra and receivers
        // must read its absence as no error.
        if (errorCode != 0) {
            intent.putExtra("error_code", errorCode);
        }
        LocalBroadcastManager.getInstance(SdkManager.getContext()).sendBroadcast(intent);
    }
}
