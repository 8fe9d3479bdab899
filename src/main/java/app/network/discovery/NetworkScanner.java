package app.network.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.telemetry.AppLogger;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Use SSDP to conduct a network scan in a long-running background thread
 */
public class NetworkScanner {
    /**
     * Application context
     */
    public final Context context;

    /**
     * Device discovery engine
     */
    public DeviceDiscovery discovery;

    /**
     * WiFi manager passed to the SSDP scan
     */
    public final WifiManager wifiManager;

    /**
     * SSDP device discovery
     */
    public SsdpDeviceFinder scanThread;

    /**
     * Duration of the scan time out
     */
    public final int timeoutSeconds;
    
    /**
     * Scan flag. 
     */
    public volatile boolean scanning;

    /**
     * Create a device scanner
     * <p/>
     * Performs simple SSDP and on Lollipop and above will also perform advanced device discovery
     *
     * @param context        the application context
     * @param wifiManager    the WiFi manager passed to the SSDP scan
     * @param timeoutSeconds duration of the scan time out
     * @throws InterruptedException if the thread waiting to perform the scan is interrupted
     */
    public NetworkScanner(Context context, WifiManager wifiManager, int timeoutSeconds) throws InterruptedException {
        // The whole scan runs inside the constructor, which returns only after the SSDP thread has
        // stopped.
        this.context = context;
        this.wifiManager = wifiManager;
        this.discovery = null;
        this.scanThread = null;
        this.timeoutSeconds = timeoutSeconds;
        this.scanning = true;
        runScanWithTimeout();
    }

    /**
     * Get a map of host addresses(key) to DeviceInfo objects (value)
     * <p/>
     * Only available on Lollipop and above
     *
     * @return the list of DeviceInfo objects
     */
    public HashMap<String, DeviceDiscovery.DeviceInfo> getDevices() {
        // discovery is created only on API 21 and above; below that it stays null.
        return discovery.getDevices();
    }

    /**
     * Get the map of devices found by the SSDP scan
     *
     * @return the list of DeviceInfo objects
     */
    public HashMap<String, SsdpDeviceFinder.DeviceInfo> getServices() {
        return scanThread.getDevices();
    }

    /**
     * Take action to initiate advanced device discovery
     */
    public final void createDiscovery() {
        discovery = new DeviceDiscovery(new NsdDiscovery(context));
    }

    /**
     * Run device discovery for a limited amount of time
     *
     * @throws InterruptedException if the thread waiting to run the scans is interrupted
     */
    public final void runScanWithTimeout() throws InterruptedException {
        // Create an executor the manage the lifetime of the scans
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Build callable code to run all device scans
        Callable<Void> callableCode = new Callable<Void>() {
            @Override
            public Void call() {
                // Discovery starts before the SSDP thread so both run for the full scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    createDiscovery();
                }
                startScanThread();
                return null;
            }
        };

        // Execute the callable code
        Future<Void> future = executor.submit(callableCode);
        // No further tasks are accepted; the submitted one keeps running.
        executor.shutdown();

        // call() returns only once scanning is false, which is set in the finally block below. So
        // get() normally ends by timing out (60 seconds pass as 60000 ms), and the exception is
        // logged.
        try {
            // Wait for a limited amount of time for the callable code to complete
            future.get(TimeUnit.SECONDS.toMillis(timeoutSeconds), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            // If advanced scans are running, stop them
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above, discovery must exist here; call() creates it as its first
                // step.
                discovery.stopDiscovery();
            }

            // Tell the SSDP scan to stop
            scanThread.stopSearch();

            // Wait for the SSDP scan to completely stop
            scanThread.join();
            // Cleared only after the SSDP thread has joined. This releases the wait loop in
            // startScanThread so the task can end.
            scanning = false;

            // Blow away the callable code
            future.cancel(true);
        }
    }

    /**
     * Run the SSDP scan and sleep until it is stopped
     */
    public final void startScanThread() {
        // Set up the scanner with the same timeout settings
        scanThread = new SsdpDeviceFinder(wifiManager, timeoutSeconds);
        // Runs with the same timeout as the overall scan.
        scanThread.start();

        // Do nothing with this thread to detect a stop on the scan
        while (scanning) {
        }
    }
}
