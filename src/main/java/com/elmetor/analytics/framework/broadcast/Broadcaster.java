/*
 * Fans one tracking item out to every sink from the sink manager, giving each sink its own copy of
 * the item's data. Returns false when there are no sinks or the item or its data is null or empty.
 * Otherwise it returns true only if every sink reported success without throwing.
 */
package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Broadcaster implements IBroadcaster {

	public List<ISink> mSinks;
	public static final String TAG = "Broadcaster";

	public Broadcaster(ISinkManager sinkManager) {

		mSinks = new ArrayList<>();

		if (sinkManager != null)
			mSinks = sinkManager.getSinks();
	}

	@Override
	public boolean broadcast(final ITrackingItem dataStore) {
		
		boolean success = true;

		if (mSinks.size() == 0) {
			return false;
		}

		if (dataStore == null) {
			return false;
		}

		final Map<String, String> itemData = dataStore.getData();

		if(itemData == null) {
			return false;
		}
		
		if(itemData.size() == 0) {
			return false;
		}
		
		for(ISink sink: mSinks) {
			try {
				boolean result = sink.send(new ITrackingItem() {
					
					// A copy per sink means one sink changing its map cannot alter what later
					// sinks receive.
					public final Map<String, String> data = new HashMap<String, String>(itemData);
					
					@Override
					public Map<String, String> getData() {
						return data;
					}
				});
				if (!result) {
					success = result;
				}
			}
			catch (Exception e) {
				if(AnalyticsContext.getContext().isDebug()) {
					Log.d(TAG, e.getMessage());
				}
				// A throwing sink marks the result false but does not stop the loop, so the
				// remaining sinks still get the item.
				success = false;
			}
		}

		return success;
	}
}
