/*
 * Each constant carries the exact server string, which toString returns so it can be compared with
 * the received code.
 */
package app.constants;

/**
 * Server "Error Code" values after which the client retries: a nonce the server no longer
 * accepts, or an enrollment it doesn't know.
 */
public enum ClientErrorCode {
    ClientIdNonceMistch("ClientIdNonceMismatch"),
    EnrollmentMismatchError("EnrollmentMismatch");

    public final String code;

    ClientErrorCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
