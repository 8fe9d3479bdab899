package app.policy;

import org.json.JSONObject;

/**
 * Result of a policy request: raw JSON, parsed policy, the time it was last retrieved, its ETag
 * and whether it came from cache.
 */
public class PolicyResponse {

  public JSONObject json;
  public Policy policy;
  public String etag;
  public String lastRetrievalTime;
  public boolean fromCache;

  public PolicyResponse(String appId, JSONObject json,
      Policy policy, String lastRetrievalTime) {
    this.json = json;
    this.policy = policy;
    this.lastRetrievalTime = lastRetrievalTime;
    // Every response starts as not from cache until setFromCache changes it.
    this.fromCache = false;
  }

  public String getLastRetrievalTime() {
    return lastRetrievalTime;
  }
  
  public void setLastRetrievalTime(String lastRetrievalTime) {
    this.lastRetrievalTime = lastRetrievalTime;
  }
  
  public void setFromCache(boolean value) {
    this.fromCache = value;
  }

  public Policy getPolicy() {
    return policy;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public JSONObject getJson() {
    return this.json;
  }

  public String getJsonString() {
    // Returns null when json is null.
    return this.json == null ? null : this.json.toString();
  }

  public String getEtag() {
    return this.etag;
  }

  public boolean isFromCache() {
    return fromCache;
  }

}
