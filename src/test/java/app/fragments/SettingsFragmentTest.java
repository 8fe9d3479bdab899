/*
 * Drives the main screen end to end against a fresh cloud: sign in, open Settings from the
 * navigation drawer, choose a time zone in the picker dialog, then check the router profile the
 * cloud stored and the label on screen. setUp clears Preferences and starts the cloud through
 * TestCloud.start, which also resets process-wide state, so each test begins like a new process.
 * withText is a depth-first search by visible label, because the drawer's Settings entry is
 * reached by its text and not by an id.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dlink.mcafee.defend.R;
import com.intel.shg.activities.MainActivity;

import app.client.core.prefs.Preferences;
import app.device.util.DeviceUtils2;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The settings screen changes the router's time zone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Started fresh for each test and stopped in tearDown; the test reads the router's stored
     * profile back from it.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // Preferences is not in TestCloud.newProcess's reset list, so it is cleared here to keep
        // an earlier test's value out.
        Preferences.instance = null;
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Returns the first TextView in pre-order whose whole text equals text, or null. The loop
     * condition fails at once for a view that is not a group, so leaves are only matched. A label
     * of "Settings " would not match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void timeZoneChanged() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("routerId", routerId)).setup().get();
        // Clicking waits until the drawer header shows the router's name, so the drawer is filled
        // in before an entry is picked.
        TestCloud.waitFor(() -> "Home Router".equals(
                ((TextView) main.findViewById(R.id.nav_head_user)).getText().toString()));
        withText(main.findViewById(R.id.nav_view), "Settings").performClick();
        // Both checks are needed: the fragment is findable under its tag before its view exists,
        // and until then getView returns null.
        TestCloud.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Settings") != null
                && main.getSupportFragmentManager().findFragmentByTag("Settings").getView() != null);
        View settings = main.getSupportFragmentManager().findFragmentByTag("Settings").getView();

        settings.findViewById(R.id.timezone_layout).performClick();
        // The picker is read right after the click, without a wait; its list rows follow the order
        // of TimezoneFragment.timezoneIds.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("timezone");
        ListView zones = ((AlertDialog) picker.getDialog()).getListView();
        int paris = Arrays.asList(((TimezoneFragment) picker).timezoneIds).indexOf("Europe/Paris");
        // The index found in timezoneIds serves as both position and row id.
        zones.performItemClick(zones, paris, paris);

        // The dialog's removal marks the choice as handled; only then are the cloud and the label
        // checked.
        TestCloud.waitFor(() -> !picker.isAdded());
        assertEquals("Europe/Paris", AppCloud.of(cloud).router(routerId).getJSONObject("profile").getString("timezone"));
        // The expected label is built with the screen's own offset string resource filled with
        // DeviceUtils2's UTC offset, so no offset value is fixed in the test.
        assertEquals(String.format(main.getString(R.string.offset), DeviceUtils2.getUtcOffset("Europe/Paris")),
                ((TextView) settings.findViewById(R.id.timezone)).getText().toString());
    }
}
