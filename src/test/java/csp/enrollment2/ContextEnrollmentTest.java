/*
 * Checks, on Robolectric's application context, that after TestCloud.signIn the enrollment data
 * upload task posts exactly one SyncContext body to the cloud. That body must carry this device's
 * id, the appstatus trigger and an app status of "1". Each test starts its own cloud and stops it
 * afterwards.
 */
package csp.enrollment2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.AnalyticsCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Once the app's status is set at start, the context upload task posts the device's context
 * data to SyncContext. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextEnrollmentTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh cloud for each test; tearDown stops it even when the test fails, since JUnit
        // runs @After methods regardless.
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void contextUploadedAfterStart() throws Exception {
        TestCloud.signIn(context, cloud);

        // The task's app-status delay is over: the scheduler runs it.
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        // The assertions come right after this call, so they rely on executeTask having done the
        // upload before it returns.
        scheduler.executeTask(context, scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK));

        AnalyticsCloud analytics = AnalyticsCloud.of(cloud);
        // Exactly one SyncContext post is allowed, so a second upload from the same run fails the
        // test.
        assertEquals(1, analytics.contexts.size());
        JSONObject upload = analytics.contexts.get(0);
        JSONObject request = upload.getJSONObject("enroll_request");
        // client_id must match the device id the SDK reports for the same context.
        assertEquals(app.core.SdkManager.getInstance(context).getDeviceId(), request.getString("client_id"));
        assertEquals("appstatus", request.getString("trigger_Flag"));
        assertEquals("1", upload.getJSONObject("apps").getJSONArray("YOUR_CSP_APPLICATION_ID")
                .getJSONObject(0).getJSONObject("status").getString("app_status"));
    }
}
