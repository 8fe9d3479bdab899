/*
 * Runs the push channel against MessagingCloud on top of a fresh test cloud. setUp signs in,
 * registers for pushes and keeps the client id that the cloud's channel and status maps are keyed
 * by. Each test then plays the host or the cloud: it sends a notification, drops the token, or
 * delivers a push. It also runs the app's TaskScheduler tasks by hand, so the pending-commands and
 * channel tasks run once, at the moment the test asks. The GoogleApiAvailability shadow makes
 * registration see Play services as available.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.core2.SdkManager;
import app.enroll.basic.BasicEnrollment;
import app.error.ShpException;
import app.messaging.registry.CspMessageStore;
import app.notification.RouterApiBase;
import app.scheduler.TaskScheduler;
import app.scheduler.TaskType;
import cloud.CloudStandIn;
import cloud.MessagingCloud;
import cloud.ShadowGoogleApiAvailability;
import cloud.TestCloud;
import com.zenrivio.csp.service.FCMInstanceIDListenerService;
import com.zenrivio.csp.service.FCMListenerServiceEx;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app registers its push channel (channel keys, the host's token,
 * updatechannelinfo), fetches the commands a lost push left pending and reports their status,
 * registers again when the host issues a new token, and drops a push the message store can't keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowGoogleApiAvailability.class)
public class MessagingTest {

    private CloudStandIn cloud;
    /**
     * The cloud's messaging side: channels maps a client id to its channel keys and tokens, and
     * statuses maps a command id to the statuses reported for it.
     */
    private MessagingCloud messaging;
    private Context context;
    private String clientId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        messaging = MessagingCloud.of(cloud);
        // The app signs in (which enrolls the device), then registers for pushes.
        TestCloud.signIn(context, cloud);
        // The client id comes from BasicEnrollment after registration succeeded.
        clientId = registerForPushes(context);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void channelRegisteredWithPushToken() throws Exception {
        // Asks the first registered Firebase app for the token for this sender and the FCM scope.
        // The cloud must hold exactly that token under the single key FCM, with no other channel
        // keys.
        String token = FirebaseInstanceId.getInstance(FirebaseApp.getApps(context).get(0)).getToken("100000000001", "FCM");
        assertEquals(Collections.singletonMap("FCM", token), messaging.channels.get(clientId));
    }

    @Test
    public void pendingCommandFetchedAndAcknowledged() throws Exception {
        // sendNotification returns the command as JSON text, and its command_unique_id keys the
        // status reports. No push is delivered, so the command stays pending as it would after a
        // lost push.
        String command = messaging.sendNotification(clientId, new JSONObject().put("notification_id", "n1"));
        String id = new JSONObject(command).getString("command_unique_id");

        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        // Runs the pending-commands task directly instead of waiting for its schedule.
        scheduler.executeTask(context, scheduler.findTask(TaskType.PENDING_COMMANDS_TASK));

        // Exactly one status report for the command, and nothing left unacknowledged in the
        // message store.
        assertEquals(Arrays.asList("3"), messaging.statuses.get(id));
        assertTrue(new CspMessageStore(context).getUnackedMessages().isEmpty());
        // The next fetch is due when the cloud said: 600 s on.
        long frequency = scheduler.findTask(TaskType.PENDING_COMMANDS_TASK).getFrequency();
        // The frequency counts seconds from now, so time spent since the fetch brings it a little
        // under 600; the range (590, 600] allows for that.
        assertTrue(String.valueOf(frequency), frequency > 590 && frequency <= 600);
        // Acknowledged, the command is no longer pending: the next fetch hands out nothing.
        scheduler.executeTask(context, scheduler.findTask(TaskType.PENDING_COMMANDS_TASK));
        // Still one entry: if the second fetch had handed out the command again, a second report
        // would have been added.
        assertEquals(Arrays.asList("3"), messaging.statuses.get(id));
    }

    @Test
    public void newTokenRegisteredAgain() throws Exception {
        String before = messaging.channels.get(clientId).get("FCM");
        // The host drops the old token and tells the app.
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            // Deleting the instance id in every Firebase app means the token issued next differs
            // from the one registered.
            FirebaseInstanceId.getInstance(app).deleteInstanceId();
        }
        Robolectric.setupService(FCMInstanceIDListenerService.class).onTokenRefresh();

        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        // The refresh schedules the channel task 5 s on; the test runs it at once instead.
        assertEquals(5, scheduler.findTask(TaskType.CHANNEL_TASK).getFrequency());
        scheduler.executeTask(context, scheduler.findTask(TaskType.CHANNEL_TASK));

        String after = messaging.channels.get(clientId).get("FCM");
        assertNotEquals(before, after);
    }

    @Test
    public void pushWithoutCommandIdDropped() throws Exception {
        JSONObject command = new JSONObject(messaging.sendNotification(clientId, new JSONObject().put("notification_id", "n2")));
        // remove returns the value it took out, and that value is kept to check that nothing is
        // reported under it.
        String id = (String) command.remove("command_unique_id");

        Robolectric.setupService(FCMListenerServiceEx.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("Message", command.toString())));
        // Lets any work the service posted to the main looper finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Dropped entirely: nothing queued to send, no status reported, and no request for a
        // payload under /messaging/payloads/.
        assertTrue(new CspMessageStore(context).getMessagesToSend().isEmpty());
        assertNull(messaging.statuses.get(id));
        for (String request : cloud.requests) {
            assertFalse(request, request.startsWith("GET /messaging/payloads/"));
        }
    }

    /** The app's push registration (as after its sign-in); returns the device's client id. */
    public static String registerForPushes(Context context) throws Exception {
        // Holds "registered" on success or the ShpException on error; null means no answer yet,
        // which waitFor polls on.
        final AtomicReference<Object> registered = new AtomicReference<>();
        SdkManager.registerFcm(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                registered.set("registered");
            }

            @Override
            public void onError(ShpException error) {
                registered.set(error);
            }
        });
        TestCloud.waitFor(() -> registered.get() != null);
        // If registration failed, the held exception is the actual value, so the failure shows in
        // the assertion message.
        assertEquals("registered", registered.get());
        return new BasicEnrollment(context).getClientId();
    }
}
