/*
 * Tracks one app event whose note is longer than 4096 characters and waits until a rejection event
 * with the expected message is staged for APP_ID_PLACEHOLDER. It then runs one scheduled task and
 * checks that no upload carries the note and that the rejection event has type instru. The
 * rejection helper reads the staging store again on each call, so it serves both as the wait
 * condition and for the final check.
 */
package csp.event.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import app.analytics.Analytics;
import app.event.model.Event;
import app.eventdb.StagingEventStore;
import app.scheduler.TaskScheduler;
import cloud.AnalyticsCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An app event larger than its policy's upload size is dropped and reported as rejected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SizeRestrictionTransformTest {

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

    private Event rejection() {
        // getEventsForAppId may give null, hence the guard; when no staged event has the message,
        // the result is null as well.
        ArrayList<Event> staged = new StagingEventStore(context).getEventsForAppId("APP_ID_PLACEHOLDER");
        if (staged != null)
            for (Event e : staged)
                if ("EV_RJTD:genappevent:5a0e1c2d-7b3f-4e6a-9c8d-2f1e0d3c4b5a".equals(e.getEventValue("message")))
                    return e;
        return null;
    }

    @Test
    public void eventOverUploadSizeRejected() throws Exception {
        String routerId = TestCloud.signIn(context, cloud);
        StringBuilder note = new StringBuilder();
        // Grows the note by 12 characters a round until it is past 4096: 341 rounds give 4092, so
        // the loop stops after 342 rounds at 4104.
        while (note.length() <= 4096)
            note.append("a long note ");

        Analytics.trackEvent(context, "Feedback", "Support", "Support", "Send", new String[]{note.toString()},
                "Support", "Button", routerId);

        TestCloud.waitFor(() -> rejection() != null);
        // Runs one scheduled task after the rejection is staged, so an upload has had its chance
        // before the uploaded text is searched for the note.
        TaskScheduler.getInstance(context).executeNextTask(context);
        assertFalse(AnalyticsCloud.of(cloud).uploadedText().contains("a long note"));
        assertEquals("instru", rejection().getEventType());
    }
}
