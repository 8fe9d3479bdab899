/*
 * The test checks, end to end against a local CloudStandIn, that the access token is handled
 * around a cloud request. A token close to expiry is refreshed before the request, and a revoked
 * token surfaces as error 10003. Each test starts a fresh cloud and signs in, then loads the
 * router's security score and waits for the outcome.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

import app.notification.Router;
import app.notification.RouterManager;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

/**
 * Runs on Robolectric with a plain Application, so the app's own Application class is not created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkManagerTest {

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
    public void tokenAboutToExpireIsRefreshedBeforeTheRequest() throws Exception {
        // the cloud hands out tokens that expire within the app's one-minute margin
        AppCloud.of(cloud).tokenTtlSeconds = 30;
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        Router router = RouterManager.getInstance().findRouter(routerId);
        String token = router.getAccessToken();
        // Counts the requests recorded so far, so that index sent below is the first request made
        // by the score load.
        int sent = cloud.requests.size();

        TestCloud.Outcome scored = new TestCloud.Outcome();
        router.getSecurityScore().load(scored);

        assertNull(scored.await().error);
        // The score arrives even though the original token was about to expire.
        assertEquals(62, router.getSecurityScore().getCurrentScore());
        assertNotEquals(token, router.getAccessToken());
        // The first request of the load must be the token refresh, which proves the refresh
        // happens before the score request and not after it fails.
        assertTrue(cloud.requests.get(sent).startsWith("POST /SHG_MGMT/account/v3/tokens 200"));
    }

    @Test
    public void revokedTokenIsReportedAs10003() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        // Tokens are revoked after sign-in, so the load's first request is rejected; 10003 matches
        // what HeaderStringRequestTest expects for a 401.
        AppCloud.of(cloud).revokeTokens();

        TestCloud.Outcome scored = new TestCloud.Outcome();
        RouterManager.getInstance().findRouter(routerId).getSecurityScore().load(scored);

        assertEquals(10003, scored.await().error.errorCode);
    }
}
