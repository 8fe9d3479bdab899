/*
 * Starts the app.core SDK against a fresh cloud and runs the scheduler's next due task once. It
 * checks two effects: the cloud recorded a successful SyncClientId request, and a job for
 * CspClientJobService is pending with the system JobScheduler. The order matters, since
 * executeNextTask picks from the tasks that initialize registered.
 */
package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;

import app.core.SdkManager;
import cloud.CloudStandIn;
import cloud.TestCloud;
import com.zenrivio.csp.service.CspClientJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's start registers its modules' tasks, and the scheduler runs the one due and
 * sets the job that wakes it next. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskSchedulerTest {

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

    @Test
    public void dueTasksRunAgainstTheCloud() {
        assertTrue(SdkManager.getInstance(context).initialize());
        TaskScheduler.getInstance(context).executeNextTask(context);
        // Requests are recorded as method, path and status, so only a 200 answer matches.
        assertTrue(cloud.requests.contains("POST /basic_enrollment/SyncClientId 200"));

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is checked.
        assertEquals(CspClientJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }
}
