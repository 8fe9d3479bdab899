/*
 * Wraps a CdcPropertyStore created from the context and passes string reads and writes through to
 * it under the caller's key.
 */
package csp.enrollment2;

import android.content.Context;

/**
 * Enrollment times (dbsetup_time, dbupgrade_time, g_contextEnrollUploadedTime,
 * g_contextEnrollModifiedTime, g_userinfochangedTime), kept as properties in tb_cdcproperties.
 */
public class EnrollmentPrefs
{
	public CdcPropertyStore store;

	public EnrollmentPrefs(Context context)
	{
		this.store = new CdcPropertyStore(context);
	}

	/**
	 * Null when the value was never stored or can't be read.
	 */
	public String getValue(String key)
	{
		return store.getProperty(key);
	}

	/**
	 * Returns the store's result, so the caller learns whether the value was saved.
	 */
	public boolean setValue(String key, String value)
	{
		return store.setProperty(key, value);
	}
}
