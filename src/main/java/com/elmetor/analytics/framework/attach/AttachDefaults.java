/*
 * Builds the attribute map attached to each tracked event. It starts from the device details in
 * the context's store, then adds a session id, the current time and a fresh GUID, and copies the
 * caller's data in last.
 */
package com.elmetor.analytics.framework.attach;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.deviceinfo.DeviceInformationStore;
import com.elmetor.analytics.framework.session.GUIDSession;
import com.elmetor.analytics.framework.session.ISession;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * AttachDefaults used to add default attribute at intercept time for attach process.
 */
public class AttachDefaults implements IAttach {

	public static final String EVENT_TIME             = "Event.Time";
	public static final String EVENT_GUID             = "Event_GUID";
	public static final String PRODUCT_SESSION_ID     = "Product_SessionId";
	
	public ISession session;

	public AttachDefaults(long sessionDuration) {
		// One session object serves every attachData call on this instance, so the session id
		// comes from the same GUIDSession each time.
		session = new GUIDSession(sessionDuration);
	}

	/*
	 * This method will return the default data
	 * @param data
	 * @return data (default attributes + data )
	 */
	@Override
	public Map<String, String> attachData(Map<String, String> data) {
		Map<String, String> defaults = new HashMap<>();
		
		DeviceInformationStore deviceInformationStore = AnalyticsContext.getContext().getDeviceInformationStore();

		// Device information is optional: with no store in the context, only the three generated
		// keys and the caller's data come back.
		if(deviceInformationStore != null) {
			defaults.putAll(deviceInformationStore.getDeviceInformation());
		}

		String event_guid = Utility.generateGuid();
		String productSessionId = session.getSessionId();
		String event_time = String.valueOf(Utility.getCurrentTime());

		defaults.put(PRODUCT_SESSION_ID, productSessionId);
		defaults.put(EVENT_TIME, event_time);
		defaults.put(EVENT_GUID, event_guid);

		// Caller entries are copied last, so a caller key such as Event.Time overrides the
		// generated default value.
		defaults.putAll(data);

		return defaults;
	}
}
