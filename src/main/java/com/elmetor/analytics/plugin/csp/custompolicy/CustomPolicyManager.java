/*
 * Fetches the analytics policy from the CSP policy service and applies it to the analytics
 * configuration. getCustomPolicy builds a JSON request from the application id and the fixed
 * category "analytics", then sends it through PolicyApi on a client that is already connected. The
 * result callback decrypts the returned value with AES256Decryption and hands both the text and a
 * JsonConfigurationManager built from it to AnalyticsContext.updateConfiguration. Every failure is
 * only logged, and only when AnalyticsContext reports debug mode.
 */
package com.elmetor.analytics.plugin.csp.custompolicy;

import csp.api.sdk.connection.client.CspApiClient;
import csp.api.sdk.connection.listener.ResultCallback;
import csp.api.sdk.feature.PolicyApi;
import app.model.NamedAttribute;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.crypto.AES256Decryption;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.exception.InitializationException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPolicyManager {
    public static final String TAG = "CustomPolicyManager";

    /**
     * Get Policies
     */
    public void getCustomPolicy(CspApiClient cspApiClient, final Context context, final boolean bInitialize) {
        final JSONObject jsonObject = new JSONObject();
        // If either put fails, the exception is logged and the request below still goes out with
        // whatever fields were already added.
        try {
            jsonObject.put("appid", AnalyticsContext.getContext().getCustomPolicyApplicationId());
            jsonObject.put("category", "analytics");
        } catch (JSONException exception) {
            logging(exception.getMessage());
        }

        PolicyApi.INSTANCE.requestPolicy(cspApiClient, jsonObject.toString()).setResultCallback(new ResultCallback<NamedAttribute>() {
            @Override
            public void onResult(NamedAttribute result) {
                // An unsuccessful result or an empty value is dropped without a log, which leaves
                // the current configuration in place.
                if (result.getStatus().isSuccess()) {
                    String policyData = result.getValue();
                    if (!TextUtils.isEmpty(policyData)) {
                        try {
                            String decryptedText = decryptConfiguration(policyData);
                            logging(decryptedText);
                            JsonConfigurationManager jsonConfigurationManager = new JsonConfigurationManager(decryptedText);
                            // bInitialize is passed through unchanged;
                            // CustomPolicyBroadcastReceiver passes true in both of its calls.
                            AnalyticsContext.getContext().updateConfiguration(context, decryptedText, jsonConfigurationManager, bInitialize);
                        } catch (InitializationException | NullPointerException initializationException) {
                            logging(initializationException.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Decrypt
     */
    private String decryptConfiguration(String encryptedText) {
        // Returns null both for empty input and when decryption throws, so the caller cannot tell
        // the two cases apart.
        if (!TextUtils.isEmpty(encryptedText)) {
            try {
                AES256Decryption aes256Decryption = new AES256Decryption();
                return aes256Decryption.decrypt(encryptedText);
            } catch (Exception exception) {
                logging(exception.getMessage());
            }
        }
        return null;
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
