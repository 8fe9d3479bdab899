package sdk.mobile.core.internal.model;

/**
 * How a client id is obtained: from the enrollment server, or generated offline.
 */
public enum EnrollmentMode {
    ONLINE_ENROLLMENT(0),
    OFFLINE_ENROLLMENT(1);

    public final int value;

    EnrollmentMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
