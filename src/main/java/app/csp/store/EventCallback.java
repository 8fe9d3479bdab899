/*
 * Callback taking an event packet with its notifier registration; returns a boolean.
 */
package app.csp.store;

public interface EventCallback {
    boolean onEvent(EventPacket eventPacket, RegistrationComponent notifierRegistration);
}
