package app.messaging.registry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the required fields to be filled while updating the channel info on the server request.
 * ClientId : Client id of the device
 * Nonce : Nonce for the request
 * ProductKey : Sent as an empty string
 * ApplicationId : Application id requesting the update
 * CountryCode : Country where the device resides
 * Os : Operating system name
 * DevType : Device type
 */
public class ServerRequest {
	
	public String clientId;
	public String nonce;
	public String productKey;
	public String applicationId;
	public String countryCode;
    public String os;
    public String devType;
	
	 /**
	  * The product key defaults to empty so it is always present in the JSON.
	  */
	 public ServerRequest(){
	     productKey = "";
	 }

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	/**
	 * Overridable hook that supplies the object toJson fills.
	 */
	public JSONObject createJson(){
        return new JSONObject();
    } 
	
    /**
     * Fields that are still null are left out, because org.json removes a key when it is put with
     * null. Returns null if a put throws JSONException.
     */
    public JSONObject toJson(){
  
        JSONObject jsonObj = null;
        try{
            jsonObj = createJson();       
            jsonObj.put("application_id", this.applicationId);
            jsonObj.put("client_id", this.clientId);
            jsonObj.put("country_code",this.countryCode);
            jsonObj.put("os", this.os);
            jsonObj.put("dev_type",this.devType);
            jsonObj.put("nonce", this.nonce);
            jsonObj.put("product_key", this.productKey);
        }
        catch(JSONException e){
            return null;
        }
        return jsonObj;
    }

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setOs(String os) {
		this.os = os;
	}
}
