/*
 * Thin wrapper over Android's NsdManager, taken from the given Context, that starts and stops
 * DNS-SD service discovery and resolves a found service. The caller must pass the same
 * DiscoveryListener to stopDiscovery that it gave startDiscovery, because NsdManager identifies a
 * running discovery by its listener.
 */
package app.network.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

public class NsdDiscovery {
    public final NsdManager nsdManager;

    public NsdDiscovery(Context context) {
        this.nsdManager = (NsdManager) context
                .getSystemService(Context.NSD_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopDiscovery(DiscoveryListener listener) {
        this.nsdManager.stopServiceDiscovery(listener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resolveService(NsdServiceInfo info, final ResolveListener listener) {
        // Each call wraps the caller's listener in a new ResolveListener that forwards both
        // callbacks unchanged, so NsdManager only ever holds the wrapper.
        this.nsdManager.resolveService(info, new ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                listener.onResolveFailed(serviceInfo, errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                listener.onServiceResolved(serviceInfo);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startDiscovery(String serviceType, int protocolType,
                               DiscoveryListener listener) {
        this.nsdManager.discoverServices(serviceType, protocolType, listener);
    }

}
