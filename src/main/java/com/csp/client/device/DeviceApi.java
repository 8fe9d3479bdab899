package com.csp.client.device;

import android.content.Context;

import app.api.service.ApiService;
import app.model.SessionAttribute;
import app.model.StringAttribute;
import csp.api.sdk.connection.client.CspApiClient;
import sdk.core.client.CoreClient;
import sdk.mobile.core.api.result.ClientResult;
import sdk.version.VersionInfo;

/**
 * Device requests of the core SDK: the service data for the app's routing params and the
 * device's client id.
 */
public class DeviceApi {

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
            return "DeviceApi";
        }

        @Override
        public String getVersion() {
            return VersionInfo.version;
        }
    };

    public static final DeviceOperations operations = new DeviceOperations();

    public static class DeviceOperations {

        /**
         * Service discovery and enrollment for the app id and routing params in the JSON; the
         * record's value is the server info JSON.
         */
        public StringAttribute getDeviceData(CspApiClient client, String json) {
            StringAttribute record = new StringAttribute();
            ClientResult error = client.validate(API);
            if (error != null) {
                record.setErrorInfo(error);
                record.setSuccess(false);
                record.setCompleted(true);
                return record;
            }
            CoreClient.getInstance(client.getContext()).getAppInfoAsync2(json, record);
            return record;
        }

        /**
         * The record's value is the client id enrolled for the app id.
         */
        public SessionAttribute getToken(CspApiClient client, String appId) {
            SessionAttribute record = new SessionAttribute();
            ClientResult error = client.validate(API);
            if (error != null) {
                record.setErrorInfo(error);
                record.setSuccess(false);
                record.setCompleted(true);
                return record;
            }
            CoreClient.getInstance(client.getContext()).getDeviceIdAsync(appId, record);
            return record;
        }
    }
}
