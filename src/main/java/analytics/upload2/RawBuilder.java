package analytics.upload2;

import android.content.Context;

import app.event.model.Event;
import app.event.model.EventSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Raw-event variant of BatchBuilder. Raw events are grouped by their field names, storage code
 * and raw version, which go in the request headers; the body is the events' raw rows, one per
 * line, as text.
 */
public class RawBuilder extends BatchBuilder {

	public static final String[] RAW_HEADERS = {"fieldnames", "storage_code", "rawversion"};

	public RawBuilder(Context context, EventSettings policy, String serviceId, String appId, String eventType) {
		super(context, policy, serviceId, appId, eventType);
	}

	@Override
	public ArrayList<UploadRequest> build(ArrayList<Event> events) {
		LinkedHashMap<String, ArrayList<Event>> groups = new LinkedHashMap<String, ArrayList<Event>>();
		for (Event event : events) {
			StringBuilder key = new StringBuilder();
			for (String name : RAW_HEADERS) {
				key.append(event.getAttribute(name)).append('\u0001');
			}
			if (!groups.containsKey(key.toString())) {
				groups.put(key.toString(), new ArrayList<Event>());
			}
			groups.get(key.toString()).add(event);
		}

		ArrayList<UploadRequest> requests = new ArrayList<UploadRequest>();
		for (ArrayList<Event> group : groups.values()) {
			requests.addAll(super.build(group));
		}
		return requests;
	}

	@Override
	public String createBody(ArrayList<Event> batch) {
		StringBuilder body = new StringBuilder();
		for (Event event : batch) {
			if (body.length() > 0) {
				body.append('\n');
			}
			body.append(event.getRawData());
		}
		return body.toString();
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public HashMap<String, String> createHeaders(Event first) {
		HashMap<String, String> headers = super.createHeaders(first);
		for (String name : RAW_HEADERS) {
			if (first.getAttribute(name) != null) {
				headers.put(name, first.getAttribute(name));
			}
		}
		return headers;
	}
}
