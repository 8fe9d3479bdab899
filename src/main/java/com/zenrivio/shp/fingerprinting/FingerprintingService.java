/*
 * Runs one fingerprinting pass per start request. onStartCommand resolves the router, refreshes
 * its TrustedDeviceList and, on success, hands a snapshot of the devices to BackgroundExecutor. On
 * that thread fingerprintDevices probes each online device through a fresh DeviceFingerprinter and
 * writes back hostname, type and OS. Every path ends with stopSelf(startId), so an overlapping
 * later start keeps the service alive until its own run ends.
 */
package com.zenrivio.shp.fingerprinting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import app.concurrent.BackgroundExecutor;
import app.error.ShpException;
import app.network.discovery.DeviceFingerprinter;
import app.notification.Device;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.notification.TrustedDeviceList;
import app.telemetry.AppLogger;

/**
 * Fingerprints the devices of a router's home network from the phone (NSD, SSDP, ping, NetBIOS)
 * and uploads what it finds for each device: name, OS and type through Device.updateDeviceInfo,
 * UPnP descriptions through Device.saveToFile.
 */
public class FingerprintingService extends Service {

    /**
     * Starts one run for the router with this id, or for the active router when routerId is null.
     */
    public static void start(Context context, String routerId) {
        // A null routerId is still put as an extra; onStartCommand then reads null and falls back
        // to the active router.
        Intent intent = new Intent(context, FingerprintingService.class);
        intent.putExtra("routerId", routerId);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The device list is brought up to date first. The scan blocks for about a minute, so it runs
     * off the main thread; the service stops itself when the run ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With START_NOT_STICKY the service is not restarted with a null intent, but a null intent
        // is still treated as "no router id".
        String routerId = intent != null ? intent.getStringExtra("routerId") : null;
        Router router = routerId != null ? RouterManager.getInstance().findRouter(routerId)
                : RouterManager.getInstance().getActiveRouter();
        // With no router to scan, the start is ended at once so the service doesn't stay running.
        if (router == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final TrustedDeviceList deviceList = router.getDeviceList();
        deviceList.refreshDevices(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                // The list is copied so the background loop works on a fixed snapshot, even if the
                // device list changes during the scan.
                final List<Device> devices = new ArrayList<>(deviceList.getDevices());
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fingerprintDevices(devices);
                        // stopSelf(int) stops the service only if startId is the latest start, so
                        // a run that finishes early doesn't end a newer one.
                        stopSelf(startId);
                    }
                });
            }

            @Override
            public void onError(ShpException e) {
                AppLogger.logError("Fingerprinting skipped, device list not loaded: " + e.errorCode);
                // The error path also stops this start; otherwise the service would wait with no
                // run pending.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Each run scans afresh, since devices may have joined since the last one. Offline devices
     * cannot be probed and are skipped.
     */
    public final void fingerprintDevices(List<Device> devices) {
        // Resetting before getInstance gives each run a new fingerprinter instead of the one kept
        // from the last run.
        DeviceFingerprinter.resetInstance();
        DeviceFingerprinter fingerprinter = DeviceFingerprinter.getInstance(getApplicationContext());
        for (Device device : devices) {
            if (device.getConnectivity() != Device.Connectivity.ONLINE) {
                continue;
            }
            DeviceFingerprinter.FingerprintResult result = fingerprinter.fingerprint(device);
            // A null result leaves the device's stored info unchanged.
            if (result != null) {
                device.updateDeviceInfo(result.hostname, result.deviceType, result.os);
            }
        }
    }
}
