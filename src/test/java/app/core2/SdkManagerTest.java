package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.notification.Router;
import app.notification.RouterManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkManagerTest {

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
    public void partnerSignInGivesRouterTokenProfileAndSubscription() throws Exception {
        AppCloud.of(cloud).subscribe("R1000001", "parentalControl");

        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);

        assertEquals("R1000001", routerId);
        assertTrue(SdkManager.isInitialized());
        Router router = RouterManager.getInstance().findRouter(routerId);
        assertNotNull(router.getModel());
        assertEquals("Home Router", router.getRouterName());
        assertEquals("alex@example.com", router.getUserId());
        assertEquals("ON", router.getShpStatus());
        assertTrue(router.getNetworkInfo().isParentalControl());
        assertFalse(router.getNetworkInfo().isDeviceBlock());
    }
}
