/*
 * Holds one upload request: a service id, the row ids of the events it carries, an auth token,
 * extra headers, and the type and endpoint values that UploadTask.postBatch passes to
 * HttpClient.post.
 */
package analytics.upload2;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadRequest {
	public String serviceId; 
	/**
	 * Row ids of the events in this request; once a post is accepted, UploadTask deletes exactly
	 * these rows from the store.
	 */
	public ArrayList<String> eventIds;
	public String endpoint;
	public String authToken;
	public HashMap<String,String> headers;
	public String type;
		
	public UploadRequest(){
		
	}
	
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public void setEventIds(ArrayList<String> eventIds) {
		this.eventIds = eventIds;
	}
	public void setHeaders(HashMap<String,String> headers) {
		this.headers = headers;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	public ArrayList<String> getEventIds() {
		return eventIds;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	public String getAuthToken() {
		return authToken;
	}
	public void setType(String type) {
		this.type = type;
	}
	public HashMap<String,String> getHeaders() {
		return headers;
	}
	public String getType() {
		return type;
	}
}
