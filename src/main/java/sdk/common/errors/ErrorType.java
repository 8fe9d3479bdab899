/*
 * Each failure kind pairs a short numeric string code with a readable message. HttpClient reports
 * every transport failure under NETWORK's code "1", which the enrollment tests also expect.
 */
package sdk.common.errors;

/**
 * Kind of an SDK failure; getCode() is what error reports carry.
 */
public enum ErrorType {
    NETWORK("1", "Network error"),
    INVALID_INPUT("2", "Invalid input"),
    CLIENTAPI("3", "Client API error"),
    PLAY_SERVICE_UNAVAILABLE("4", "Google Play services unavailable"),
    UNKNOWN("5", "Unknown error");

    public final String code;
    public final String message;

    ErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
