package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.error.ShpException;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationManager2Test {

    CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void notificationsFetchedAndOneActedOn() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        NotificationManager2 manager = NotificationManager2.getInstance();
        TestCloud.Outcome fetched = new TestCloud.Outcome();
        manager.fetchLatestMessages(fetched);
        assertNull(fetched.await().error);
        List<Notification2> list = manager.getNotifications();
        assertEquals(2, list.size());
        Notification2 newDevice = list.get(0);
        assertEquals(Notification2.Type.NEW_DEVICE, newDevice.getType());

        final AtomicReference<Object> result = new AtomicReference<>();
        newDevice.getNegativeAction().execute(new NotificationAction.ActionListener() {
            @Override
            public void onResult(boolean success, NotificationAction.ActionType actionType,
                                 NotificationAction.ActionContext actionContext, ArrayList<String> filteredResult) {
                result.set(actionType);
            }

            @Override
            public void onError(ShpException ex) {
                result.set(ex);
            }
        });
        TestCloud.waitFor(() -> result.get() != null);
        assertEquals(NotificationAction.ActionType.NONE, result.get());
        JSONArray devices = AppCloud.of(cloud).router(routerId).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals("D4")) {
                assertEquals(1, devices.getJSONObject(i).getInt("is_blocked"));
            }
        }

        TestCloud.Outcome read = new TestCloud.Outcome();
        List<Notification2> seen = new ArrayList<>();
        seen.add(newDevice);
        manager.updateNotificationStatus(seen, Notification2.Status.READ, read);
        assertNull(read.await().error);
        manager.reset();
        TestCloud.Outcome again = new TestCloud.Outcome();
        manager.fetchLatestMessages(again);
        again.await();
        assertEquals(Notification2.Status.READ, manager.getNotifications().get(0).getStatus());
    }
}
