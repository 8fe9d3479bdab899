/*
 * Pairs the single enrollment mode with its numeric value; getValue returns 1 for
 * OFFLINE_ENROLLMENT.
 */
package sdk.mobile.core.internal.model;

/**
 * How a client id is obtained; OFFLINE_ENROLLMENT generates it on the device.
 */
public enum EnrollmentMode {
    OFFLINE_ENROLLMENT(1);

    public final int value;

    EnrollmentMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
