/*
 * One posted event: its identity, a name and a data string. RegistrationService stores it and
 * later matches it and hands it to matching listeners and subscribers.
 */
package app.csp.store;

public class EventPacket 
{
    public EventIdentity identity;
	public String name;
    public String data;

    public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

    public void setIdentity(EventIdentity identity) 
    {
        this.identity = identity;
    }

    public EventIdentity getIdentity() 
    {
        return identity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
