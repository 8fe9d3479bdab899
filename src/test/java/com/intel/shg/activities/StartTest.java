package com.intel.shg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.client.core.prefs.Preferences;
import app.device.util.ScoreManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import start.Screens;
import start.StartApp;

/** The app started as its users start it, the main screen and its panels. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // With the singleton cleared, the next getInstance builds a new Preferences, so nothing is
        // carried over from an earlier test.
        Preferences.instance = null;
        cloud = TestCloud.start();
        Screens.useDisplayFrames();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void idleFor(long ms) {
        // Runs every main-looper task that falls due within the given milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void partnerStartShowsTheRoutersHome() throws Exception {
        MainActivity main = StartApp.firstStart(StartApp.partnerLaunch(cloud), null);

        JSONObject router = AppCloud.of(cloud).router(AppCloud.of(cloud).lanRouterId());
        assertEquals(router.getJSONObject("score").getInt("current_score"),
                ScoreManager.getInstance().getOrFetchScoreState().getCurrentScore());
        List<String> alerts = Screens.texts(main.notificationFragment.getView());
        // The first notification's payload.data.message must appear among the panel's texts; the
        // full list is the failure message.
        assertTrue(alerts.toString(), alerts.contains(router.getJSONArray("notifications").getJSONObject(0)
                .getJSONObject("payload").getJSONObject("data").getString("message")));
        List<String> devices = Screens.texts(main.deviceFragment.getView());
        assertTrue(devices.toString(), devices.contains(router.getJSONArray("devices").getJSONObject(0).getString("display_name")));
    }

    @Test
    public void loggedInStartOpensTheStoredRouter() throws Exception {
        MainActivity first = StartApp.firstStart(StartApp.partnerLaunch(cloud), null);
        // Read after the first start, since that start is what stores the selected router.
        String stored = Preferences.getInstance(first).getString("selected_router_id", null);

        Screens.show(StartApp.launcher());
        // The second start goes through the launcher intent and must reach MainActivity without a
        // new sign-in.
        MainActivity main = Screens.follow(MainActivity.class, null);

        assertEquals(AppCloud.of(cloud).lanRouterId(), stored);
        assertEquals(stored, main.getIntent().getStringExtra("routerId"));
    }

    /** Whether the cloud still holds the alert for the router. */
    private boolean cloudHolds(String notificationId) {
        // Quoting the id stops a partial match: "\"N1\"" is not found inside "N10". A
        // JSONException becomes an AssertionError, so this method can be called from a waitFor
        // condition without a throws clause.
        try {
            AppCloud app = AppCloud.of(cloud);
            return app.router(app.lanRouterId()).getJSONArray("notifications").toString()
                    .contains("\"" + notificationId + "\"");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void alertAcceptedInTheNotificationsPanelRunsItsAction() throws Exception {
        MainActivity main = StartApp.firstStart(StartApp.partnerLaunch(cloud), null);
        main.navigateToPanel(1);
        RecyclerView list = main.notificationFragment.getView().findViewById(R.id.rv_notifications);
        // The rows are bound asynchronously, so the test waits for at least one before searching
        // them.
        Screens.waitFor(() -> list.getChildCount() > 0);

        View allow = null;
        // Keeps the last row whose Allow button is visible. If no row shows one, allow stays null
        // and the click below fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.btnAllow);
            if (button.getVisibility() == View.VISIBLE) {
                allow = button;
            }
        }
        allow.performClick();

        // The handled alert leaves the panel and the cloud.
        Screens.waitFor(() -> !cloudHolds("N2"));
        // N1 is still held, which shows that only the accepted alert was removed.
        assertTrue(cloudHolds("N1"));
    }

    @Test
    public void signOutFromTheDrawerReturnsToTheSplash() throws Exception {
        MainActivity main = StartApp.firstStart(StartApp.partnerLaunch(cloud), null);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a system notification so that the assertion below can check that sign-out clears
        // it.
        notifications.notify(1, new Notification());

        // The drawer item is found by its visible text among all views under nav_view.
        for (View item : Screens.views(main.findViewById(R.id.nav_view))) {
            if (item instanceof TextView && "Sign out".contentEquals(((TextView) item).getText())) {
                item.performClick();
            }
        }

        Intent splash = Screens.nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(cloud.requests.contains("POST /SHG_MGMT/account/v3/admin/logout 200"));
        // Zero shadowed notifications means sign-out cancelled the one posted above.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(false, ((SHGApplication) main.getApplication()).isLoggedIn());
    }

    @Test
    public void loggedOutWithoutExtrasOffersThePartnerApp() throws Exception {
        SplashActivity splash = (SplashActivity) Screens.show(StartApp.launcher());
        // Idles 1100 ms so the alert that the splash posts with a delay has been shown.
        idleFor(1100);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.dlink_Error_subheading), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);

        // The partner app is not installed: its store page opens and the splash closes.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opens for the partner app's package id.
        assertEquals(Uri.parse("market://details?id=com.example.wifiapp"), store.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashClosedBeforeItsAlertShowsNone() throws Exception {
        // The splash is finished at once, then idled for the same 1100 ms; its delayed alert must
        // not appear.
        Screens.show(StartApp.launcher()).finish();
        idleFor(1100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
