package com.elmetor.analytics.framework.attach;

import java.util.Map;

/**
 * One attach process: adds default attributes to event data.
 */
public interface IAttach {

	/**
	 * @param data the event data.
	 * @return the data with the default attributes.
	 */
	Map<String, String> attachData(Map<String, String> data);
}
