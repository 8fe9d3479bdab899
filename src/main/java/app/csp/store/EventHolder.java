/*
 * Mutable holder grouping a registration, its event identity and the callback to invoke. The
 * public fields and the accessors give the same access, and nothing is validated on set.
 */
package app.csp.store;

public class EventHolder {
    public RegistrationComponent registration;
    public EventIdentity identity;
    public EventCallback callback;

    public RegistrationComponent getRegistration() {
        return registration;
    }

    public void setRegistration(RegistrationComponent registration) {
        this.registration = registration;
    }

    public void setIdentity(EventIdentity identity) {
        this.identity = identity;
    }

    public void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    public EventIdentity getIdentity() {
        return identity;
    }

    public EventCallback getCallback() {
        return callback;
    }
}
