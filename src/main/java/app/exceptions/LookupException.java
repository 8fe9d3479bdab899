/*
 * Its only constructor uses the code-and-description form of EnrollmentException, so errorInfo is
 * always null.
 */
package app.exceptions;

/**
 * A key missing from a JSON document, or not of the looked-up type.
 */
public class LookupException extends EnrollmentException {

    public LookupException(String code, String description) {
        super(code, description);
    }
}
