/*
 * Plain holder of per-batch settings: device, session and app version identifiers, an enabled
 * flag, free-form string properties, and start and last-sent times that stay 0 until set. Fields
 * are public, so the accessors are optional; sessionId and properties have getters but no setters.
 */
package telemetry.aggregation;

import java.util.HashMap;

/**
 * Batch metadata
 */
public class BatchMetadata
{
	public String deviceId;
	public boolean enabled;
	public String sessionId;
	public String appVersion;
	/**
	 * getProperties returns this same map reference, so changes made by callers show up here; it
	 * stays null until assigned directly.
	 */
	public HashMap<String, String> properties;

	public long startTime = 0;

	public long lastSentTime = 0;

	public HashMap<String, String> getProperties()
	{
		return properties;
	}

	public void setLastSentTime(long lastSentTime)
	{
		this.lastSentTime = lastSentTime;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public long getLastSentTime()
	{
		return lastSentTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
