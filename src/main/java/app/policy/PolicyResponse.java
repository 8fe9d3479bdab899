package app.policy;

import org.json.JSONObject;

/**
 * Result of a policy request: raw JSON, parsed policy, app id, an error message and whether it
 * came from cache.
 */
public class PolicyResponse {

  public JSONObject json;
  public Policy policy;
  public String errorMessage;
  public String appId;
  public boolean fromCache;

  public PolicyResponse(String errorMessage, JSONObject json,
      Policy policy, String appId) {
    this.json = json;
    this.policy = policy;
    this.appId = appId;
    // Every response starts as not from cache until setFromCache changes it.
    this.fromCache = false;
  }

  public String getAppId() {
    return appId;
  }
  
  public void setAppId(String appId) {
    this.appId = appId;
  }
  
  public void setFromCache(boolean value) {
    this.fromCache = value;
  }

  public Policy getPolicy() {
    return policy;
  }

  public void setErrorMessage(String message) {
    this.errorMessage = message;
  }

  public JSONObject getJson() {
    return this.json;
  }

  public String getJsonString() {
    // Returns null when json is null.
    return this.json == null ? null : this.json.toString();
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public boolean isFromCache() {
    return fromCache;
  }

}
