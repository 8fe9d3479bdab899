package csp.api.sdk.feature;

import android.content.Context;

import app.api.service.ApiService;
import app.model.NamedAttribute;
import csp.api.sdk.connection.client.CspApiClient;
import sdk.core.client.CoreClient;
import sdk.mobile.core.api.result.ClientResult;
import sdk.version.VersionInfo;

/**
 * Custom policy requests of the core SDK.
 */
public class PolicyApi {

    /**
     * The module a client adds to use these requests; init starts the core client.
     */
    public static final ApiService API = new ApiService() {
        @Override
        public boolean init(Context context) {
            return CoreClient.getInstance(context) != null;
        }

        @Override
        public String getName() {
            return "PolicyApi";
        }

        @Override
        public String getVersion() {
            return VersionInfo.version;
        }
    };

    public static final PolicyApi INSTANCE = new PolicyApi();

    /**
     * Fetches the custom policy named by the JSON ("appid", "category"); the record's value is the
     * policy body.
     */
    public NamedAttribute requestPolicy(CspApiClient client, String paramsJson) {
        NamedAttribute record = new NamedAttribute();
        ClientResult error = client.validate(API);
        if (error != null) {
            record.setErrorInfo(error);
            record.setSuccess(false);
            record.setCompleted(true);
            return record;
        }
        CoreClient.getInstance(client.getContext()).getCustomPolicyAsync(paramsJson, record);
        return record;
    }
}
