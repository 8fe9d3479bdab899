package com.elmetor.analytics.framework.broadcast;

import java.util.List;

/**
 * Holds the configured sinks.
 */
public interface ISinkManager {

	/**
	 * @return the sinks.
	 */
	List<ISink> getSinks();
}
