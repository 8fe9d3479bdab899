/*
 * The deliverable part of a registration: the receiver and the data string, which registerListener
 * limits to 1024 characters.
 */
package app.csp.store;

public class RegistrationComponent 
{
    public String receiver;
	public String data;
    public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

    public String getReceiver() 
    {
        return receiver;
    }

    public void setReceiver(String receiver) 
    {
        this.receiver = receiver;
    }

    
}
