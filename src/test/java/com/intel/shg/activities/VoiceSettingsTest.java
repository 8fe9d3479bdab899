/*
 * Checks the voice settings screen, opened with voiceKey 1, on a router subscribed to
 * voiceCommand. The first task's switch is turned off and saved. The test then checks it in the
 * cloud's voice record and in RouterManager's cached linkage, and opens the commands screen and
 * counts its list. Each step waits with TestCloud.waitFor, because the settings, the save and the
 * command list all come from the cloud after the screens are set up.
 */
package com.intel.shg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;

import app.client.core.prefs.Preferences;
import app.notification.Permission;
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

/** A voice assistant's tasks allowed or denied and saved; its commands listed from its settings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSettingsTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        Preferences.instance = null;
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void taskDeniedAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Subscribed before sign-in so the router carries voice settings when it is loaded.
        AppCloud.of(cloud).subscribe(AppCloud.of(cloud).lanRouterId(), "voiceCommand");
        String routerId = TestCloud.signIn(context, cloud);
        final VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class,
                new Intent(context, VoiceSettingsActivity.class).putExtra(VoiceSettingsActivity.voiceKey, 1)
                        .putExtra("routerId", routerId)).setup().get();
        TestCloud.waitFor(() -> activity.settingsFragment.adapter != null);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.alexaCommandRecyclerView);
        // A RecyclerView creates no rows until it is laid out; measuring and a 480 by 800 layout
        // make row 0 reachable through findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pause the internet", ((TextView) row.findViewById(R.id.tvCategory)).getText().toString());
        // One click turns the allowed task off; the change is held in changedItems until save.
        row.findViewById(R.id.switchOne).performClick();
        activity.findViewById(R.id.btn_save).performClick();

        // changedItems empties once the save has gone through, so an empty list marks the save
        // done.
        TestCloud.waitFor(() -> activity.settingsFragment.adapter.changedItems.isEmpty());
        JSONObject task = AppCloud.of(cloud).router(routerId).getJSONObject("voice").getJSONArray("alexa-tasks").getJSONObject(0);
        assertFalse(task.getBoolean("allowed"));
        assertEquals(Permission.Access.DENIED,
                RouterManager.getInstance().findRouter(routerId).getAlexaLinkage().getTaskList().get(0).getPermission());

        // The assistant's commands are one tap away.
        activity.findViewById(R.id.btn_commands).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlexaCommandTasksActivity.class.getName(), next.getComponent().getClassName());
        AlexaCommandTasksActivity commands = Robolectric.buildActivity(AlexaCommandTasksActivity.class, next).setup().get();
        final ListView commandList = (ListView) commands.findViewById(R.id.li_alexa_commands);
        TestCloud.waitFor(() -> commandList.getAdapter() != null);
        // The commands screen lists two commands for this assistant, read from its settings.
        assertEquals(2, commandList.getAdapter().getCount());
    }
}
