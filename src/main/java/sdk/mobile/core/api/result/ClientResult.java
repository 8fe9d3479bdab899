/*
 * Implementations report a failure kind and its text to SDK callers.
 */
package sdk.mobile.core.api.result;

import sdk.common.errors.ErrorType;

/**
 * Outcome of an SDK request: what kind of failure, and its message.
 */
public interface ClientResult {
    ErrorType getErrorType();

    String getMessage();
}
