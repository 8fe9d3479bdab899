/*
 * Lazily builds one shared BaseStore for FCM using double-checked locking. The volatile field
 * makes a fully built instance visible to other threads without them taking the lock.
 */
package app.messaging.fcm.registration;

import android.content.Context;

import app.messaging.registry.BaseStore;

public class FcmHelper extends BaseStore {

    public static volatile FcmHelper instance;

    public FcmHelper(Context context) {
        super(context);
    }

    public static FcmHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (FcmHelper.class) {
                if (instance == null) {
                    // Only the Context passed on the first call is kept, and the contexts of later
                    // calls are ignored.
                    instance = new FcmHelper(context);
                }
            }
        }
        return instance;
    }

}
