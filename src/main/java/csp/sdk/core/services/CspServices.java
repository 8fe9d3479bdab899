/*
 * Groups the event and policy requests sent through CoreClient under one module, API. Every
 * request follows the same path: it creates its typed record and checks the client with rejects.
 * It passes the arguments to the matching CoreClient async call only when the client is allowed,
 * then returns the record. A rejected record is already completed with the error and never reaches
 * the core client.
 */
package csp.sdk.core.services;

import app.api.service.ApiService;
import app.api.service.CoreApiModule;
import app.model.CounterAttribute;
import app.model.FlagAttribute;
import app.model.ListAttribute;
import app.model.MapAttribute;
import app.model.TimerAttribute;
import csp.api.sdk.connection.client.CspApiClient;
import sdk.core.client.CoreClient;

/**
 * Event and policy requests of the core SDK.
 */
public final class CspServices {

    /**
     * Clients must register this module with addApi; validate looks it up by the name
     * "CspServices".
     */
    public static final ApiService API = new CoreApiModule("CspServices");

    /**
     * Each request returns its record at once; the core client completes it in the background.
     */
    public static final class CspRequests {

        /**
         * Queues a JSON event ({"event":{...}}) for upload.
         */
        public static TimerAttribute sendEvent(CspApiClient client, String json) {
            TimerAttribute record = new TimerAttribute();
            // rejects fills and completes the record on failure, so the caller gets the same
            // record type either way.
            if (!client.rejects(API, record))
                CoreClient.getInstance(client.getContext()).reportClientEventAsync(json, record);
            return record;
        }

        /**
         * Queues a raw event: JSON headers plus the raw row.
         */
        public static ListAttribute postRawEvent(CspApiClient client, String headers, String raw) {
            ListAttribute record = new ListAttribute();
            if (!client.rejects(API, record))
                CoreClient.getInstance(client.getContext()).reportRawEventAsync(headers, raw, record);
            return record;
        }

        /**
         * Registers the app for an event; the registration JSON names the event and its receiver.
         */
        public static CounterAttribute registerEvent(CspApiClient client, String appId, String registration, String data) {
            CounterAttribute record = new CounterAttribute();
            if (!client.rejects(API, record))
                CoreClient.getInstance(client.getContext()).registerEventAsync(appId, registration, data, record);
            return record;
        }

        /**
         * Stores the app's parameters for one service (csp_policy, csp_custom_policy, CSP_Metering).
         */
        public static MapAttribute setPolicyParams(CspApiClient client, String appId, String type, String data, boolean isGlobal) {
            MapAttribute record = new MapAttribute();
            // isGlobal and type are passed unchanged to setParamsForAppAsync.
            if (!client.rejects(API, record))
                CoreClient.getInstance(client.getContext()).setParamsForAppAsync(appId, type, data, isGlobal, record);
            return record;
        }

        /**
         * The record's value is the app's policy JSON.
         */
        public static FlagAttribute getPolicy(CspApiClient client, String appId) {
            FlagAttribute record = new FlagAttribute();
            if (!client.rejects(API, record))
                CoreClient.getInstance(client.getContext()).getPolicyAsync(appId, record);
            return record;
        }
    }
}
