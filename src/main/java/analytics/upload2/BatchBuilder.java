/*
 * Cuts an ordered list of events into size-limited batches and turns each batch into one upload
 * request. build keeps a running size and hands every finished batch to createRequest, which
 * gathers the ids, headers, body and content type. createBody, getContentType and createHeaders
 * are the points RawBuilder overrides, so the batching stays the same while the body and headers
 * change.
 */
package analytics.upload2;

import android.content.Context;

import app.event.model.Event;
import app.event.model.EventSettings;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups the json events of one app id, event type and source id into upload requests. Each
 * request's body is a JSON array of the stored events ({"event":{...}}); the events of one request
 * add up to at most the policy's maximum upload size, and a larger event goes alone.
 */
public class BatchBuilder {
	public Context context;
	public EventSettings policy;
	public String serviceId;
	public String appId;
	public String eventType;

	public BatchBuilder(Context context, EventSettings policy, String serviceId, String appId, String eventType) {
		this.context = context;
		this.policy = policy;
		this.serviceId = serviceId;
		this.appId = appId;
		this.eventType = eventType;
	}

	/**
	 * Splits the events, in their order, into requests.
	 * @param events
	 * @return the requests; empty for no events
	 */
	public ArrayList<UploadRequest> build(ArrayList<Event> events) {
		ArrayList<UploadRequest> requests = new ArrayList<UploadRequest>();
		ArrayList<Event> batch = new ArrayList<Event>();
		long batchSize = 0;
		for (Event event : events) {
			// Closes the batch only when it already holds an event and the next one would pass the
			// maximum; a sum equal to the maximum still fits. With a maximum of 100 and sizes 60,
			// 50, 120, 10, the requests are [60], [50], [120] (alone, though above the limit),
			// then [10].
			if (!batch.isEmpty() && batchSize + event.getSize() > policy.getMaxSize()) {
				requests.add(createRequest(batch));
				batch = new ArrayList<Event>();
				batchSize = 0;
			}
			batch.add(event);
			batchSize += event.getSize();
		}
		// The last batch never reaches the size check inside the loop, so it is sent here.
		if (!batch.isEmpty()) {
			requests.add(createRequest(batch));
		}
		return requests;
	}

	/**
	 * The request's type is the body and its endpoint the content type, the second and third
	 * arguments of HttpClient.post in UploadTask. The auth token is the event type ("instru" for
	 * the SDK's instrumentation events).
	 */
	public UploadRequest createRequest(ArrayList<Event> batch) {
		ArrayList<String> eventIds = new ArrayList<String>();
		for (Event event : batch) {
			eventIds.add(event.getSessionId());
		}
		UploadRequest request = new UploadRequest();
		request.setServiceId(serviceId);
		request.setEventIds(eventIds);
		request.setAuthToken(eventType);
		// Headers come from the first event only; build never passes an empty batch, which get(0)
		// would reject.
		request.setHeaders(createHeaders(batch.get(0)));
		request.setType(createBody(batch));
		request.setEndpoint(getContentType());
		return request;
	}

	public String createBody(ArrayList<Event> batch) {
		JSONArray body = new JSONArray();
		for (Event event : batch) {
			body.put(event.toJSON(true));
		}
		return body.toString();
	}

	public String getContentType() {
		return "application/json";
	}

	/**
	 * Headers naming the batch's app id and event type.
	 */
	public HashMap<String, String> createHeaders(Event first) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("applicationid", appId);
		headers.put("eventtype", eventType);
		return headers;
	}
}
