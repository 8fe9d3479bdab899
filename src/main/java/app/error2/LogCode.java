/*
 * Fixed log and error codes; each constant carries a dotted string code that getCode returns.
 */
package app.error2;

public enum LogCode {
	RN_FLAG("RN.LOG.100"),
	ER_FLAG("ER.LOG.20"),
	OE_SD_FAILED("OE.ERR.100"),
	OE_CLIENT_ID_GENERATION_FAILED("OE.ERR.200"),
	OE_CLIENT_ID_OFFLINE("OE.LOG.300"),
	OE_CLIENT_ID_SYNCED("OE.LOG.400");
	
	public String code;

	LogCode(String code) {
		this.code = code;
	}
	public String getCode(){
		return this.code;
	}
}
