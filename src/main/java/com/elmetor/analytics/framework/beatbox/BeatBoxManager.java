/*
 * Builds one scheduler per configuration entry and stores it under the entry's name for lookup
 * through getBeat. Each scheduler is created by passing the class named in typeFullName, the
 * context and that entry to Utility.createObject. Construction stops with InitializationException
 * on a null or empty list, a missing name or type, or any failure while creating the object.
 */
package com.elmetor.analytics.framework.beatbox;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeatBoxManager {

	/**
	 * Keyed by scheduler name; an entry with a duplicate name replaces the earlier one.
	 */
	public final Map<String, IBeat> beats;
	
	public BeatBoxManager(Context context, List<IConfiguration> configuration) throws InitializationException{
		beats = new HashMap<>();
		initialize(context, configuration);
	}
	
	/***
	 * Verify configuration and create the scheduler
	 * @param context
	 * @param configuration
	 * @exception InitializationException
	 */
	private void initialize(Context context, List<IConfiguration> configuration) throws InitializationException{
		if (configuration == null) {
			throw new InitializationException("Invalid configuration - <schedulers> key is not found!");
		} else {
			if (configuration.size() == 0) {
				throw new InitializationException("Invalid configuration - <schedulers> list is Empty!");
			}

			for(IConfiguration schedularConfig : configuration) {
				String name = schedularConfig.getValue("name");
				String typeFullName = schedularConfig.getValue("typeFullName");

				if (TextUtils.isEmpty(name)) {
					throw new InitializationException("Invalid configuration - <schedulers> name key is missing or empty!");
				}
				else if (TextUtils.isEmpty(typeFullName)) {
					throw new InitializationException("Invalid configuration - <schedulers> typeFullName key is missing or empty!");
				}
				IBeat beat= null;
				try {
					// The cast sits inside the try, so a class that is not an IBeat is also
					// reported as an invalid typeFullName.
					beat = (IBeat) Utility.createObject(typeFullName, context, schedularConfig);
					beats.put(name, beat);
				}
				catch (Exception e) {
					// An InitializationException carried as the cause keeps its own message, so
					// the scheduler's configuration error surfaces; any other failure becomes a
					// generic invalid-type error.
					if (e.getCause() instanceof InitializationException) {
						throw new InitializationException(e.getCause().getMessage(), e);
					}
					else {
						throw new InitializationException("Invalid configuration - <schedulers> typeFullName <" + typeFullName +"> is invalid!");
					}
				}
			}
		}
	}

	/**
	 * Returns null for a name that was not configured.
	 */
	public IBeat getBeat(String name){
		return beats.get(name);
	}
}
