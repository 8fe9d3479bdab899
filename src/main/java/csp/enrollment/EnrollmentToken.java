/*
 * Holds a device enrollment token made of client id, nonce and a ttl in seconds. load fills these
 * from a JSON string through JsonReader, and DeviceInfoStore reads and writes them as
 * tb_deviceinfo columns.
 */
package csp.enrollment;

import app.json.reader.JsonReader;
import app.logging.Logger;

public class EnrollmentToken
{
	public String  clientId;
	public String  nonce;
	public long 	ttl;
	public final static String logTag = "a";
	/**
	 * Creates a new, empty enrollment token.
	 */
	public EnrollmentToken() {

	}

	public JsonReader createParser() {
		return new JsonReader();
	}

	/**
	 * Sets the TTL for this enrollment token.
	 *
	 * @param ttl
	 *            for this enrollment token
	 */
	public void setTtl(long ttl)
	{
		this.ttl = ttl;
	}

	public boolean load(String content) {
		boolean result = false;
		// JSON reader for the content
		JsonReader reader = createParser();
		try
		{
			// Fields are assigned one at a time, so if a later step throws, the ones already set
			// keep their new values even though load returns false.
			reader.loadJson(content, false);

			// Client ID
			this.setClientId(reader.extractString("client_id", true, false, false));
			this.nonce = reader.extractString("nonce", true, false, false);
			this.setNonce(this.nonce);
			this.setTtl(reader.getLong("ttl", true, false));
			result = true;
		}
		catch(Exception e)
		{
			Logger.error(logTag, "Exception in load :" + e.getMessage());
			result = false;
		}
		return result;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * Decimal text of ttl, the form stored in the ttl column and parsed back by getDeviceInfo.
	 */
	public String getTtlText()
	{
		return String.valueOf(ttl) ;
	}

	public long getTtl() {
		return ttl;
	}

}
