package app.messaging.registry;

/**
 * Defines supported application message state
 */
public enum MessageStatus {
    /**
     * toString returns these codes rather than the constant names, so string concatenation yields
     * the code.
     */
    NotApplicable("1"),
    Created("2"),
    Acknowledged("3"),
    Processing("4"),
    Paused("5"),
    Cancelled("6"),
    Completed("7"),
    Failed("8");

    public String code;

    MessageStatus(final String code) {
        this.code = code;
    }

    /**
     * Gets the code identifying the MessageStatus
     * @return String
     */
    @Override
    public String toString() {
        return code;
    }
}
