/*
 * Holds what CspConnectionHandler needs to connect a client: the application context, the modules
 * registered by name, a properties map, the connection listener and an optional policy listener.
 * The Builder collects modules and the listener, and connect hands this client to the handler for
 * the background connect. Request classes then call validate or rejects, which checks first that
 * the handler reports this client connected and then that the module's name was registered.
 */
package csp.api.sdk.connection.client;

import android.content.Context;

import app.api.model.BaseAttribute;
import app.api.property.PropertyKey;
import app.api.service.ApiService;
import app.core.CspConnectionHandler;
import app.core.SdkManager;
import app.exceptions.EnrollmentException;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import sdk.common.errors.ErrorType;
import sdk.mobile.core.api.result.ClientResult;

import java.util.HashMap;

/**
 * Client of the core SDK: the modules it uses and the listener told when it is connected. Requests
 * take the client and check it with validate before they run.
 */
public class CspApiClient {

    /**
     * Told the key of a policy that changed while the client is connected.
     */
    public interface PolicyListener {
        void onPolicyUpdate(String key);
    }

    public static class Builder {
        public Context context;
        /**
         * Keyed by ApiService.getName(); a null api passed to addApi fails with
         * NullPointerException when getName is called.
         */
        public HashMap<String, ApiService> apis = new HashMap<String, ApiService>();
        public ServiceConnectionListener connectionListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Modules are kept by name, so adding one twice keeps one entry.
         */
        public Builder addApi(ApiService api) {
            apis.put(api.getName(), api);
            return this;
        }

        public Builder addConnectionListener(ServiceConnectionListener listener) {
            // Only one listener is kept; a second call replaces the first.
            connectionListener = listener;
            return this;
        }

        public CspApiClient build() {
            // The builder's own map is passed, not a copy, so addApi calls on the same builder
            // after build also change the built client's modules.
            return new CspApiClient(context, apis, connectionListener);
        }
    }

    public Context context;
    public HashMap<String, ApiService> apis;
    /**
     * getProperties returns this same map, so callers that change it change the client's
     * properties.
     */
    public HashMap<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>();
    public ServiceConnectionListener connectionListener;
    /**
     * There is no setter; this stays null unless assigned through the public field.
     */
    public PolicyListener policyListener;

    public CspApiClient(Context context, HashMap<String, ApiService> apis, ServiceConnectionListener listener) {
        // The application context outlives any activity that built the client; a null context
        // stays null so connect can reject it.
        this.context = context == null ? null : context.getApplicationContext();
        this.apis = apis;
        this.connectionListener = listener;
    }

    /**
     * Connects in the background; the outcome reaches the connection listener.
     */
    public void connect() throws EnrollmentException {
        if (context == null) {
            throw new EnrollmentException("Invalid context", "CspApiClient was built without a context");
        }
        CspConnectionHandler.getInstance(context).connectAsync(context, this);
    }

    public boolean isConnected() {
        // A client without a context is reported as not connected and the handler is never asked.
        return context != null && CspConnectionHandler.getInstance(context).isConnected(this);
    }

    public Context getContext() {
        return context;
    }

    public HashMap<String, ApiService> getApis() {
        return apis;
    }

    public HashMap<PropertyKey, Object> getProperties() {
        return properties;
    }

    public ServiceConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public PolicyListener getPolicyListener() {
        return policyListener;
    }

    /**
     * Null when the client is connected and was built with the module; the error otherwise.
     */
    public ClientResult validate(ApiService api) {
        // The connection is checked first, so a disconnected client gets the CLIENTAPI error even
        // when the module is also missing.
        if (!isConnected()) {
            return SdkManager.createUploadRecord(ErrorType.CLIENTAPI, "Client is not connected");
        }
        // Only the name is compared, so any ApiService with a registered name passes.
        if (api == null || !apis.containsKey(api.getName())) {
            return SdkManager.createUploadRecord(ErrorType.INVALID_INPUT, "Api was not added to the client");
        }
        return null;
    }

    /**
     * Completes the record as failed when this client may not use the module; true then.
     */
    public boolean rejects(ApiService api, BaseAttribute record) {
        ClientResult error = validate(api);
        if (error == null)
            return false;
        // The error and the failure flag are set before the record is marked completed.
        record.setErrorInfo(error);
        record.setSuccess(false);
        record.setCompleted(true);
        return true;
    }
}
