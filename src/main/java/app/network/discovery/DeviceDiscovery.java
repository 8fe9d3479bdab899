package app.network.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import app.telemetry.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects hosts found by DNS-SD into devicesByHost. Results arrive on discovery callbacks after
 * the constructor returns, so the map keeps growing until stopDiscovery.
 */
public class DeviceDiscovery {

  /**
   * Wrapper to help find and resolve devices
   */
  public final NsdDiscovery nsdHelper;

  /**
   *  List of active discovery listeners
   */
  public final ArrayList<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<NsdManager.DiscoveryListener>();
  
  /**
   * A map of host addresses to DeviceInfo
   */
  public final HashMap<String, DeviceInfo> devicesByHost = new HashMap<String, DeviceInfo>();

  /**
   * Construct a device discovery
   * <p/>
   * Can identify all network services running on the current network
   * There is a one to many relationship of hosts to services
   *
   * @param nsdHelper the helper to discover services
   */
  public DeviceDiscovery(NsdDiscovery nsdHelper) {
    this.nsdHelper = nsdHelper;

    discoveryListeners.clear();

    // Discovery starts in the constructor, so building an instance is enough to begin.
    startDnsSdDiscovery();
  }

  /**
   * Get the list of discovered devices
   *
   * @return the list of devices discovered so far
   */
  public HashMap<String, DeviceInfo> getDevices() {
    return this.devicesByHost;
  }

  /**
   * Start to discover generic device information
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final void startServiceDiscovery(String service) {
    // Instantiate a new DiscoveryListener
    final NsdManager.DiscoveryListener mDiscoveryListener = new BaseDiscoveryListener() {

      @Override
      public void onServiceFound(NsdServiceInfo service) {
        // We have a new service that we found
        AppLogger.logError("Service discovery success: " + service);
        // Each found service is resolved separately to learn its host address.
        NsdManager.ResolveListener listener = new NsdManager.ResolveListener() {
          @Override
          public void onResolveFailed(NsdServiceInfo service, int errorCode) {
            AppLogger.logError("Resolution failed : " + errorCode + " for service: " + service);
          }

          @Override
          public void onServiceResolved(NsdServiceInfo service) {
            AppLogger.logWarning("Resolution Success: " + service.toString());
            // Update the map of devices we've learned about
            String ipAddress = service.getHost().getHostAddress();

            // One entry per host address. Each resolved service appends its type, and deviceName
            // takes the name of the last service resolved. A service resolved twice is listed
            // twice.
            DeviceInfo device = devicesByHost.get(ipAddress);
            if (device == null) {
              device = new DeviceInfo();
              devicesByHost.put(ipAddress, device);
            }

            // Learn about the device
            device.deviceName = service.getServiceName();
            device.services.add(service.getServiceType());
          }
        };

        nsdHelper.resolveService(service, listener);
      }
    };

    // Keep track of the discovery listener
    discoveryListeners.add(mDiscoveryListener);

    // Start searching for device information
    nsdHelper.startDiscovery(service, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
  }

  /**
   * Stop all service discovery
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void stopDiscovery() {
    // Stops every listener ever added, including the per-type ones. A failure on one is logged and
    // the rest still stop. The list is kept, so a second call stops them all again.
    for (NsdManager.DiscoveryListener listener : discoveryListeners) {
      try {
        nsdHelper.stopDiscovery(listener);
      } catch (Exception e) {
        AppLogger.logException(e);
      }
    }
  }

  /**
   * Start to discover what services are running on the network
   * For any services identified, also perform full service discovery for that service
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final void startDnsSdDiscovery() {
    // Instantiate a new DiscoveryListener
    final NsdManager.DiscoveryListener mDiscoveryListener = new BaseDiscoveryListener() {

      @Override
      public void onServiceFound(NsdServiceInfo service) {
        // We have a new service that we found
          AppLogger.logError("Service discovery success: " + service);
          // type is "_http._tcp.local."
          // Need to strip off ".local."
          String serviceType = service.getServiceName() + "." + service.getServiceType();
          // replace removes every ".local." occurrence. For example, a name of "_http" and a type
          // of "_tcp.local." give "_http._tcp".
          serviceType = serviceType.replace(".local.", "");
          // Every found type starts its own discovery with a new listener, which is added to
          // discoveryListeners.
          startServiceDiscovery(serviceType);
      }
    };

    // Keep track of the discovery listener
    discoveryListeners.add(mDiscoveryListener);

    // Start searching for available services
    nsdHelper.startDiscovery("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
  }

  /**
   * Contains information about a device with network services
   */
  public static class DeviceInfo {
    /**
     * Canonical name of the device
     */
    public String deviceName;

    /**
     * List of services associated with the device
     */
    public final ArrayList<String> services = new ArrayList<String>();

    @Override
    public String toString() {
      return "Device Name: " + deviceName + ", Services: " + services.toString();
    }
  }

  /**
   * No-op defaults, so subclasses override only onServiceFound. Start or stop failures and lost
   * services are ignored.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public class BaseDiscoveryListener implements NsdManager.DiscoveryListener {

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {

    }

    @Override
    public void onDiscoveryStarted(String serviceType) {

    }

    @Override
    public void onDiscoveryStopped(String serviceType) {

    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {

    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {

    }
  }
}
