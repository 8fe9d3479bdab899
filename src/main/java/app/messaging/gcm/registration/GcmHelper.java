/*
 * Lazily builds one shared BaseStore for GCM using double-checked locking on a volatile field. The
 * Context from the first call is the one kept.
 */
package app.messaging.gcm.registration;

import android.content.Context;

import app.messaging.registry.BaseStore;

public class GcmHelper extends BaseStore {

	public static volatile GcmHelper instance;
	
	public GcmHelper(Context context) {
		super(context);
	}

	public static GcmHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (GcmHelper.class) {
				if (instance == null) {
					instance = new GcmHelper(context);
				}
			}
		}
		return instance;
	}

}
