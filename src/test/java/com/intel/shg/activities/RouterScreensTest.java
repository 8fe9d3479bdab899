/*
 * Drives the router screens under Robolectric against a cloud that TestCloud starts for each test
 * and signs in with one router. Each test builds the screen with a routerId extra and acts on its
 * views. TestCloud.waitFor covers the asynchronous cloud work. The test then checks the next
 * started intent, the stored selected router, RouterManager's router list and the cloud's own
 * record. Preferences.instance is cleared before each sign-in, and the cloud is stopped after each
 * test. addCabinRouter gives the account a second router, and openMain waits until the main
 * screen's drawer header shows a given router name.
 */
package com.intel.shg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.client.core.prefs.Preferences;
import app.error.ShpException;
import app.notification.NotificationManager2;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** Switching, renaming and resetting routers, and turning the security services on. */
@RunWith(RobolectricTestRunner.class)
public class RouterScreensTest {

    /**
     * Id of the second router that addCabinRouter adds; the switch and reset tests use it to tell
     * which router the app picked.
     */
    private static final String CABIN = "R2000002";

    private CloudStandIn cloud;
    /**
     * Id returned by TestCloud.signIn; this router is named "Home Router", as the rename test's
     * first assert shows, and is the one renamed, reset or turned on.
     */
    private String routerId;

    @Before
    public void setUp() throws Exception {
        // Clears the shared Preferences singleton before signing in, so each test starts from its
        // own stored choices.
        Preferences.instance = null;
        cloud = TestCloud.start();
        routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The user adds the cabin's router to the account, as RouterAddActivity's association does. */
    private void addCabinRouter() throws Exception {
        // Holds "ok" on success or the ShpException on failure; waitFor polls until either is set,
        // and the assert then fails showing the exception if the add failed.
        AtomicReference<Object> result = new AtomicReference<>();
        RouterManager.getInstance().addNewRouter(CABIN, "Cabin Router", new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(ShpException e) {
                result.set(e);
            }
        });
        TestCloud.waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
    }

    private MainActivity openMain(Intent intent, String routerName) throws Exception {
        // setup() runs create through resume; the header name arrives later, so the wait ends only
        // once it equals routerName, proving which router the screen opened on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestCloud.waitFor(() -> routerName.equals(
                ((TextView) main.findViewById(R.id.nav_head_user)).getText().toString()));
        return main;
    }

    @Test
    public void routerSwitched() throws Exception {
        addCabinRouter();
        RouterSwitchActivity switcher = Robolectric.buildActivity(RouterSwitchActivity.class,
                new Intent().putExtra("routerId", routerId)).setup().get();
        ListView list = switcher.findViewById(R.id.router_list);
        // The list holds the signed-in router and the cabin router; the order is not fixed, so the
        // cabin's position is found by its name.
        assertEquals(2, list.getAdapter().getCount());
        int cabin = "Cabin Router".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // performItemClick needs the row's view, so the adapter builds one for that position with
        // no view to reuse.
        list.performItemClick(list.getAdapter().getView(cabin, null, list), cabin, cabin);

        // The main screen opens on the cabin's router as a fresh task.
        Intent next = shadowOf(switcher).getNextStartedActivity();
        assertEquals(CABIN, next.getStringExtra("routerId"));
        // Exactly these two flags, so the switch replaces the whole back stack instead of stacking
        // a second main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // The switch is also persisted under selected_router_id, the key the logged-in start reads
        // in StartTest.
        assertEquals(CABIN, Preferences.getInstance(switcher).getString("selected_router_id", null));
        openMain(next, "Cabin Router");
    }

    @Test
    public void routerRenamed() throws Exception {
        RouterRenameActivity rename = Robolectric.buildActivity(RouterRenameActivity.class,
                new Intent().putExtra("routerId", routerId)).setup().get();
        EditText name = rename.findViewById(R.id.router_final_name);
        assertEquals("Home Router", name.getText().toString());
        name.setText("Main Floor");
        // get_started saves the name at the cloud; an activity is started only after that call
        // returns, so the test waits for it before checking the cloud and RouterManager.
        rename.findViewById(R.id.get_started).performClick();

        TestCloud.waitFor(() -> shadowOf(rename).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(rename).getNextStartedActivity().getComponent().getClassName());
        // Checks both the cloud's stored profile and RouterManager's cached router, so the new
        // name must reach both sides.
        assertEquals("Main Floor", AppCloud.of(cloud).router(routerId).getJSONObject("profile").getString("router_name"));
        assertEquals("Main Floor", RouterManager.getInstance().findRouter(routerId).getRouterName());
    }

    @Test
    public void resetDialogNamesARouterWithAPercentSign() throws Exception {
        RouterRenameActivity rename = Robolectric.buildActivity(RouterRenameActivity.class,
                new Intent().putExtra("routerId", routerId)).setup().get();
        ((EditText) rename.findViewById(R.id.router_final_name)).setText("50% Floor");
        rename.findViewById(R.id.get_started).performClick();
        TestCloud.waitFor(() -> shadowOf(rename).peekNextStartedActivity() != null);

        // The reset dialog's title is built from the router's stored name, which the rename just
        // set to "50% Floor".
        rename.showErrorDialog(new ShpException(40409), null, null, false, false);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("50% Floor was reset", title.getText().toString());
    }

    @Test
    public void servicesTurnedOnReachMainAfterTheStatusBroadcast() throws Exception {
        // Neither screen is drawn, and the waiting spinner is stopped: it would turn forever under
        // the test's clock.
        TurnOnSHPServicesActivity off = Robolectric.buildActivity(TurnOnSHPServicesActivity.class,
                new Intent().putExtra("routerId", routerId)).create().start().resume().get();
        // Turning on starts the waiting screen and marks the router on_in_progress locally before
        // any status report arrives.
        off.findViewById(R.id.btn_turn_on).performClick();
        TestCloud.waitFor(() -> shadowOf(off).peekNextStartedActivity() != null);
        Intent waitingIntent = shadowOf(off).getNextStartedActivity();
        assertEquals(TurnOnSHPWaitingActivity.class.getName(), waitingIntent.getComponent().getClassName());
        assertEquals("on_in_progress", RouterManager.getInstance().findRouter(routerId).getShpStatus());
        TurnOnSHPWaitingActivity waiting = Robolectric.buildActivity(TurnOnSHPWaitingActivity.class,
                waitingIntent).create().start().resume().get();
        waiting.findViewById(R.id.progressAnim).clearAnimation();

        // The router reports the services on; the push brings that notification to the app.
        JSONObject report = AppCloud.of(cloud).router(routerId).getJSONArray("notifications").getJSONObject(0);
        // The cloud queued the report for this router when the services were asked on; it must be
        // of type 8, the type this flow waits for.
        assertEquals(8, report.getJSONObject("payload").getInt("type"));
        NotificationManager2.getInstance().processNotification(report);

        // The waiting screen finishes on the report; several activities may be started from the
        // application, so the loop skips them until MainActivity, and the assert needs one to be
        // found.
        TestCloud.waitFor(waiting::isFinishing);
        Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (landing != null && !MainActivity.class.getName().equals(landing.getComponent().getClassName())) {
            landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("ON", RouterManager.getInstance().findRouter(routerId).getShpStatus());
    }

    @Test
    public void resetWithOneRouterLeftOpensIt() throws Exception {
        addCabinRouter();
        // Home Router is stored as selected, so the reset removes the router the app has open.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putString("selected_router_id", routerId);
        openMain(new Intent().putExtra("routerId", routerId), "Home Router");

        // The router reports a soft reset: it leaves the account, and the reset screen opens.
        NotificationManager2.getInstance().processNotification(new JSONObject()
                .put("notification_id", "N-reset").put("status", "UNSEEN").put("notification_time", 1765900000L)
                .put("payload", new JSONObject().put("router_id", routerId).put("type", 7)
                        .put("data", new JSONObject().put("message", "Home Router was reset"))
                        .put("params", new JSONObject().put("reset_type", "soft"))));
        TestCloud.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent resetIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouterResetActivity.class.getName(), resetIntent.getComponent().getClassName());
        // After the report only the cabin router remains in RouterManager.routers, so the reset
        // screen has exactly one router to fall back to.
        assertEquals(1, RouterManager.getInstance().routers.size());
        assertEquals(CABIN, RouterManager.getInstance().routers.get(0).getRouterId());

        RouterResetActivity reset = Robolectric.buildActivity(RouterResetActivity.class, resetIntent).setup().get();
        assertEquals(reset.getString(R.string.router_reset_title, "Home Router"),
                ((TextView) reset.findViewById(R.id.title)).getText().toString());
        reset.findViewById(R.id.btnDone).performClick();

        // The one router left opens.
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(CABIN, next.getStringExtra("routerId"));
        // Only CLEAR_TASK is required here, unlike the switch test, which checks the exact flag
        // set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        openMain(next, "Cabin Router");
    }
}
