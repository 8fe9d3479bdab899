package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrustedDeviceListTest {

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
    public void deviceRenamedAndBlockedShowsInNextFetch() throws Exception {
        AppCloud.of(cloud).subscribe("R1000001", "deviceBlock");
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        TrustedDeviceList list = RouterManager.getInstance().findRouter(routerId).getDeviceInfo();

        TestCloud.Outcome fetched = new TestCloud.Outcome();
        list.refreshDevices(fetched);
        assertNull(fetched.await().error);
        assertEquals(4, list.getDevices().size());
        Device tv = list.findDevice("D4");
        TestCloud.Outcome renamed = new TestCloud.Outcome();
        list.applyDeviceOption(tv, "Den TV", Device.DeviceType.TV, renamed);
        assertNull(renamed.await().error);
        TestCloud.Outcome blocked = new TestCloud.Outcome();
        list.setBlocked(tv, true, blocked);
        assertNull(blocked.await().error);

        list.reset();
        TestCloud.Outcome again = new TestCloud.Outcome();
        list.refreshDevices(again);
        assertNull(again.await().error);
        assertEquals("Den TV", list.findDevice("D4").getNickname());
        assertEquals(1, list.findDevice("D4").getBlocked());
    }

    @Test
    public void blockingWithoutTheFeatureSendsNothing() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        TrustedDeviceList list = RouterManager.getInstance().findRouter(routerId).getDeviceInfo();
        TestCloud.Outcome fetched = new TestCloud.Outcome();
        list.refreshDevices(fetched);
        fetched.await();
        int sent = cloud.requests.size();

        TestCloud.Outcome outcome = new TestCloud.Outcome();
        list.setBlocked(list.findDevice("D4"), true, outcome);

        assertEquals(10004, outcome.await().error.errorCode);
        assertEquals(sent, cloud.requests.size());
    }
}
