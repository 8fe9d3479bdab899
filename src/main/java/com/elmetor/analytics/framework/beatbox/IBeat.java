package com.elmetor.analytics.framework.beatbox;

/**
 * A scheduled operation of the beat box.
 */
public interface IBeat {

	/**
	 * Performs the operation.
	 * @return true if it succeeded.
	 */
	boolean beat();
}
