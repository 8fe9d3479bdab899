/*
 * Before each test, a cloud is started with the inboundSecurity subscription and the user signs
 * in. MainActivity then opens the network controls, and setUp waits until the inbound rules are
 * fetched and the LAN switch shows on. Tests tap switches through tap() and check both the UI and
 * the cloud's router record via rules(). controls() looks the fragment up by tag on each call, so
 * it always returns the current view.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.RemoteLoginProtectionActivity;

import app.client.core.prefs.Preferences;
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

/** The network controls' switches and the remote-access device list. */
@RunWith(RobolectricTestRunner.class)
public class NetworkControlsFragmentTest {

    private CloudStandIn cloud;
    private String routerId;
    private MainActivity main;
    private View controls;

    @Before
    public void setUp() throws Exception {
        // Clears the Preferences singleton so that state left by an earlier test cannot leak in.
        Preferences.instance = null;
        cloud = TestCloud.start();
        // The subscription is added before sign-in, so the router already has it when the app
        // first reads its subscriptions.
        AppCloud.of(cloud).subscribe(AppCloud.of(cloud).lanRouterId(), "inboundSecurity");
        routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("routerId", routerId)).setup().get();
        // The drawer offers network controls once the subscription is read.
        TestCloud.waitFor(() -> main.findViewById(R.id.inboundSecurity).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.inboundSecurity).performClick();
        // Waits for both the fragment and the inbound-rules GET, so the switches are filled from
        // the cloud before they are checked.
        TestCloud.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("nwControlFragment") != null
                && cloud.requests.stream().anyMatch(r -> r.startsWith("GET ") && r.contains("/router/v3/inbound-rules")));
        // The rules are read: the console LAN rule is on.
        TestCloud.waitFor(() -> ((SwitchCompat) controls().findViewById(R.id.switch_item_lan)).isChecked());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private View controls() {
        return main.getSupportFragmentManager().findFragmentByTag("nwControlFragment").getView();
    }

    /** A tap: the switch is pressed while it toggles. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    private JSONObject rules() throws Exception {
        return AppCloud.of(cloud).router(routerId).getJSONObject("inbound_rules");
    }

    @Test
    public void remoteAccessSwitchedOnAndDeviceAllowed() throws Exception {
        SwitchCompat remote = controls().findViewById(R.id.switch_item_rap);
        // Remote access starts off in the cloud's rules.
        assertFalse(remote.isChecked());
        tap(remote);
        // The status info only appears once the change has gone through, and the cloud's
        // remote_access status must then be 1.
        TestCloud.waitFor(() -> controls().findViewById(R.id.tv_status_info).getVisibility() == View.VISIBLE);
        assertEquals(1, rules().getJSONObject("remote_access").getInt("status"));

        // The row now opens the device list: a device whose switch is off is allowed.
        controls().findViewById(R.id.rl_remote_login_protection).performClick();
        // Robolectric only records the started intent, so the device-list activity is built from
        // it by hand.
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        RemoteLoginProtectionActivity list = Robolectric.buildActivity(RemoteLoginProtectionActivity.class,
                listIntent).setup().get();
        ListView devices = list.findViewById(R.id.li_rmt_lgn_prct);
        TestCloud.waitFor(() -> devices.getAdapter() != null);
        View tabletRow = null;
        // Rows are built directly from the adapter to read each device's name and switch.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            String name = ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString();
            // The allowed laptop shows its switch off, the others on.
            assertEquals(!name.equals("Alex's laptop"), ((SwitchCompat) row.findViewById(R.id.switch_item_two)).isChecked());
            if (name.equals("Sam's tablet")) {
                tabletRow = row;
            }
        }
        // Turning the tablet's switch off adds it to the allowed devices next to the laptop. The
        // saved list must then be exactly ["D1","D2"], order included.
        tap(tabletRow.findViewById(R.id.switch_item_two));
        list.findViewById(R.id.saveButton).performClick();
        // The save button stops being clickable once the save has finished.
        TestCloud.waitFor(() -> !list.findViewById(R.id.saveButton).isClickable());
        assertEquals("[\"D1\",\"D2\"]", rules().getJSONObject("remote_access").getJSONArray("devices").toString());
    }

    @Test
    public void failedSwitchRolledBack() throws Exception {
        SwitchCompat lan = controls().findViewById(R.id.switch_item_lan);
        assertTrue(lan.isChecked());
        // The cloud can't be reached: the switch goes back on and the failure is shown.
        cloud.stop();
        tap(lan);
        // After the failed call the LAN switch must return to on; the status line and the alert
        // dialog show the failure.
        TestCloud.waitFor(() -> lan.isChecked());
        assertEquals(View.VISIBLE, controls().findViewById(R.id.tv_status_lan).getVisibility());
        assertTrue(main.alertDialog.isShowing());
    }
}
