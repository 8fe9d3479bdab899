package com.elmetor.analytics.plugin.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.analytics.Analytics;
import com.elmetor.analytics.framework.AnalyticsContext;
import app.event.model.Event;
import app.eventdb.EventStore;
import app.policy.custom.CustomPolicyStore;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.AnalyticsCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shipped analytics configuration's sinks hand tracked events to the core SDK, which
 * uploads them to PostAnalyticsData. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspSinksTest {

    static final String APP_ID = "5a0e1c2d-7b3f-4e6a-9c8d-2f1e0d3c4b5a";

    private CloudStandIn cloud;
    private Context context;
    private String routerId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        routerId = TestCloud.signIn(context, cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Waits until the core SDK has stored the app's event of that name (or the scheduler already
     * sent it), then runs the scheduler as its job does; returns the event as uploaded. */
    private JSONObject upload(String name) throws Exception {
        TestCloud.waitFor(() -> stored(name) || uploaded(name) != null);
        TaskScheduler.getInstance(context).executeNextTask(context);
        return uploaded(name);
    }

    private JSONObject uploaded(String name) {
        synchronized (AnalyticsCloud.of(cloud).uploads) {
            for (AnalyticsCloud.Received r : AnalyticsCloud.of(cloud).uploads) {
                if (!r.body.startsWith("["))
                    continue; // raw rows
                try {
                    JSONArray events = new JSONArray(r.body);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i).getJSONObject("event");
                        if (name.equals(event.getJSONObject("event_data").optString("Event.UniqueId")))
                            return event;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    private boolean stored(String name) {
        java.util.ArrayList<Event> events = new EventStore(context).getEvents(APP_ID, "genappevent");
        if (events != null)
            for (Event e : events)
                if (name.equals(e.getEventValue("Event.UniqueId"))
                        || (e.getRawData() != null && e.getRawData().contains(name)))
                    return true;
        return false;
    }

    /** The raw row uploaded for that screen. */
    private String uploadedRow(String screen) {
        synchronized (AnalyticsCloud.of(cloud).uploads) {
            for (AnalyticsCloud.Received r : AnalyticsCloud.of(cloud).uploads)
                for (String line : r.body.split("\\n"))
                    if (line.contains(screen))
                        return line;
        }
        return null;
    }

    @Test
    public void trackedEventReachesPostAnalyticsData() throws Exception {
        Analytics.trackEvent(context, "Block_Device", "Devices", "Device", "Block", new String[]{"laptop"},
                "Device Details", "Button", routerId);

        JSONObject event = upload("Block_Device");
        assertEquals(APP_ID, event.getString("applicationid"));
        assertEquals("genappevent", event.getString("eventtype"));
        JSONObject data = event.getJSONObject("event_data");
        assertEquals("Block", data.getString("Event.Action"));
        assertEquals("laptop", data.getString("Event.Label"));
        assertEquals("Device Details", data.getString("Event.Screen"));
        assertEquals(routerId, data.getString("Product.RouterID"));
        assertEquals("SHG-ANDROID", data.getString("App_TrackerId"));
        assertFalse(stored("Block_Device"));
    }

    @Test
    public void screenViewReachesPostAnalyticsDataAsRawEvent() throws Exception {
        Analytics.trackScreen("Device Details", "Devices", "Menu", routerId);

        TestCloud.waitFor(() -> stored("Device Details") || uploadedRow("Device Details") != null);
        TaskScheduler.getInstance(context).executeNextTask(context);
        String row = uploadedRow("Device Details");
        // The configured dataIndexes, in order: Event.Type, Event.UniqueId, Event.Screen, Event.Feature,
        // Event.Trigger, Event.Label1, Product.RouterID
        String[] values = row.split("\u0001", -1);
        assertEquals("Screen", values[0]);
        assertEquals("Device Details", values[1]);
        assertEquals("Devices", values[3]);
        assertEquals("Menu", values[4]);
        assertEquals(routerId, values[6]);
    }

    @Test
    public void customPolicyReinitialisesAnalytics() throws Exception {
        assertEquals("1", AnalyticsContext.getContext().getVersion());
        // Once connected, the sink stores its custom policy's parameters and registers for its refresh.
        TestCloud.waitFor(() -> "TRUE".equals(context.getSharedPreferences(CSPSinkPlugin.SharedPackageName, 0)
                .getString(CSPSinkPlugin.CONFIG_KEY, null))
                && new CustomPolicyStore(context).getParams(APP_ID, CSPSinkPlugin.CSP_CATEGORY) != null);

        // The refresh task, when due, fetches the custom policy; its refresh event reaches the receiver.
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        Object sinks = AnalyticsContext.getContext().getBroadcaster();
        scheduler.executeTask(context, scheduler.findTask(TaskType.CUSTOM_POLICY_REFERSH_TASK));

        TestCloud.waitFor(() -> AnalyticsContext.getContext().getBroadcaster() != sinks);
        assertEquals("2", AnalyticsContext.getContext().getVersion());
        Analytics.trackEvent(context, "Rename_Router", "Router", "Router", "Rename", null, null, null, routerId);
        JSONObject event = upload("Rename_Router");
        assertEquals("SHG-ANDROID-2", event.getJSONObject("event_data").getString("App_TrackerId"));
        assertEquals("2", event.getJSONObject("event_data").getString("Config_Version"));
    }
}
