package com.elmetor.analytics.framework.attach;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.Map;

/**
 * AttachManager used as conatiner of all attach process.
 */
public class AttachManager implements IAttachManager {

	public final IAttach attachDefaults;
	
	public static final long DEFAULT_SESSION_DURATION_MILLISECOND = 1800000L;
	public static final String DEFAULT_SESSION_DURATION = "DefaultSessionDuration";

	/***
	 * Initialize the attach process.
	 * @param configuration
	 */
	public AttachManager(IConfiguration configuration){
		// 1800000 ms is 30 minutes.
		long sessionDuration = DEFAULT_SESSION_DURATION_MILLISECOND;
		String duration = configuration.getValue(DEFAULT_SESSION_DURATION);

		// A missing, empty or non-numeric value falls back to the default. Any value
		// Long.parseLong accepts is used as is, in milliseconds, including zero or negative.
		if(!TextUtils.isEmpty(duration)) {

			try {
				sessionDuration = Long.parseLong(duration);

			} catch (NumberFormatException e) {
				sessionDuration  = DEFAULT_SESSION_DURATION_MILLISECOND;
			}
		}
		attachDefaults = new AttachDefaults(sessionDuration);
	}

	/*
	 * Adds the default attributes to the input data.
	 * @param data
	 * @return data with modified data
	 */
	@Override
	public Map<String,String> attachData(Map<String, String> data) {
		return attachDefaults.attachData(data);
	}
}
