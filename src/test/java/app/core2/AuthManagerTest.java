package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import app.error.ShpException;
import app.notification.RouterManager;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthManagerTest {

    CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestCloud.start();
        // as the e-mail screens start: discovery, with no sign-in parameters yet (10003)
        final AtomicReference<ShpException> started = new AtomicReference<>();
        SdkManager.initialize(RuntimeEnvironment.getApplication(), "1408", null, null, new SdkManager.InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(ShpException e) {
                started.set(e);
            }
        });
        TestCloud.waitFor(() -> started.get() != null);
        assertEquals(10003, started.get().errorCode);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void knownAddressLogsInWithItsPassword() throws Exception {
        TestCloud.Outcome checked = new TestCloud.Outcome();
        AuthManager.getInstance().checkAccount("alex@example.com", checked);
        assertNull(checked.await().error);

        TestCloud.Outcome loggedIn = new TestCloud.Outcome();
        AuthManager.getInstance().logIn("alex@example.com", "Guard#2024", "en-us", loggedIn);

        assertNull(loggedIn.await().error);
        assertTrue(SdkManager.isInitialized());
        assertEquals("R1000001", RouterManager.getInstance().currentRouter.getRouterId());
    }

    @Test
    public void serverCodesReachTheCaller() throws Exception {
        TestCloud.Outcome checked = new TestCloud.Outcome();
        AuthManager.getInstance().checkAccount("nobody@example.com", checked);
        assertEquals(40406, checked.await().error.errorCode);

        TestCloud.Outcome loggedIn = new TestCloud.Outcome();
        AuthManager.getInstance().logIn("alex@example.com", "wrong", "en-us", loggedIn);
        assertEquals(40103, loggedIn.await().error.errorCode);
    }
}
