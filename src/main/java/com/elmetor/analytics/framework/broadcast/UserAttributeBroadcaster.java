/*
 * Sends a user attribute map to every sink, each sink getting its own copy, and logs problems only
 * in debug mode. Returns false for an empty sink list or a null or empty map. Otherwise it returns
 * the AND of every sink's reply, with a thrown exception counted as false.
 */
package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserAttributeBroadcaster to send the user attribute.
 */
public class UserAttributeBroadcaster implements IUserAttributeBroadcaster {

	public List<ISink> mSinks;
	public static final String TAG = "UserAttributeBroadcaster";

	public UserAttributeBroadcaster(ISinkManager pluginManager) {

		mSinks = new ArrayList<ISink>();

		// Keeps the empty list when the manager or its list is null.
		if (pluginManager != null && pluginManager.getSinks() != null)
			mSinks = pluginManager.getSinks();
	}

	private void logToConsole(String msg) {
		if (AnalyticsContext.getContext().isDebug()) {
			Log.d(TAG, msg);
		}
	}

	private boolean validateSink(List<ISink> mSinks) {

		// Only an empty list fails the check.
		if (mSinks != null && mSinks.size() == 0) {
			logToConsole("Plugin list is Empty");
			return false;
		}
		return true;
	}

	@Override
	public boolean broadcast(final Map<String, String> userAttribute) {

		boolean localResult = true;

		if (!validateSink(mSinks))
			return false;

		if (userAttribute == null) {
			logToConsole("UserAttribute is null");
			return false;
		}

		if (userAttribute.size() == 0) {
			logToConsole("userAttribute data is empty");
			return false;
		}
		for (ISink sink : mSinks) {
			try {
				// Compound &= always evaluates its right side, so every sink is still called after
				// one returns false.
				localResult &= sink.sendUserAttribute(new HashMap<String, String>(
						userAttribute));
			} catch (Exception e) {
				logToConsole(e.getMessage());
				localResult = false;
			}
		}
		return localResult;

	}
}
