/*
 * Exposes the custom policy request. It first checks the client through rejects with the module
 * API, then passes the JSON parameters and the record to CoreClient, which completes the record in
 * the background.
 */
package csp.api.sdk.feature;

import app.api.service.ApiService;
import app.api.service.CoreApiModule;
import app.model.NamedAttribute;
import csp.api.sdk.connection.client.CspApiClient;
import sdk.core.client.CoreClient;

/**
 * Custom policy requests of the core SDK.
 */
public class PolicyApi {

    /**
     * The client must be built with addApi(PolicyApi.API); otherwise validate rejects every
     * request under the name "PolicyApi".
     */
    public static final ApiService API = new CoreApiModule("PolicyApi");

    public static final PolicyApi INSTANCE = new PolicyApi();

    /**
     * Fetches the custom policy named by the JSON ("appid", "category"); the record's value is the
     * policy body.
     */
    public NamedAttribute requestPolicy(CspApiClient client, String paramsJson) {
        NamedAttribute record = new NamedAttribute();
        // A rejected record comes back already completed with the error, and the core client is
        // never called.
        if (client.rejects(API, record))
            return record;
        CoreClient.getInstance(client.getContext()).getCustomPolicyAsync(paramsJson, record);
        return record;
    }
}
