/*
 * Checks how ServiceDiscoveryClient uses the cloud's applicationurls endpoint, counting requests
 * by their recorded status. The client's cache is static and emptied by TestCloud, so new client
 * objects within one test share it. Setting the cloud's TTL to -1 makes stored answers expire at
 * once, so a repeated lookup revalidates and gets a 304.
 */
package app.servicediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.constants.PolicyType;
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

/** Service discovery answered from the cloud, kept, and revalidated with its ETag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceDiscoveryClientTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        cloud = TestCloud.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private long count(String request) {
        return cloud.requests.stream().filter(r -> r.equals(request)).count();
    }

    @Test
    public void answeredThenServedFromCacheThenRevalidatedWithItsEtag() {
        // The first lookup fetches from the cloud; the policy URL comes back under the cloud's
        // base URL.
        ArrayList<String> urls = new ServiceDiscoveryClient(context).getUrls("YOUR_APP_ID", "get", PolicyType.SERVER_POLICY.toString());
        assertEquals(cloud.baseUrl() + "policy/", urls.get(0));
        // A new client asks for another service type and is answered from what the first lookup
        // stored, so there is still only one request.
        new ServiceDiscoveryClient(context).getUrls("YOUR_APP_ID", "get", PolicyType.SERVER_MSG.toString());
        assertEquals(1, count("POST /applicationurls 200"));

        // From here every answer arrives already expired. The first findEndpoint, for an app id
        // not yet cached, gets a full 200 answer (two in all). The second revalidates and gets a
        // 304, and the stored messaging URL is still returned.
        cloud.discoveryTtlSeconds = -1;
        new ServiceDiscoveryClient(context).findEndpoint("00000000-0000-0000-0000-000000000000", "get", PolicyType.SERVER_MSG.toString());
        CspServiceInfo msg = new ServiceDiscoveryClient(context).findEndpoint("00000000-0000-0000-0000-000000000000", "get", PolicyType.SERVER_MSG.toString());
        assertEquals(2, count("POST /applicationurls 200"));
        assertEquals(1, count("POST /applicationurls 304"));
        assertEquals(cloud.baseUrl() + "messaging/", msg.getPrimaryUrl());
    }
}
