/*
 * Tests LAN fingerprinting against a LanStandIn device on loopback that answers SSDP, a
 * description fetch and NetBIOS, which the cloud lists as joined to the LAN router. setUp points
 * SsdpDeviceFinder, NetBiosResolver and PingHelper at that device and cuts the scan timeout to 2
 * seconds. Sign-in then asks Android to start FingerprintingService only when the router has
 * mobileFp, and runStartedService runs it as the system would. The tests read cloud.requests for
 * the upload POSTs and lan.queries for what was asked on the LAN.
 */
package com.zenrivio.shp.fingerprinting;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.network.discovery.DeviceFingerprinter;
import app.network.discovery.NetBiosResolver;
import app.network.discovery.PingHelper;
import app.network.discovery.SsdpDeviceFinder;
import app.notification.RouterManager;
import app.notification.TrustedDeviceList;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;
import lan.LanStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LAN fingerprinting, started by the sign-in when the subscription has it, against a LAN device on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FingerprintingServiceTest {

    private CloudStandIn cloud;
    private LanStandIn lan;
    private Application app;
    private String routerId;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start();
        routerId = AppCloud.of(cloud).lanRouterId();
        // The name, description and model the device answers with.
        lan = LanStandIn.start("MEDIA-BOX", "Living room player", "StreamBox");
        // Registers the device at its loopback address under the LAN router; the returned id
        // appears in the upload paths.
        deviceId = AppCloud.of(cloud).join(routerId, lan.address(), "Linux");
        SsdpDeviceFinder.searchAddress = lan.address();
        SsdpDeviceFinder.searchPort = lan.ssdpPort();
        NetBiosResolver.port = lan.netBiosPort();
        NetBiosResolver.instance = null;
        PingHelper.pingCommand = "ping";
        // Two seconds keeps each scan short, including the one where no device answers.
        DeviceFingerprinter.scanTimeoutSeconds = 2;
    }

    @After
    public void tearDown() {
        lan.stop();
        cloud.stop();
    }

    /** Does the host's part: runs the service the app asked Android to start. */
    private void runStartedService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FingerprintingService.class.getName(), started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1, as a first start would.
        Robolectric.buildService(FingerprintingService.class, started).create().startCommand(0, 1);
    }

    /** Whether the cloud was sent a POST to this path (after the service's base). */
    private boolean posted(String path) {
        // Holds the list's lock while reading it, because the cloud can add requests while this
        // runs.
        synchronized (cloud.requests) {
            for (String line : cloud.requests) {
                if (line.startsWith("POST ") && line.contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void deviceAnsweringSsdpAndNetBiosIsFoundAndItsDescriptionUploaded() throws Exception {
        AppCloud.of(cloud).subscribe(routerId, "mobileFp");
        TestCloud.signIn(app, cloud);
        runStartedService();

        // Both uploads for the device must reach the cloud with status 200: the UPnP description
        // and the mobile fingerprint.
        TestCloud.waitFor(() -> posted("/fingerprint/v3/upnp/" + deviceId + " 200")
                && posted("/fingerprint/v3/mobile/" + deviceId + " 200"));
        assertTrue(lan.queries.contains("M-SEARCH"));
        assertTrue(lan.queries.contains("GET /device.xml"));
        assertTrue(lan.queries.contains("NBSTAT"));

        TrustedDeviceList devices = RouterManager.getInstance().findRouter(routerId).getDeviceList();
        // Clears the last refresh time so refreshDevices fetches the list again, and the fresh
        // list must mark the UPnP description uploaded.
        devices.resetLastRefreshTime();
        TestCloud.Outcome refreshed = new TestCloud.Outcome();
        devices.refreshDevices(refreshed);
        assertNull(refreshed.await().error);
        assertTrue(devices.findDevice(deviceId).isUpnpUploaded());
    }

    @Test
    public void nothingFoundWhenNoDeviceAnswers() throws Exception {
        // With the device stopped first, neither SSDP nor NetBIOS gets an answer.
        lan.stop();
        AppCloud.of(cloud).subscribe(routerId, "mobileFp");
        TestCloud.signIn(app, cloud);
        runStartedService();

        // the ping still answers, so the OS family is all that is sent
        TestCloud.waitFor(() -> posted("/fingerprint/v3/mobile/" + deviceId + " 200"));
        assertFalse(posted("/fingerprint/v3/upnp/"));
    }

    @Test
    public void notSubscribedNothingScannedOrSent() throws Exception {
        TestCloud.signIn(app, cloud);

        // Without mobileFp the sign-in starts no service, so nothing reaches the LAN or the cloud.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(lan.queries.isEmpty());
        assertFalse(posted("/fingerprint/"));
    }
}
