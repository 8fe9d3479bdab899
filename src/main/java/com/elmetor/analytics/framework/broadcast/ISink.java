package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * An output that tracked items are sent to.
 */
public interface ISink {

	/**
	 * @param item the tracked item.
	 * @return true if the item was accepted.
	 */
	boolean send(ITrackingItem item);

	/**
	 * @param userAttribute the user attributes.
	 * @return true if the attributes were accepted.
	 */
	boolean sendUserAttribute(Map<String, String> userAttribute);

	/**
	 * @return the configured name of the sink.
	 */
	String getName();
}
