/*
 * Each test starts a cloud whose discovery answers expire at once, then asks for the client id
 * through BasicEnrollment or CoreClient. The cloud is stopped or swapped to model an outage or a
 * cloud that has never seen the id. stored() re-reads the saved enrollment, so the token nonce and
 * the enrollment state can be compared with the cloud's own record.
 */
package app.enroll.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import app.exceptions.EnrollmentException;
import app.servicediscovery.ServiceDiscoveryClient;
import cloud.CloudStandIn;
import cloud.TestCloud;
import csp.enrollment.EnrollmentInfo;
import csp.enrollment.EnrollmentState;
import sdk.common.errors.ErrorType;
import sdk.core.client.CoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's client id from basic enrollment, its nonce chain and its offline fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicEnrollmentTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        // Lookups made after a cloud switch therefore reach the current cloud instead of a cached
        // address.
        cloud.discoveryTtlSeconds = -1;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** A new cloud whose discovery answers expire at once, so each lookup asks it. */
    private CloudStandIn useNewCloud() throws Exception {
        // The app is pointed at the new cloud, which has no record of earlier ids.
        CloudStandIn c = TestCloud.point(CloudStandIn.start());
        c.discoveryTtlSeconds = -1;
        return c;
    }

    private EnrollmentInfo stored() {
        return new BasicEnrollment(context, "YOUR_APP_ID", true).getEnrollment();
    }

    @Test
    public void clientIdIssuedThenNonceRotatedOnceExpired() {
        // Enrollment expires at once, so the second getClientId below has to renew: the id stays
        // the same, the cloud's nonce changes, and the stored nonce follows it.
        cloud.enrollmentTtlSeconds = -1;
        String clientId = new BasicEnrollment(context).getClientId();
        String firstNonce = cloud.nonceOf(clientId);
        assertEquals(firstNonce, stored().getToken().getNonce());

        assertEquals(clientId, new BasicEnrollment(context).getClientId());
        assertNotEquals(firstNonce, cloud.nonceOf(clientId));
        assertEquals(cloud.nonceOf(clientId), stored().getToken().getNonce());
    }

    @Test
    public void idTheCloudDoesNotKnowIsRegisteredAgain() throws Exception {
        cloud.enrollmentTtlSeconds = -1;
        String clientId = new BasicEnrollment(context).getClientId();
        // Switching to an empty cloud means the same stored id must be registered again: the new
        // cloud holds a nonce for it and the stored state is REGISTERED.
        cloud.stop();
        cloud = useNewCloud();

        assertEquals(clientId, new BasicEnrollment(context).getClientId());
        assertNotNull(cloud.nonceOf(clientId));
        assertEquals(EnrollmentState.REGISTERED.getValue(), stored().getEnrollStatus());
    }

    @Test
    public void unreachableCloudReachesTheCallerAsANetworkError() {
        cloud.stop();
        try {
            CoreClient.getInstance(context).getDeviceIdSync("YOUR_APP_ID");
            fail();
        } catch (EnrollmentException e) {
            assertEquals(ErrorType.NETWORK.getCode(), e.getErrorCode());
            // The exact description format is asserted, including the two "null" parts.
            assertEquals("Network Error , null , null", e.getErrorDescription());
        }
    }

    @Test
    public void offlineIdWhenTheCloudIsUnreachableIsRegisteredLater() throws Exception {
        cloud.stop();
        // An app id set up for offline enrollment; with the cloud stopped, a 45-character id is
        // generated on the device and stored as OFFLINE.
        String appId = "REPLACE_WITH_OFFLINE_ENROLLMENT_APP_ID";
        String clientId = CoreClient.getInstance(context).getDeviceIdSync(appId);
        assertEquals(45, clientId.length());
        assertEquals(EnrollmentState.OFFLINE.getValue(), stored().getEnrollStatus());

        cloud = useNewCloud();
        // Once a cloud is reachable, the same offline id is kept and registered, and the cloud's
        // nonce matches the stored one.
        assertEquals(clientId, CoreClient.getInstance(context).getDeviceIdSync(appId));
        assertEquals(stored().getToken().getNonce(), cloud.nonceOf(clientId));
    }
}
