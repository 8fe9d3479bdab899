/*
 * Broadcast receiver that starts a custom policy refresh for any intent it gets. If the static CSP
 * client is connected, it is reused and CustomPolicyManager is asked for the policy at once.
 * Otherwise a new client is built with PolicyApi and this receiver's connection listener and is
 * told to connect, and the policy request then runs from onSuccess. onStop clears the shared
 * client, so the next broadcast builds a fresh one.
 */
package com.elmetor.analytics.plugin.csp.receiver;

import csp.api.sdk.connection.client.ConnectionResult;
import csp.api.sdk.connection.client.CspApiClient;
import app.exceptions.EnrollmentException;
import csp.api.sdk.connection.listener.ServiceConnectionListener;
import csp.api.sdk.feature.PolicyApi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.plugin.csp.custompolicy.CustomPolicyManager;

public class CustomPolicyBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "CustomPolicyReceiver";
    /**
     * Shared across all receiver instances, so a connection opened by one broadcast serves later
     * ones; it is reset to null when the connection stops.
     */
    public static CspApiClient mCspApiClient;
    /**
     * Application context captured in initializeCSPClient before connect is called, and read later
     * by onSuccess.
     */
    public Context context;
    public ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        @Override
        public void onFailure(ConnectionResult connectionResult) {
            logging("CspApiClient onFailure" + connectionResult.getStatusMessage());
        }

        @Override
        public void onStop(ConnectionResult connectionResult) {
            logging("CspApiClient onStop" + connectionResult.getStatusMessage());
            mCspApiClient = null;
        }

        @Override
        public void onSuccess(ConnectionResult connectionResult) {
            logging("CspApiClient Connected" + connectionResult.getStatusMessage());
            CustomPolicyManager customPolicyManager = new CustomPolicyManager();
            // Reads the static client rather than a passed reference, so it picks up the client
            // built in initializeCSPClient.
            customPolicyManager.getCustomPolicy(mCspApiClient, context, true);
        }
    };

    /**
     * CSP Client initialize
     */
    private void initializeCSPClient(Context context) {
        this.context = context.getApplicationContext();
        try {
            // A client that exists but is not connected falls to the else branch and is replaced,
            // not reconnected.
            if (mCspApiClient != null && mCspApiClient.isConnected()) {
                CustomPolicyManager customPolicyManager = new CustomPolicyManager();
                customPolicyManager.getCustomPolicy(mCspApiClient, this.context, true);
            } else {
                // Create an instance of CspApiClient.Builder
                CspApiClient.Builder cspApiClientBuilder = new CspApiClient.Builder(context);
                // Add Feature api
                cspApiClientBuilder.addApi(PolicyApi.API);
                cspApiClientBuilder.addConnectionListener(serviceConnectionListener);
                // Get an instance of CspApiClient
                mCspApiClient = cspApiClientBuilder.build();
                // Call Connect method
                mCspApiClient.connect();
            }
        } catch (EnrollmentException exception) {
            // An enrollment failure ends the attempt with only a debug log; no retry is scheduled
            // here.
            logging(exception.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        initializeCSPClient(context);
    }

    /**
     * Display log
     */
    private void logging(String message) {
        if (AnalyticsContext.getContext().isDebug()) {
            Log.i(TAG, message);
        }
    }
}
