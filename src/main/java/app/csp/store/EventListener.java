/*
 * Listener for a registration result with its error message, and for incoming event packets.
 */
package app.csp.store;

public interface EventListener {

    boolean handleRegistration(EventHolder eventHolder, String errorMessage);
    boolean handleEvent(EventPacket eventPacket);

}
