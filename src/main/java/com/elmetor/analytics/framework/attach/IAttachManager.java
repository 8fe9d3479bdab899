package com.elmetor.analytics.framework.attach;

import java.util.Map;

/**
 * Container of the attach processes.
 */
public interface IAttachManager {

	/**
	 * @param data the event data.
	 * @return the data with the default attributes.
	 */
	Map<String, String> attachData(Map<String, String> data);
}
