/*
 * Error code parsed from a JSON error body, exposed through ErrorCodeSource.
 */
package app.error2;

import app.json.reader.JsonReader;

import app.logging.Logger;

public class ErrorInfo2 implements ErrorCodeSource {
	public static final String tag = "a";
	public String errorCode;
	@Override
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns true only if loading the JSON and both reads finish without an exception. Only the
	 * "Error Code" value is kept; errorCode keeps whatever value it had before if the first read
	 * throws.
	 */
	public boolean load(String json) {
		boolean suceess = false;
		JsonReader reader = new JsonReader();
		try {
			reader.loadJson(json, false);
			errorCode = reader.extractString("Error Code", true, false,
					false);
			
			String errorDesc = reader
					.extractString("Error Description", true, false,
							false);
			suceess = true;
		} catch (Exception e) {
			Logger.error(tag, "Exception in load :" + e.getMessage());
			suceess = false;
		}
		return suceess;
	}
}
