package app.instrumentation.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.common.ConfigMap;
import app.constants.CacheMode;
import app.core.BackgroundService;
import app.core.SdkManager;
import app.event.model.Event;
import app.eventdb.StagingEventStore;
import app.policy.CspPolicyClient;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.CloudStandIn;
import cloud.TestCloud;
import sdk.core.client.CoreClient;
import telemetry.aggregation.EventStore;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** H11: with instrumentation on, an SDK call's aggregated telemetry is stored by the sync task
 * and turned into queued instru events by the upload task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstrumentationTasksTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        ConfigMap.instruFlag = true;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aggregatedTelemetrySyncedThenUploaded() throws Exception {
        // The telemetry policy: the core API's calls are aggregated, never reported in full.
        cloud.policies.put("YOUR_CSP_APP_ID", new JSONObject("{\"policy_id\":\"tel\",\"policy_version\":\"1\","
                + "\"policy_general_settings\":{\"expiry\":\"3600\",\"fc_aggregation_enabled\":\"true\","
                + "\"component_to_flag\":\"coreapi|2\"}}"));
        new CspPolicyClient(context, true).getPolicy("YOUR_CSP_APP_ID", CacheMode.cacheThenServer);
        assertTrue(SdkManager.getInstance(context).initialize());
        CoreClient.getInstance(context).getPolicySync("YOUR_CSP_APP_ID");

        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_SYNC_TASK));
        ArrayList<String> stored = new EventStore(context).retrieveEvents();
        assertEquals(1, stored.size());
        JSONObject record = new JSONObject(stored.get(0));
        assertEquals("McCoreClientImpl.getPolicySync", record.getString("name"));
        assertEquals(1, record.getJSONObject("numericCounters").getLong("success"));

        BackgroundService queue = (BackgroundService) SdkManager.getBackgroundService();
        for (int i = 0; i < 500 && !queue.queueReady.get(); i++)
            Thread.sleep(10);
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_TASK));
        queue.executor.submit(() -> { }).get();
        assertNull(new EventStore(context).retrieveEvents());
        TreeMap<String, String> queued = new TreeMap<>();
        for (Event e : new StagingEventStore(context).getEventsForAppId("00000000-0000-0000-0000-000000000000"))
            queued.put(e.getEventValue("message"), e.getEventType() + " " + e.getEventValue("callcount"));
        assertEquals("{success.total.binary.McCoreClientImpl.getPolicySync=instru 1, "
                + "total.binary.McCoreClientImpl.getPolicySync=instru 1}", queued.toString());
    }
}
