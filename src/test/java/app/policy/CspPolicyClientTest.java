/*
 * Runs CspPolicyClient against the cloud's policies map, keyed by app id, and counts POST /policy
 * requests to tell a cloud fetch from an answer out of the cache. A second client over the same
 * context still answers from what the first one stored. Each cache mode is tried with and without
 * a cloud policy to show which sources it consults and in what order.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import app.constants.CacheMode;
import cloud.CloudStandIn;
import cloud.TestCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Policies from the cloud, kept in the policy cache, and what each cache mode answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspPolicyClientTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private String policyId(PolicyResponse response) {
        // Maps an absent response to null, so absent and present policies compare the same way.
        return response == null ? null : response.getPolicy().getPolicyId();
    }

    @Test
    public void policyFetchedThenServedFromCache() throws Exception {
        // The cloud serves this policy for app-1. task_frequency arrives as the string "900", and
        // getTaskFrequency returns it as the number 900.
        cloud.policies.put("app-1", new JSONObject("{\"policy_id\":\"p1\",\"policy_version\":\"3\","
                + "\"policy_general_settings\":{\"expiry\":\"3600\",\"task_frequency\":\"900\"}}"));
        CspPolicyClient client = new CspPolicyClient(context, true);
        PolicyResponse fetched = client.getPolicy("app-1", CacheMode.cacheThenServer);
        assertEquals("p1", policyId(fetched));
        assertEquals(900, fetched.getPolicy().getSettings().getTaskFrequency());

        // With the cloud's copy gone, a new client in cache mode still returns p1, and only one
        // policy request was ever sent.
        cloud.policies.remove("app-1");
        assertEquals("p1", policyId(new CspPolicyClient(context, true).getPolicy("app-1", CacheMode.cache)));
        assertEquals(1, cloud.requests.stream().filter(r -> r.startsWith("POST /policy")).count());
    }

    @Test
    public void cacheModesChooseBetweenCacheCloudAndDefaults() throws Exception {
        // Taking MDC out leaves the cloud no policy for app-2. Then cache gives null,
        // cacheThenDefault gives DEFAULT_PROD, cacheThenServer gives null and
        // cacheServerThenDefault gives DEFAULT_PROD. The removed policy is kept so it can be put
        // back below.
        JSONObject mdc = cloud.policies.remove("MDC");
        CspPolicyClient client = new CspPolicyClient(context, true);
        assertNull(client.getPolicy("app-2", CacheMode.cache));
        assertEquals("DEFAULT_PROD", policyId(client.getPolicy("app-2", CacheMode.cacheThenDefault)));
        assertNull(client.getPolicy("app-2", CacheMode.cacheThenServer));
        assertEquals("DEFAULT_PROD", policyId(client.getPolicy("app-2", CacheMode.cacheServerThenDefault)));

        // An app the cloud has no policy for gets the MDC policy, kept under its own id.
        cloud.policies.put("MDC", mdc);
        // The later cache-only call also returns mdc for app-2, so the fetched policy is stored
        // for lookups by app-2.
        assertEquals("mdc", policyId(client.getPolicy("app-2", CacheMode.cacheThenServer)));
        assertEquals("mdc", policyId(client.getPolicy("app-2", CacheMode.cache)));
    }
}
