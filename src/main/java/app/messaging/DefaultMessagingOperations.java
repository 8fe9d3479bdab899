/*
 * Implements register, update and unregister by validating the client request and then passing the
 * input JSON and a new result record to the AckSender for the request's context. If validation
 * fails, the record is marked unsuccessful and completed with the error, and AckSender is not
 * called. Each operation returns its record on both paths.
 */
package app.messaging;

import csp.api.sdk.connection.client.CspApiClient;
import sdk.common.errors.ErrorType;
import core.module.OperationResult;
import sdk.mobile.core.api.result.ClientResult;
import app.error2.ErrorInfo;

import app.logging.Logger;

import messaging.records.MessagingErrorData;
import messaging.records.MessagingEventData;
import messaging.records.MessagingStatusData;
import app.messaging.registry.AckSender;

public class DefaultMessagingOperations implements MessagingOperations {

    public static final String TAG = "d";

    public DefaultMessagingOperations() {
    }

    /**
     * A null request yields an ErrorInfo with INVALID_INPUT. Otherwise the request validates
     * against MessagingApi.instance, which is only set once a MessagingApi has been constructed.
     * Callers treat a null result as success.
     */
    public final ClientResult checkRequest(CspApiClient request) {
        if (request == null) {
            ErrorInfo ei = new ErrorInfo();
            ei.setStatus(ErrorType.INVALID_INPUT);
            return ei;
        }

        return request.validate(MessagingApi.instance);
    }

    @Override
    public OperationResult register(CspApiClient request, String inputJSON) {
        Logger.debug(TAG, "API : registerMessaging() with inputJSON = " + inputJSON);
        MessagingEventData rd = new MessagingEventData();
        ClientResult ei = checkRequest(request);
        // Only a null check result proceeds, and request is non-null here because a null request
        // always produces an ErrorInfo.
        if (ei == null) {
            AckSender as = AckSender.getInstance(request.getContext());
            as.registerMessaging(inputJSON, rd);
        } else {
            // On the failure path, the record gets success false and the validation error, and it
            // is marked completed before it is returned.
            rd.setSuccess(false);
            rd.setErrorInfo(ei);
            rd.setCompleted(true);
        }

        Logger.debug(TAG, "API : registerMessaging() status = " + rd.getStatus()
                + " with errorinfo = " + rd.getErrorInfo());

        return rd;
    }

    @Override
    public OperationResult update(CspApiClient request, String inputJSON) {
        Logger.debug(TAG, "API : updateMessaging() with inputJSON = " + inputJSON);
        // Each operation uses its own record type: MessagingEventData for register,
        // MessagingErrorData for update and MessagingStatusData for unregister.
        MessagingErrorData rd = new MessagingErrorData();
        ClientResult ei = checkRequest(request);
        if (ei == null) {
            AckSender as = AckSender.getInstance(request.getContext());
            as.updateMessagingEventAsync(inputJSON, rd);
        } else {
            rd.setSuccess(false);
            rd.setErrorInfo(ei);
            rd.setCompleted(true);
        }

        Logger.debug(TAG, "API : updateMessaging() status = " + rd.getStatus());

        return rd;
    }

    @Override
    public OperationResult unregister(CspApiClient request, String inputJSON) {

        Logger.debug(TAG, "API : unregisterMessaging() with inputJSON = " + inputJSON);
        MessagingStatusData rd = new MessagingStatusData();
        ClientResult ei = checkRequest(request);
        if (ei == null) {
            AckSender as = AckSender.getInstance(request.getContext());
            as.unregisterMessaging(inputJSON, rd);
        } else {
            rd.setSuccess(false);
            rd.setErrorInfo(ei);
            rd.setCompleted(true);
        }

        Logger.debug(TAG, "API : unregisterMessaging() status = " + rd.getStatus()
                + " with errorinfo = " + rd.getErrorInfo());

        return rd;
    }
}
