/*
 * Wraps two asynchronous core SDK calls behind the client's check against the API module. Each
 * method creates its result record first and returns it at once when the client rejects the
 * module. Otherwise it gives the record to CoreClient to fill in later, so callers receive the
 * record immediately and must wait for its value.
 */
package com.csp.client.device;

import app.api.service.ApiService;
import app.api.service.CoreApiModule;
import app.model.SessionAttribute;
import app.model.StringAttribute;
import csp.api.sdk.connection.client.CspApiClient;
import sdk.core.client.CoreClient;

/**
 * Device requests of the core SDK: the service data for the app's routing params and the
 * device's client id.
 */
public class DeviceApi {

    /**
     * Passed to client.rejects by both requests.
     */
    public static final ApiService API = new CoreApiModule("DeviceApi");

    public static final DeviceOperations operations = new DeviceOperations();

    public static class DeviceOperations {

        /**
         * Service discovery and enrollment for the app id and routing params in the JSON; the
         * record's value is the server info JSON.
         */
        public StringAttribute getDeviceData(CspApiClient client, String json) {
            StringAttribute record = new StringAttribute();
            // On rejection CoreClient is never called, and the record comes back in whatever state
            // rejects left it.
            if (client.rejects(API, record))
                return record;
            CoreClient.getInstance(client.getContext()).getAppInfoAsync(json, record);
            return record;
        }

        /**
         * The record's value is the client id enrolled for the app id.
         */
        public SessionAttribute getToken(CspApiClient client, String appId) {
            SessionAttribute record = new SessionAttribute();
            if (client.rejects(API, record))
                return record;
            CoreClient.getInstance(client.getContext()).getDeviceIdAsync(appId, record);
            return record;
        }
    }
}
