package com.elmetor.analytics.framework.broadcast;

/**
 * Hands a tracked item to every sink.
 */
public interface IBroadcaster {

	/**
	 * @param item the tracked item.
	 * @return true if every sink accepted it.
	 */
	boolean broadcast(ITrackingItem item);
}
