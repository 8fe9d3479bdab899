/*
 * Each test starts a cloud, signs in and registers for pushes, then delivers pushes through the
 * FCM service the way the host does. push waits until the cloud has seen both delivery statuses
 * for the message. pushAlert waits for one more system notification. The tests then inspect the
 * notification's actions and intents, or the dialog and the router list, and read the cloud's
 * router record to see an action's effect.
 */
package app.device.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import app.messaging.MessagingTest;
import app.notification.RouterManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.MessagingCloud;
import cloud.ShadowGoogleApiAvailability;
import cloud.TestCloud;
import com.intel.shg.activities.HelpActivity;
import com.zenrivio.csp.service.FCMListenerServiceEx;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A push for a new alert becomes a system notification with the alert's two buttons, and
 * the positive button runs the alert's action at the cloud; a push that the router was reset
 * reaches its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class NotificationReceiverTest {

    private CloudStandIn cloud;
    private Context context;
    private String routerId;
    private String clientId;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        routerId = TestCloud.signIn(context, cloud);
        // The client id returned here is the push target used by push().
        clientId = MessagingTest.registerForPushes(context);
        // This shadow lists the posted notifications and counts them for the waits below.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void pushBecomesSystemNotificationWithButtons() throws Exception {
        pushAlert("A1");
        Notification posted = notifications.getAllNotifications().get(0);
        // The negative action comes first and the positive second; both titles come from the push
        // payload's "actions".
        assertEquals(2, posted.actions.length);
        assertEquals("Ignore", posted.actions[0].title.toString());
        assertEquals("Block", posted.actions[1].title.toString());
    }

    @Test
    public void positiveButtonRunsTheAction() throws Exception {
        pushAlert("A1");
        // Fires the positive "Block" action. The cloud must then mark D1 blocked (is_blocked 1,
        // from the payload's PUT body), and the notification must be removed.
        notifications.getAllNotifications().get(0).actions[1].actionIntent.send();
        TestCloud.waitFor(() -> blocked("D1") == 1);
        TestCloud.waitFor(() -> notifications.size() == 0);
    }

    @Test
    public void eachNotificationOpensItsOwnAlert() throws Exception {
        pushAlert("A1");
        pushAlert("A2");
        for (Notification posted : notifications.getAllNotifications()) {
            // The positive action's NOTIFICATION_ID and the content intent's notification_intent
            // must be the same id within each notification, so tapping either opens that
            // notification's own alert.
            String id = shadowOf(posted.actions[1].actionIntent).getSavedIntent().getStringExtra("NOTIFICATION_ID");
            assertEquals(id, shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification_intent"));
        }
    }

    @Test
    public void hardResetReachesItsDialog() throws Exception {
        // The push below is delivered while HelpActivity is running, and the reset dialog is
        // expected over it.
        Robolectric.buildActivity(HelpActivity.class).setup();
        // A payload of type 7 with reset_type "hard" must both show the reset dialog and clear
        // every router from RouterManager.
        push(new JSONObject().put("notification_id", "R1").put("status", "UNSEEN")
                .put("notification_time", System.currentTimeMillis() / 1000)
                .put("payload", new JSONObject().put("router_id", routerId).put("type", 7)
                        .put("data", new JSONObject().put("message", "Your router was reset"))
                        .put("params", new JSONObject().put("reset_type", "hard"))));
        TestCloud.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Home Router was reset", title.getText().toString());
        assertTrue(RouterManager.getInstance().routers.isEmpty());
    }

    /** The router reports suspicious traffic from a device; the cloud pushes it to the phone. */
    private void pushAlert(String id) throws Exception {
        // Counting before the push makes the wait below require exactly one new notification.
        int shown = notifications.size();
        push(new JSONObject().put("notification_id", id).put("status", "UNSEEN")
                .put("notification_time", System.currentTimeMillis() / 1000)
                .put("payload", new JSONObject().put("router_id", routerId).put("type", 16)
                        .put("data", new JSONObject().put("message", "Alex's laptop reached a malicious site"))
                        .put("actions", new JSONObject()
                                .put("positive", new JSONObject().put("title", "Block")
                                        .put("req", new JSONObject().put("url", "device-store/v3/devices/D1/blocked")
                                                .put("method", "PUT").put("body", new JSONObject().put("is_blocked", "1"))))
                                .put("negative", new JSONObject().put("title", "Ignore")))
                        .put("params", new JSONObject().put("device_id", "D1"))));
        // Posting is asynchronous, so the test waits instead of asserting at once.
        TestCloud.waitFor(() -> notifications.size() == shown + 1);
    }

    /** Delivers the cloud's push as the host does; the app acknowledges it, then completes it. */
    private void push(JSONObject notification) throws Exception {
        MessagingCloud messaging = MessagingCloud.of(cloud);
        // The cloud returns the message text it would push; its command_unique_id is read below to
        // follow the delivery statuses.
        String message = messaging.sendNotification(clientId, notification);
        Robolectric.setupService(FCMListenerServiceEx.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("Message", message)));
        String id = new JSONObject(message).getString("command_unique_id");
        // The recorded statuses must equal exactly "3" then "7" in that order; a missing or extra
        // report keeps the wait going.
        TestCloud.waitFor(() -> Arrays.asList("3", "7").equals(messaging.statuses.get(id)));
    }

    /**
     * Returns the device's is_blocked from the cloud's router record, or -1 when the device is
     * absent. The checked JSON exceptions are wrapped so the method can be called from the waitFor
     * lambdas.
     */
    private int blocked(String deviceId) {
        try {
            JSONArray devices = AppCloud.of(cloud).router(routerId).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("id").equals(deviceId)) {
                    return devices.getJSONObject(i).getInt("is_blocked");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
