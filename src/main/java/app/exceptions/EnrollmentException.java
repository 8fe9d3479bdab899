/*
 * Checked exception that carries an error code and a description besides the message. Its two
 * constructors fill the same three public fields in different ways, and the getters return those
 * fields unchanged.
 */
package app.exceptions;

import app.error2.ErrorInfo;

/**
 * The SDK's checked failure: an error code and description, or a message with the ErrorInfo
 * behind it.
 */
public class EnrollmentException extends Exception {

    public final String errorCode;
    public final String errorDescription;
    public final ErrorInfo errorInfo;

    public EnrollmentException(String code, String description) {
        super(description);
        this.errorCode = code;
        this.errorDescription = description;
        // This form has no ErrorInfo, so getErrorInfo returns null.
        this.errorInfo = null;
    }

    public EnrollmentException(String message, ErrorInfo errorInfo) {
        super(message);
        // The code comes from the error type of errorInfo when both errorInfo and its type are
        // present; otherwise it is null. The message also serves as errorDescription.
        this.errorCode = errorInfo != null && errorInfo.getErrorType() != null ? errorInfo.getErrorType().getCode() : null;
        this.errorDescription = message;
        this.errorInfo = errorInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
