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
public class AccessControlSettingsTest {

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
    public void inboundRuleSwitchedShowsInNextRead() throws Exception {
        AppCloud.of(cloud).subscribe("R1000001", "inboundSecurity");
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        AccessControlSettings settings = RouterManager.getInstance().findRouter(routerId).getRouterStatus();
        TestCloud.Outcome read = new TestCloud.Outcome();
        settings.refresh(read);
        assertNull(read.await().error);
        boolean was = settings.getRemoteAccessRule().getEnabled();
        assertEquals(1, settings.getRemoteAccessRule().getDevices().size());

        TestCloud.Outcome switched = new TestCloud.Outcome();
        settings.getRemoteAccessRule().applyStatus(!was, switched);
        assertNull(switched.await().error);

        TestCloud.Outcome reread = new TestCloud.Outcome();
        settings.refresh(reread);
        reread.await();
        assertEquals(!was, settings.getRemoteAccessRule().getEnabled());
    }
}
