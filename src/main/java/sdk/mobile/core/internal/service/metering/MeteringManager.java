/*
 * A process-wide holder built on first use, which writes metering strings through AppStateStore.
 */
package sdk.mobile.core.internal.service.metering;

import android.content.Context;

import app.servicediscovery.AppStateStore;

/**
 * Keeps the metering data an app passes (service "CSP_Metering") with the app's state row.
 */
public class MeteringManager {
    public static volatile MeteringManager instance;
    public Context context;

    public MeteringManager(Context context) {
        this.context = context;
    }

    public static MeteringManager getInstance(Context context) {
        // Double-checked locking: the volatile field and the second check inside the lock mean
        // only one instance is built when threads race. The application context from the first
        // call is kept, and later contexts are ignored.
        if (instance == null) {
            synchronized (MeteringManager.class) {
                if (instance == null)
                    instance = new MeteringManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Stored as given in tb_appid; false when the write fails.
     */
    public boolean setMeteringParams(String appId, String data) {
        // A new AppStateStore is made on each call; its return value is passed back unchanged.
        return new AppStateStore(context).setPpMeteringData(appId, data);
    }
}
