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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core2.SdkManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterManagerTest {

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
    public void failedRefreshesOfStoredRoutersLeadToOneNewLogin() throws Exception {
        TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        TestCloud.Outcome added = new TestCloud.Outcome();
        RouterManager.getInstance().addNewRouter("R2000002", "Cabin", added);
        assertNull(added.await().error);
        Map<String, String> initParams = new java.util.HashMap<>(SdkManager.initParams);

        // the next start finds both routers stored, but their sessions have ended
        TestCloud.newProcess();
        AppCloud.of(cloud).revokeTokens();
        final TestCloud.Outcome connected = new TestCloud.Outcome();
        SdkManager.initialize(RuntimeEnvironment.getApplication(), "1408", null, initParams, new SdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                connected.onSuccess();
            }

            @Override
            public void onFailure(app.error.ShpException e) {
                connected.onError(e);
            }
        });

        assertNull(connected.await().error);
        assertEquals(2, RouterManager.getInstance().routers.size());
        List<String> logins = new ArrayList<>();
        for (String request : cloud.requests) {
            if (request.startsWith("POST /SHG_MGMT/account/v3/admin ")) {
                logins.add(request);
            }
        }
        assertEquals(2, logins.size());
    }
}
