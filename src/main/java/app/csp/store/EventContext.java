/*
 * Pairs an event identity with the receiver and data that RegistrationService persists as a
 * listener registration and matches against incoming packets.
 */
package app.csp.store;

public class EventContext 
{
	public EventIdentity identity;
	public RegistrationComponent context;
	public RegistrationComponent getContext() {
		return context;
	}
	public void setContext(RegistrationComponent context) {
		this.context = context;
	}
	public void setIdentity(EventIdentity identity) {
		this.identity = identity;
	}
	public EventIdentity getIdentity() {
		return identity;
	}
	
}
