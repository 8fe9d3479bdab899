/*
 * Holds a connect's numeric status and turns it into a message.
 */
package csp.api.sdk.connection.client;

/**
 * Outcome of a connect: code 0 when the core is initialized and the client connected, 4 when it
 * failed.
 */
public class ConnectionResult {
    public final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        // For example, 0 gives "Connected" and 4 gives "Connection failed, code 4".
        return statusCode == 0 ? "Connected" : "Connection failed, code " + statusCode;
    }
}
