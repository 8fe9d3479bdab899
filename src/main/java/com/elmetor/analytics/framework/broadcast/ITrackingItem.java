package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * One tracked item handed to the sinks.
 */
public interface ITrackingItem {

	/**
	 * @return the attributes of the item.
	 */
	Map<String, String> getData();
}
