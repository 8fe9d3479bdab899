package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * Hands user attributes to every sink.
 */
public interface IUserAttributeBroadcaster {

	/**
	 * @param userAttribute the user attributes.
	 * @return the result of the sinks.
	 */
	boolean broadcast(Map<String, String> userAttribute);
}
