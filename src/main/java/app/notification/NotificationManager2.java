/*
 * Keeps the app-wide list of notifications for the user's routers and reacts to notifications
 * fetched from the service. fetchMessages requests a page of notifications and caches the result,
 * and parseJson rebuilds the list from a response that holds a notifications array. fetchPayload
 * fetches one notification, and processNotification routes it by type to router status updates,
 * scan handling or device refreshes. postNotificationIfNew and deliverNotification then add it to
 * the list and broadcast it locally. The list is shared through the singleton from getInstance,
 * and telemetry events are sent along the fetch and delivery path.
 */
package app.notification;

import com.android.volley.Request;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenrivio.shp.fingerprinting.FingerprintingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.SdkManager;
import app.error.ShpException;
import app.telemetry.AppLogger;
import app.telemetry.AppPrefs;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;
import app.vulnscan.ScanConfig;

public final class NotificationManager2 extends RouterApiBase {
    /**
     * Singleton slot: getInstance fills it lazily and clearInstance empties it, and both lock on
     * the class.
     */
    public static NotificationManager2 instance = null;
    /**
     * Kept newest-first because deliverNotification inserts at index 0; when parseJson or
     * pruneNotifications rebuilds the list, only notifications for known routers are kept.
     */
    public List<Notification2> notifications = new ArrayList<Notification2>();
    /**
     * Epoch seconds of the latest fetchPayload call; trackFetchResult reports it as the request
     * time.
     */
    public long lastRequestTime = 0;
    public androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    public NotificationManager2() {
        super();
        // The broadcast manager is bound to the SDK context once, when the manager is created.
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(SdkManager.getContext());
    }

    /**
     * Synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    @Override
    public String getUrl() {
        return ServiceUrls.notificationsUrl;
    }

    @Override
    public String getProfileKey() {
        return RouterManager.getInstance().getActiveRouter().accessToken;
    }

    /**
     * Fetches the latest notifications maintained by the service
     *
     * @param callback callback to be used for sending success/failure response to caller
     */
    public void fetchLatestMessages(final Callback callback) {
        // Uses a fixed page size of 20, starting at index 0.
        fetchMessages(20, callback);
    }

    /**
     * Fetch the list of messages stored on the service
     *
     * @param numMsgs  number of messages to fetch
     * @param callback callback to be used for sending success/failure response to caller
     */
    public void fetchMessages(int numMsgs, final Callback callback) {
        if (!checkConnection(callback)) return;

        // While the cache is fresh, no request is made and the caller gets success with the
        // current list.
        if (isCacheExpired()) {
            // For numMsgs 20 this builds the notifications URL followed by ?start=0&count=20, so
            // paging always starts at the first message.
            String url = getUrl() + "?start=" + 0 + "&count=" + numMsgs;
            super.sendRequest(Request.Method.GET, url, null, new Callback() {
                @Override
                public void onSuccess() {
                    // The refresh time is stamped, and the cache saved under "cached_messages",
                    // only after a successful response.
                    lastRefreshTime = System.currentTimeMillis();
                    saveCache("cached_messages");
                    notifySuccess(callback);
                }

                @Override
                public void onError(ShpException error) {
                    // On failure, the messages last saved under the same key are loaded back
                    // before the error is reported.
                    loadCache("cached_messages");
                    reportError(callback, error);
                }
            });
        } else {
            notifySuccess(callback);
        }
    }

    /**
     * Deletes the local notification entry and calls the method to delete it from service
     *
     * @param notification notification to be deleted
     * @param callback     callback to be used for sending success/failure response to caller
     */
    public void deleteNotification(Notification2 notification,
                                   final Callback callback) {
        if (!checkConnection(callback)) return;

        String url = ServiceUrls.notificationsPath(notification.getNotificationId());

        // The entry, when in the list, is removed locally before the service call.
        int pos = instance.notifications.indexOf(notification);
        if (pos >= 0 && pos < instance.notifications.size()) {
            instance.notifications.remove(pos);
        }
        // The request is sent whether or not the entry was found in the local list, and nothing
        // here puts the entry back if the request fails.
        sendRequest(Request.Method.DELETE, url, null, callback);
    }

    /**
     * Fetches the payload of the notification
     *
     * @param notificationUrl URL of the message to fetch
     * @param callback        callback to be used for sending success/failure response to caller
     */
    public void fetchPayload(final String notificationUrl,
                             final Callback callback) {
        // Keeps everything from the last "/" onward, slash included: for a URL ending in
        // /notifications/abc the id is "/abc". The URL must contain a "/", because substring(-1)
        // throws.
        final String notificationId = notificationUrl.substring(notificationUrl.lastIndexOf("/"));

        // Stored in seconds, not milliseconds, to match the timestamp that trackFetchResult sends.
        lastRequestTime = System.currentTimeMillis() / 1000;

        // Make a service call for the notification payload first
        sendRequest(Request.Method.GET, notificationUrl, null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsnNewNs) {
                AppLogger.logWarning("Response : " + jsnNewNs.toString());

                // Process Notification
                processNotification(jsnNewNs);

                // Success is reported once processNotification returns; branches that wait on a
                // subscription reload or a device refresh may still be running.
                notifySuccess(callback);
            }
        }, new PayloadFetchCallback(this, notificationUrl, callback, notificationId));
    }

    /**
     * Params hold the outcome word, the notification id, two empty slots, lastRequestTime and, on
     * failure only, the error text; the event time is the current epoch seconds. The failure path
     * passes a null notification, so secondaryRouterId is then put as null.
     */
    public final void trackFetchResult(String notificationId, Notification2 notification, boolean success, String error) {
        long time = System.currentTimeMillis() / 1000;

        String[] params = new String[]{success ? "Success" : "Failure"
                , notificationId, null, null, String.valueOf(lastRequestTime), success ? null : error};

        String profileId = notification != null ? notification.getProfileId() : null;
        Router router = RouterManager.getInstance().findRouter(profileId);
        String accountId = router != null ? router.getAccountId() : null;

        Map<String, String> customMap = new HashMap<>();
        customMap.put("secondaryRouterId", notification != null ? notification.getProfileId() : null);

        EventReporter.sendEventWithResponseTime(SdkManager.getContext(), "fetch_notification_payload", "SDK"
                , "Notification", "Fetch Notification Payload", params, null,
                "Push Notificaiton received", String.valueOf(time), null, accountId, customMap);
    }

    /**
     * Send request to service to update the new status of the notification
     *
     * @param notifications notification list to update
     * @param status        new status of the notifications
     * @param callback      callback to be used for sending success/failure response to caller
     */
    public void updateNotificationStatus(final List<Notification2> notifications,
                                         final Notification2.Status status, final Callback callback) {
        if (!checkConnection(callback)) return;

        JSONObject data = new JSONObject();
        JSONArray messageIds = new JSONArray();
        try {
            data.put("status", status.name());

            // Ids are collected in list order, and duplicates are sent as they are.
            for (Notification2 notification : notifications) {
                messageIds.put(notification.getNotificationId());
            }

            // Send request if atleast one entry
            if (messageIds.length() > 0) {
                data.put("message_ids", messageIds);

                // PUT with body {"status": ..., "message_ids": [...]}.
                sendRequest(Request.Method.PUT, ServiceUrls.notificationStatusUrl,
                        data, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Local status changes only after the service accepts the update,
                                // so a failed request leaves every notification unchanged.
                                for (Notification2 notification : notifications) {
                                    notification.setStatus(status);
                                }
                                notifySuccess(callback);
                            }

                            @Override
                            public void onError(ShpException error) {
                                reportError(callback, error);
                            }
                        });
            } else {
                // An empty list sends nothing and still reports success.
                notifySuccess(callback);
            }
        } catch (JSONException je) {

        }
    }

    @Override
    public void parseJson(JSONObject jsObj) {
        JSONArray array = jsObj.optJSONArray("notifications");

        // Return if list is missing
        if (null == array) return;

        // Clear the existing list
        notifications.clear();

        // Populate local list with the new values
        int length = array.length();
        // The service's order is kept. Non-object entries are skipped, and notifications whose
        // router id matches no known router are dropped.
        for (int i = 0; i < length; i++) {
            JSONObject entry = array.optJSONObject(i);
            if (null != entry) {
                Notification2 notification = new Notification2(entry);
                if (isForKnownRouter(notification)) {
                    notifications.add(notification);
                }
            }
        }
    }

    /**
     * Compares each router id in RouterManager's list with equals. A notification parsed without a
     * payload carries an empty router id, so it counts as known only if some router has that id.
     */
    public final boolean isForKnownRouter(Notification2 notification) {
        boolean isKnown = false;
        for (Router router : RouterManager.getInstance().routers) {
            if (router.getRouterId().equals(notification.getProfileId())) {
                isKnown = true;
                break;
            }
        }
        return isKnown;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Resets this object's refresh time and drops the singleton, so the next getInstance builds a
     * fresh manager with an empty list. Locking on the class matches the lock that getInstance
     * takes as a static synchronized method.
     */
    public void clearInstance() {
        resetLastRefreshTime();
        synchronized (NotificationManager2.class) {
            instance = null;
        }
    }

    /**
     * Process the notification object and store in local list
     *
     * @param jsonObj notification object
     */
    public final void processNotification(JSONObject jsonObj) {
        // Every processed payload is first reported as a successful fetch, before any
        // type-specific handling.
        Notification2 notification = new Notification2(jsonObj);
        trackFetchResult(notification.getNotificationId(), notification, true, "No Error");
        // Scan-completed notifications are never posted or added to the list. They update scan
        // state only when their scan_id param equals the stored scan id, and they always send a
        // tracker event.
        if (notification.getType() == Notification2.Type.VULNERABILITY_SCAN_COMPLETED) {
            String min = null;
            HashMap<String, String> params = notification.getParams();
            if (params != null)
                min = params.get("scan_id");

            if (min != null && min.equals(AppPrefs.getScanId(SdkManager.getContext())))
                handleScanCompleted(notification);
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("secondaryRouterId", notification.getProfileId());
            EventReporter.sendTracker(SdkManager.getContext(), "vulnerability_scan_completed", "SDK"
                    , "Notification", "Vulnerability Scan Completed", null, null, null, null, dimensions);
            return;
        } else if (notification.getType() == Notification2.Type.RESET) {
            // RESET bypasses postNotificationIfNew, so it is delivered at once on the calling
            // thread, even if its id is already listed or its message is null.
            deliverNotification(notification);
            return;
        } else if (notification.getType() == Notification2.Type.SHP_TURN_ON_SUCCESS
                || notification.getType() == Notification2.Type.SHP_TURN_ON_ROUTER) {
            // Expire events
            RouterManager.getInstance().clearSubscriptionCache();

            // With no matching router, the notification is posted at once. Otherwise posting waits
            // for the subscription reload and happens on success or error, and the return below
            // stops the common post at the end from running a second time.
            final Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
            if (router == null) {
                postNotificationIfNew(notification);
                return;
            }

            // fetch capabilities here to get the latest values
            router.loadSubscription(new Callback() {
                @Override
                public void onSuccess() {
                    router.onShpStatusUpdate("ON");
                    postNotificationIfNew(notification);
                }

                @Override
                public void onError(ShpException error) {
                    postNotificationIfNew(notification);
                }
            });
            return;
        } else if (notification.getType() == Notification2.Type.SHP_TURN_OFF_SUCCESS
                || notification.getType() == Notification2.Type.SHP_TURN_OFF_ROUTER) {
            // Turn-off and failed results set the router's status, to OFF or to null for either
            // failure, and then fall through to the common post below.
            Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
            if (router != null) {
                router.onShpStatusUpdate("OFF");
            }
        } else if (notification.getType() == Notification2.Type.SHP_TURN_OFF_FAILED
                || notification.getType() == Notification2.Type.SHP_TURN_ON_FAILED) {
            Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
            if (router != null) {
                router.onShpStatusUpdate(null);
            }
        } else if (notification.getType() == Notification2.Type.START_VUL_SCAN) {
            // An unknown router just posts. For a router with the vulnerability scan capability,
            // the scan is reported as already started if its stored state is "STARTED"; otherwise
            // the device list is refreshed and a scan is then started with the notification's
            // scan_id. In every case execution falls through to the common post.
            final Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
            if (router == null) {
                postNotificationIfNew(notification);
                return;
            }
            Subscription caps = router.getSubscription();
            if (caps.isVulScan() && AppPrefs.getVulScanState(SdkManager.getContext(), notification.getProfileId()).equals("STARTED")) {
                notifyScanStarted(notification);
            } else if (caps.isVulScan()){
                TrustedDeviceList deviceInfo = RouterManager.getInstance().findRouter(notification.getProfileId()).getDeviceList();
                deviceInfo.resetLastRefreshTime();

                deviceInfo.refreshDevices(new Callback() {
                    @Override
                    public void onSuccess() {
                        // Runs after the common post has already been scheduled; a failed refresh
                        // starts no scan and sends no scan broadcast.
                        String scanId = notification.getParams().get("scan_id");
                        final ScanConfig scanConfig = RouterManager.getInstance().findRouter(notification.getProfileId()).getVulnerabilityScan();
                        scanConfig.setScanId(scanId);
                        scanConfig.startScan();
                        Map<String, String> dimensions = new HashMap<>();
                        dimensions.put("secondaryRouterId", notification.getProfileId());
                        EventReporter.sendTracker(SdkManager.getContext(), "start_vulnerability_scan_voice_control", "SDK"
                                , "Notification", "Vulnerability Scan start via Voice Control", null, null,
                                "Alexa", null, dimensions);
                        notifyScanStarted(notification);
                    }

                    @Override
                    public void onError(ShpException error) {

                    }
                });
            }
        }

        // Post notification if new
        postNotificationIfNew(notification);
    }

    /**
     * Compares ids against the current list on the calling thread, but the add happens later,
     * inside deliverNotification on the main thread. A notification whose message is null at that
     * point is dropped without being listed or broadcast.
     */
    public final void postNotificationIfNew(final Notification2 notification) {
        boolean isNew = true;
        for (Notification2 item : notifications) {
            if (item.getNotificationId().equals(notification.getNotificationId())) {
                isNew = false;
            }
        }

        if (isNew) {
            // Deliver on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != notification.getMessage()) {
                        deliverNotification(notification);
                    }
                }
            });
        }
    }

    /**
     * Stores the notification and sends a broadcast of it
     *
     * @param notification recently fetched notification to process
     */
    public final void deliverNotification(final Notification2 notification) {
        // The router is looked up first so that the delivered event and the NEW_DEVICE path below
        // share it.
        Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
        String accountId = router != null ? router.getAccountId() : null;

        Map<String, String> customMap = new HashMap<>();

        customMap.put("secondaryRouterId", notification.getProfileId());
        EventReporter.sendTrackerWithSession(SdkManager.getContext(), "notification_delivered",
                "SDK", "Notification", "Notification delivered to user",
                new String[]{null, notification.getNotificationId()}, null, null, null, accountId, customMap);

        // Inserted at index 0 so the list stays newest-first; this happens for every type, before
        // any broadcast decision.
        notifications.add(0, notification);

        // Intent carrying the new notification to update UI
        final Intent intent = new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED");
        // The notification travels as a Parcelable extra, which is why Notification2 implements
        // Parcelable.
        intent.putExtra("com.zenrivio.shp.EXTRA_NEW_NOTIFICATION", notification);

        // NEW_DEVICE broadcasts only after the router's device list refresh finishes, on success
        // or error; with no matching router it broadcasts at once.
        if (notification.getType() == Notification2.Type.NEW_DEVICE) {
            customMap.put("deviceId", notification.getParams().get("device_id"));
            EventReporter.sendTracker(SdkManager.getContext(), "new_device_notification", "SDK"
                    , "Device registration", "New device notification", new String[]{notification.getMessage(), null}
                    , null, "New Device found", null, customMap);
            if (router == null) {
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            TrustedDeviceList deviceInfo = router.getDeviceList();
            deviceInfo.resetLastRefreshTime();

            deviceInfo.refreshDevices(new Callback() {
                @Override
                public void onSuccess() {
                    Router router = RouterManager.getInstance().findRouter(notification.getProfileId());
                    if (router != null) {
                        Subscription caps = router.getSubscription();
                        // Fingerprinting starts only when the refreshed router's subscription has
                        // the mobile fingerprint capability, and any exception from it is logged,
                        // not rethrown.
                        if (caps.isMobileFp()) {
                            try {
                                FingerprintingService.start(SdkManager.getContext(), null);
                            } catch (Exception e) {
                                AppLogger.logException(e);
                            }
                        }
                    }
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(ShpException error) {
                    localBroadcastManager.sendBroadcast(intent);
                }
            });
            return;
        }

        boolean skipNotification = false;
        // A reset_type param marks a router reset. router_name and router_id are copied into
        // params while the router still exists; then the router is deleted and notifications for
        // routers no longer known are pruned. The result of deleteRouter decides whether the
        // broadcast is sent.
        if (notification.getParams().get("reset_type") != null) {
            Router routerToDelete = RouterManager.getInstance().findRouter(notification.getProfileId());
            if (routerToDelete != null && routerToDelete.getRouterId().equals(notification.getProfileId())) {
                String routerName = routerToDelete.getRouterName();
                notification.getParams().put("router_name", routerName);
                notification.getParams().put("router_id", notification.getProfileId());
            }

            skipNotification = RouterManager.getInstance().deleteRouter(notification.getProfileId());
            pruneNotifications();
        } else {
            // Without reset_type, the broadcast is always sent.
            skipNotification = true;
        }

        AppLogger.logError("sendBroadcastToApp:" + skipNotification);
        // The event name below is chosen by type; each params array ends with the current time in
        // milliseconds, and device_id is added to the dimensions when present. Types not listed
        // still get the broadcast but no extra event.
        if (skipNotification) {
            localBroadcastManager.sendBroadcast(intent);
            if (notification.getParams().containsKey("device_id"))
                customMap.put("deviceId", notification.getParams().get("device_id"));
            if (notification.getType() == Notification2.Type.BOTNET_DOMAIN)
                EventReporter.sendTracker(SdkManager.getContext(), "botnet_notification", "SDK"
                        , "Notification", "Botnet notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, "Domain", null, customMap);
            else if (notification.getType() == Notification2.Type.BOTNET_IP)
                EventReporter.sendTracker(SdkManager.getContext(), "botnet_notification", "SDK"
                        , "Notification", "Botnet notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, "Ip", null, customMap);
            else if (notification.getType() == Notification2.Type.TRACKER_DOMAIN)
                EventReporter.sendTracker(SdkManager.getContext(), "tracker_domain", "SDK"
                        , "Notification", "Client access Tracker Domain", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            else if (notification.getType() == Notification2.Type.REVOKED_TLS_CERT)
                EventReporter.sendTracker(SdkManager.getContext(), "fpi_notification", "SDK"
                        , "Notification", "FPI notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            else if(notification.getType() == Notification2.Type.MLS)
                EventReporter.sendTracker(SdkManager.getContext(), "mls_notification", "SDK"
                        , "Notification", "MLS notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            else if (notification.getType() == Notification2.Type.DDoS) {
                EventReporter.sendTracker(SdkManager.getContext(), "ddos_notification", "SDK"
                        , "Notification", "DDOS notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            }
            else if (notification.getType() == Notification2.Type.ANOMALY_UNKNOWN) {
                EventReporter.sendTracker(SdkManager.getContext(), "anomaly_unknown_notification", "SDK"
                        , "Notification", "Anomaly Unknown Notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            }
            else if (notification.getType() == Notification2.Type.ANOMALY_FREQUENT) {
                EventReporter.sendTracker(SdkManager.getContext(), "anomaly_frequent_notification", "SDK"
                        , "Notification", "Anomaly Frequent Notification", new String[]{null, notification.getNotificationId(), null, null,
                                System.currentTimeMillis() + ""}, null, null, null, customMap);
            }

        }
    }

    /**
     * Acts only when this router's stored scan state is "STARTED", compared case-insensitively.
     * The state is set to "COMPLETED" before the broadcast.
     */
    public final void handleScanCompleted(Notification2 notification) {
        if (!"STARTED".equalsIgnoreCase(AppPrefs.getVulScanState(SdkManager.getContext(), notification.getProfileId()))) {
            return;
        }
        AppPrefs.setVulScanState(SdkManager.getContext(), notification.getProfileId(), "COMPLETED");
        Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
        // Receivers get the extras scan_state and router_id_extra, the same keys that
        // notifyScanStarted uses.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(SdkManager.getContext()).sendBroadcast(intent.putExtra("scan_state", "COMPLETED").putExtra("router_id_extra", notification.getProfileId()));

    }

    /**
     * Broadcasts the STARTED state without changing the stored scan state, unlike
     * handleScanCompleted, which writes COMPLETED first.
     */
    public final void notifyScanStarted(Notification2 notification) {
        Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
        intent.putExtra("scan_state", "STARTED");
        intent.putExtra("router_id_extra", notification.getProfileId());
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(SdkManager.getContext()).sendBroadcast(intent);
    }

    public List<Notification2> getNotifications() {
        // Returns the singleton's live list object, not a copy. After pruneNotifications swaps in
        // a new list, a list returned earlier no longer reflects changes.
        return instance.notifications;
    }

    /**
     * Builds a new list of entries whose router is still known, keeping their order, and replaces
     * the field with it.
     */
    public final void pruneNotifications() {
        List<Notification2> prunedList = new ArrayList<>();
        for (Notification2 item : notifications) {
            if (isForKnownRouter(item)) {
                prunedList.add(item);
            }
        }
        notifications = prunedList;
    }
}
