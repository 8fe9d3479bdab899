package telemetry.aggregation;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.common.ConfigMap;
import app.constants.CacheMode;
import app.core.BackgroundService;
import app.core.SdkManager;
import app.policy.CspPolicyClient;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.AnalyticsCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;
import sdk.core.client.CoreClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * H10, H11: the SDK's aggregated telemetry is stored by the instrumentation sync task, turned into
 * instru events by the instrumentation task and uploaded to PostAnalyticsData. (The SDK's own
 * scheduler may run the same tasks in the background, so only the end of the path is checked.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryUploadTest {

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
    public void aggregatedTelemetryUploaded() throws Exception {
        // The telemetry policy: the core API's calls are aggregated.
        cloud.policies.put("YOUR_CSP_APP_ID", new JSONObject("{\"policy_id\":\"tel\",\"policy_version\":\"1\","
                + "\"policy_general_settings\":{\"expiry\":\"3600\",\"fc_aggregation_enabled\":\"true\","
                + "\"component_to_flag\":\"coreapi|2\"}}"));
        CspPolicyClient policies = new CspPolicyClient(context, true);
        policies.getPolicy("YOUR_CSP_APP_ID", CacheMode.cacheThenServer);
        // The SDK's own policy, as the messaging channel task fetches it: where its events go.
        policies.getPolicy("00000000-0000-0000-0000-000000000000", CacheMode.cacheThenServer);
        assertTrue(SdkManager.getInstance(context).initialize());
        CoreClient.getInstance(context).getPolicySync("YOUR_CSP_APP_ID");

        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        scheduler.executeTask(context, scheduler.findTask(TaskType.ENROLLMENT_TASK));
        BackgroundService queue = (BackgroundService) SdkManager.getBackgroundService();
        TestCloud.waitFor(() -> queue.queueReady.get());
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_SYNC_TASK));
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_TASK));
        queue.executor.submit(() -> { }).get();
        scheduler.executeNextTask(context);

        TestCloud.waitFor(() -> !AnalyticsCloud.of(cloud).uploads.isEmpty());
        String uploaded = AnalyticsCloud.of(cloud).uploadedText();
        assertTrue(uploaded, uploaded.contains("\"eventtype\":\"instru\""));
        assertTrue(uploaded, uploaded.contains("success.total.binary.McCoreClientImpl.getPolicySync"));
    }
}
