/*
 * Holds constants shared across client tasks; the class cannot be instantiated.
 */
package config;

/**
 * Constants shared by the client tasks.
 */
public final class ClientConstants {

    /**
     * Upload interval in seconds used when the policy gives no positive instrumentation upload
     * frequency. 60 * 60 = 3600, the same hour as the default log upload frequency.
     */
    public static final long DEFAULT_DATA_UPLOAD_FREQUENCY = 60 * 60;

    /**
     * The private constructor blocks instances of this constants holder.
     */
    private ClientConstants() {
    }
}
