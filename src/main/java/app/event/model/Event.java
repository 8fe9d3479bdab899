package app.event.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.DataUtils;
import app.json.reader.JsonReader;
import app.logging.Logger;

/**
 * An event holds top-level attributes, a nested event-data map and a flag per filter type. Only
 * the filter map is created up front; attributes and event data stay null until loaded or first
 * written, so readers must allow for null.
 */
public class Event {
	public final static String TAG = "a";

	public String sessionId;
	public String rawData;
	public EventFormat format;

	public HashMap<String, String> eventData;
	public HashMap<String, String> attributes;
	public HashMap<EventFilterType, Boolean> filterResults;

	public boolean persistent;

	public Event() {
		this(EventFormat.unknown, false);
	}

	public Event(EventFormat format, boolean keepData) {
		this.format = format;
		this.persistent = keepData;
		this.filterResults = new HashMap<EventFilterType, Boolean>();
	}

	/**
	 * Marks that filtering of the event has been done by the given filter
	 * type. <br/>
	 * E.g., if Regex Filter has been applied on the event, mark the regex filter
	 * as true.
	 *
	 * @param type
	 *            The type of filter applied on the event.
	 */
	public void markFiltered(EventFilterType type) {
		// Only true is ever stored; isFiltered reports false for any type that was never marked.
		filterResults.put(type, true);
	}

	public void setFormat(EventFormat format) {
		this.format = format;
	}

	/**
	 * Put the key-value pair to a map - event data
	 *
	 * @param key
	 *            - the key
	 * @param value
	 *            - the value
	 * @param retain
	 *            - retain previous value for key
	 */
	public void putEventData(String key, String value, boolean retain) {
		// A null or empty key is silently ignored.
		if (key == null || key.isEmpty()) {
			return;
		}

		// With retain set, a key that already exists keeps its value even when that value is null,
		// because presence is checked with containsKey.
		if (retain && this.containsEventData(key)) {
			return;
		}

		if (eventData == null) {
			eventData = new HashMap<String, String>();
		}

		eventData.put(key, value);
	}

	public void setEventData(HashMap<String, String> data) {
		this.eventData = data;
	}

	/**
	 * Check whether event data has specified key
	 *
	 * @param key the key
	 * @return the finding result
	 */
	public boolean containsEventData(String key) {
		return (eventData != null && eventData.containsKey(key));
	}

	/**
	 * Parse the event from JSON data and keep the supplied raw data. The raw
	 * data must have a non-empty value
	 *
	 * @param data        event JSON data
	 * @param loadRawData raw data
	 * @return event parsing status
	 */
	public boolean loadRawData(String data, String loadRawData) {
		// Always reads attributes from under the "event" root node.
		boolean load = normalizeAttributes(data, true);
		if (load) {
			// rawData is assigned whenever parsing succeeds, even when it is empty and the method
			// then returns false.
			rawData = loadRawData; // only kept when parsing succeeded
		}

		// Both parsing and a non-empty raw string are required, so a successful parse with ""
		// still returns false.
		return (load && DataUtils.isNotEmpty(loadRawData));
	}

	/**
	 * Parse event and normalize required attributes values in lowercase
	 *
	 * @param data           event JSON data
	 * @param hasBracketRoot read the attributes from the "event" root node
	 * @return event parsing status
	 */
	public boolean normalizeAttributes(String data, boolean hasBracketRoot) {
		// If parsing fails, nothing is lowercased and false is returned.
		if (!loadFromJson(data, hasBracketRoot)) {
			return false;
		}

		ArrayList<String> params = new ArrayList<String>();

		params.add("applicationid");
		params.add("eventtype");
		params.add("sourceid");

		// Only these three keys are lowercased; every other attribute keeps its case. The
		// application id, event type and source id getters rely on this step.
		for (String name : params) {
			if (this.attributes.containsKey(name)) {
				String val = this.attributes.get(name);
				if (val != null) {
					val = val.toLowerCase();
					this.attributes.put(name, val);
				}
			}
		}

		return true;
	}

	/**
	 * Retrieve the application id from the attributes of the event
	 *
	 * @return event's application id
	 */
	public String getApplicationId() {
		return this.getAttribute("applicationid");
	}

	/**
	 * Retrieve the component name from the attributes of the event
	 *
	 * @return event's component name
	 */
	public String getComponent() {
		// The attribute wins. Event data is consulted only for json-format events. The result is
		// always lowercase, and an empty value becomes null.
		String comp = this.getAttribute("component");
		if (comp == null || comp.isEmpty()) {
			if (this.getFormat() == EventFormat.json) {
				comp = getEventValue("component");
				if (comp != null && !comp.isEmpty()) {
					comp = comp.toLowerCase();
				} else {
					comp = null;
				}
			} else {
				comp = null;
			}
		} else {
			comp = comp.toLowerCase();
		}

		return comp;
	}

	/**
	 * Load event & event data attribute values in json parser
	 *
	 * @param data           event JSON data
	 * @param hasBracketRoot read the attributes from the "event" root node
	 * @return event parsing status
	 */
	public final boolean loadFromJson(String data, boolean hasBracketRoot) {
		JsonReader parser = this.createParser();
		try {
			// Parse event attributes from raw data
			parser.loadJson(data, false);
			// With the bracket root the attributes are the string map under "event"; without it
			// they are all top-level strings.
			this.attributes = hasBracketRoot ? parser.getStringHashMap("event", true, true) : parser.getAllStringsNormalized(true);

			// "event_data" is taken out of the attributes and parsed as its own JSON. If it is
			// absent, any existing eventData is left as it was.
			String values = this.attributes.remove("event_data");
			if (values != null) {
				// Parse event data attributes from raw data
				parser.loadJson(values, false);
				this.eventData = parser.getAllStringsNormalized(false);
			}

		} catch (Exception e) {
			// Any exception returns false. The attributes may already have been replaced by then.
			Logger.error(TAG, "Exception in loadFromJson :" + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Instantiate the Parser object
	 *
	 * @return new JsonReader object
	 */
	public JsonReader createParser() {
		return new JsonReader();
	}

	/**
	 * Get event's event data attribute
	 *
	 * @param key attribute's key name
	 * @return attribute value for the key
	 */
	public String getEventValue(String key) {
		if (eventData != null && eventData.containsKey(key)) {
			return eventData.get(key);
		}

		return null;
	}

	/**
	 * Get event's attribute
	 *
	 * @param key attribute's key name
	 * @return attribute value for the key
	 */
	public String getAttribute(String key) {
		if (attributes != null && attributes.containsKey(key)) {
			return attributes.get(key);
		}

		return null;
	}

	/**
	 * Prepare the event data as string, Json formatting
	 *
	 * @param all true, complete Json with the root node
	 * @return Json string format of the event
	 */
	public String toJsonString(boolean all) {
		return toJSON(all).toString();
	}

	/**
	 * Prepare event data as JSON object
	 *
	 * @param all true, complete Json with the root node
	 * @return Json format of the event
	 */
	public JSONObject toJSON(boolean all) {
		// Builds {"event": {attributes..., "event_data": {...}}}. The attributes are written after
		// event_data, so an attribute with that name would replace the nested object.
		JSONObject obj = createJsonObject();
		try {
			JSONObject ret = createJsonObject();

			if (this.eventData != null) {
				JSONObject ed = createJsonObject();
				for (String key : this.eventData.keySet()) {
					ed.put(key, this.eventData.get(key));
				}

				ret.put("event_data", ed);
			}

			if (this.attributes != null) {
				for (String key : this.attributes.keySet()) {
					ret.put(key, this.attributes.get(key));
				}
			}

			obj.put("event", ret);

			// When all is false, only the inner object is returned, without the "event" wrapper.
			return all ? obj : obj.getJSONObject("event");
		} catch (JSONException e) {
			Logger.error(TAG, "Exception in toJSON " + e.getMessage());
			// On failure the outer object is returned, which may still be empty.
			return obj;
		}
	}

	/**
	 * Get type of the event
	 *
	 * @return event type
	 */
	public String getEventType() {
		return getAttribute("eventtype");
	}

	/**
	 * Instantiate the Json object
	 *
	 * @return new JSONObject
	 */
	public JSONObject createJsonObject() {
		return new JSONObject();
	}

	/**
	 * Put the key-value pair to a map - attributes
	 *
	 * @param key   the attribute Key
	 * @param value attribute Value
	 * @param retain retain previous value for key
	 */
	public void putAttribute(String key, String value, boolean retain) {
		if (key == null || key.isEmpty()) {
			return;
		}

		if (retain && this.hasAttribute(key)) {
			return;
		}

		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}

		attributes.put(key, value);
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Get event attributes
	 *
	 * @return attributes
	 */
	public HashMap<String, String> getAttributes() {
		return this.attributes;
	}

	/**
	 * Check whether event has specified key
	 *
	 * @param key the key
	 * @return the finding result
	 */
	public boolean hasAttribute(String key) {
		return (attributes != null && attributes.containsKey(key));
	}

	/**
	 * Get sessionId of the event
	 *
	 * @return event sessionId
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Set session Id
	 *
	 * @param sessionId
	 *            the session id
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Check whether the event is filtered by a filter type
	 *
	 * @param filterType
	 *            The type of filter
	 * @return TRUE if the event is filtered by the filter type
	 */
	public boolean isFiltered(EventFilterType filterType) {
		if (filterResults.containsKey(filterType)) {
			return filterResults.get(filterType);
		}

		return false;
	}

	/**
	 * Retrieve event data as HashMap object
	 *
	 * @return event data as HashMap
	 */
	public HashMap<String, String> getEventData() {
		return this.eventData;
	}

	/**
	 * Get the size of the event
	 *
	 * @return size of the event
	 */
	public long getSize() {
		// Raw events are measured by rawData length, for example "abc" gives 3, and null gives 0.
		// All other formats add DataUtils.totalLength of both maps.
		return (this.format == EventFormat.raw) ? ((this.rawData != null) ? rawData.length() : 0) : DataUtils.totalLength(attributes) + DataUtils.totalLength(eventData);
	}

	/**
	 * Set raw data
	 *
	 * @param data raw data
	 */
	public void setRawData(String data) {
		this.rawData = data;
	}

	/**
	 * Get event's raw data
	 *
	 * @return event raw data string
	 */
	public String getRawData() {
		return this.rawData;
	}

	/**
	 * Get the source Id of the event
	 *
	 * @return source Id
	 */
	public String getSourceId() {
		return this.getAttribute("sourceid");
	}

	/**
	 * Get the timestamp of the event
	 *
	 * @return timestamp
	 */
	public String getTimestamp() {
		return this.getAttribute("timestamp");
	}

	/**
	 * Get the persistence flag of the event
	 *
	 * @return persistence status of the event
	 */
	public boolean isPersistent() {
		return this.persistent;
	}

	/**
	 * Get format of the event
	 *
	 * @return format of the event
	 */
	public EventFormat getFormat() {
		return this.format;
	}
}
