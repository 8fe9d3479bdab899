package telemetry.aggregation;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.analytics.Analytics;
import app.core.BackgroundService;
import app.core.SdkManager;
import app.data.InstruConfig;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.AnalyticsCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;
import sdk.core.client.CoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On an instrumented device (the instru.cfg marker in place before the SDK starts) the
 * SDK's aggregated telemetry is stored by the instrumentation sync task, turned into instru events
 * by the instrumentation task and uploaded to PostAnalyticsData, under the telemetry policy and the
 * SDK's own policy that the start fetched. (The SDK's own scheduler may run the same tasks in the
 * background, so only the end of the path is checked.)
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
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The instrumentation jobs as they come due, then the scheduler's job as it fires (the upload). */
    private void runJobs() throws Exception {
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        BackgroundService queue = (BackgroundService) SdkManager.getBackgroundService();
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_SYNC_TASK));
        scheduler.executeTask(context, scheduler.findTask(TaskType.INSTRUMENTATION_TASK));
        queue.executor.submit(() -> { }).get();
        scheduler.executeNextTask(context);
    }

    private boolean uploaded(String text) {
        return AnalyticsCloud.of(cloud).uploadedText().contains(text);
    }

    @Test
    public void aggregatedTelemetryUploaded() throws Exception {
        InstruConfig.writeInstruConfig(context, true, 1, true);
        String routerId = TestCloud.signIn(context, cloud);
        TelemetryReporter reporter = ((TelemetryPipeline) SdkManager.getEventSink()).reporter;
        TestCloud.waitFor(() -> reporter.policy.aggregationEnabled.get());
        Analytics.trackScreen("Device Details", "Devices", "Menu", routerId);
        // A call under the SDK's own app id: the upload of its instru events is itself instrumented.
        CoreClient.getInstance(context).getPolicySync("YOUR_APP_ID");

        runJobs();
        TestCloud.waitFor(() -> uploaded("success.binary.McCoreClientImpl.getPolicySync"));
        assertTrue(uploaded("success.binary.McCoreClientImpl.reportRawEventSync"));
        // The upload's own POST is recorded once its answer is in, and goes with a later upload.
        for (int round = 0; round < 20 && !uploaded("total.binary.HttpClient.POST"); round++) {
            Thread.sleep(200);
            runJobs();
        }
        TestCloud.waitFor(() -> uploaded("total.binary.HttpClient.POST"));
    }
}
