/*
 * Guesses the operating system, device type and host name of a local network device by combining
 * several probes. The constructor runs a NetworkScanner that blocks for up to scanTimeoutSeconds
 * and keeps its NSD and SSDP results, so the shared instance from getInstance reuses one scan
 * until resetInstance clears it. fingerprint then applies ping OS detection, NSD service names, a
 * NetBIOS name, UPnP details and hostname or manufacturer rules in that order, with later steps
 * overwriting fields set by earlier ones.
 */
package app.network.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import app.notification.Device;
import app.telemetry.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceFingerprinter {
	public Context context = null;
	/**
	 * Created by the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	public static DeviceFingerprinter instance;
	/**
	 * Read when an instance is built, so a change affects only instances created afterwards, such
	 * as after resetInstance.
	 */
	public static int scanTimeoutSeconds = 60;
	public WifiManager wifiManager = null;

	public HashMap<String, DeviceDiscovery.DeviceInfo> devicesByHost = null;
	public HashMap<String, SsdpDeviceFinder.DeviceInfo> upnpDevices = null;

	public DeviceFingerprinter(Context context) {

		// With no context nothing is scanned, both maps stay null, and fingerprint relies on ping,
		// NetBIOS and hostname checks alone.
		if (context == null){
			this.context = null;
		} else {
			this.context = context;
			this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		
		try {
			NetworkScanner networkScanResults = createNetworkScanner();
			if (networkScanResults != null) {
				// NSD results are read only on Lollipop and above, the same condition under which
				// the scanner creates its discovery.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					devicesByHost = networkScanResults.getDevices();
					AppLogger.logWarning(devicesByHost.toString());
				} 
				
				upnpDevices = networkScanResults.getServices();
				AppLogger.logWarning(upnpDevices.toString());
			} 
		} catch (InterruptedException e) {
			AppLogger.logThrowable(e);
		}
	}

	public static synchronized DeviceFingerprinter getInstance(Context context){
		if (instance == null){
			instance = new DeviceFingerprinter(context);
		}
		return instance;
	}

	public static synchronized void resetInstance(){
		instance = null;
	}

	public final NetworkScanner createNetworkScanner() throws InterruptedException {
		if (context == null) {
			return null;
		}
		
		return new NetworkScanner(context, wifiManager, scanTimeoutSeconds);
	}

	public FingerprintResult fingerprint(Device device) {
		
		// A device without an IP address gets null rather than an empty result.
		if (TextUtils.isEmpty(device.getIpAddress())) {
			return null;
		}
		
		
		AppLogger.logWarning(" ==== Fingerprinting started ==== ");
		AppLogger.logWarning(device.toString());

		FingerprintResult outDevice = new FingerprintResult();
		// A device with a nickname or a non-generic type skips the ping, NetBIOS and
		// hostname/manufacturer steps; the NSD and UPnP steps still apply.
		boolean isDeviceIdentified = isDeviceIdentified(device);
		
		AppLogger.logWarning("Fingerprinting: isDeviceIdentified=" + isDeviceIdentified + " device ip" + device.getIpAddress());
		Enum osFamily = null;
		
		if (!isDeviceIdentified) {
			AppLogger.logWarning("Fingerprinting: performPing " + device.getIpAddress());
			// osFamily stays null for identified devices, which also keeps the NetBIOS step from
			// running.
			osFamily = detectOs(device.getIpAddress());

			if (osFamily != null && osFamily.compareTo(PingHelper.OsFamily.WINDOWS) == 0) {
				outDevice.os = "windows";
				AppLogger.logWarning("Looks like it is a window device");
			} else if (osFamily != null && osFamily.compareTo(PingHelper.OsFamily.LINUX) == 0) {
				outDevice.os = "linux";
				AppLogger.logWarning("Looks like it is a linux device");
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (this.devicesByHost != null) {
				DeviceDiscovery.DeviceInfo deviceWithName = devicesByHost.get(device.getIpAddress());
				
				if (deviceWithName != null) {
					outDevice.hostname = deviceWithName.deviceName;
					inferTypeFromServices(deviceWithName.services, outDevice);
					AppLogger.logError("outDevice.type " + outDevice.deviceType);
					// For a manufacturer containing amazon, a desktop type inferred from services
					// is cleared back to null.
					if (!TextUtils.isEmpty(device.getManufacturer()) && device.getManufacturer().toLowerCase().contains("amazon")) {
						if(outDevice.deviceType != null && outDevice.deviceType.equals("desktop"))
						{
							outDevice.deviceType = null;
						}
					}
				}
			}
		}

		/* NetBIOS lookup only for unidentified devices whose ping did not end in an error */
		if (!isDeviceIdentified && osFamily != null && osFamily.compareTo(PingHelper.OsFamily.ERROR) != 0) {
			AppLogger.logWarning("Fingerprinting: performNetbios " + device.getIpAddress());
			String netBiosName = queryNetbiosName(device.getIpAddress());
			if (!TextUtils.isEmpty(netBiosName)) {
				outDevice.hostname = netBiosName;
				AppLogger.logWarning("Netbios is running, must be a LAPTOP");
			}
		}

		/** Upload UPnP information for the device **/
		AppLogger.logWarning("Fingerprinting isUPNPUploaded "  + device.isUpnpUploaded());
		if (upnpDevices != null) {
			SsdpDeviceFinder.DeviceInfo deviceUPnPInfo = upnpDevices.get(device.getIpAddress());
			if (deviceUPnPInfo != null) {
				// Only when the device reports no earlier upload do the UPnP display name and OS
				// replace hostname and os, and the UPnP XML is saved with the device.
				if (!device.isUpnpUploaded()) {
					AppLogger.logWarning("Fingerprinting uploading uPNP for "  + device.getIpAddress() );
					outDevice.hostname = deviceUPnPInfo.getDisplayName();
					outDevice.os = deviceUPnPInfo.getOs();
					device.saveToFile(deviceUPnPInfo.getXml());
				}
			}
		}

		/* Add Android and iOS check */
		if (!isDeviceIdentified) {
			AppLogger.logWarning("Fingerprinting: hostname and manufacturer check " + device.getIpAddress());
			if (!TextUtils.isEmpty(device.getHostName()) && device.getHostName().startsWith("android-")) {
				AppLogger.logWarning("Hostname starts with 'android-' must be an Android device");
				outDevice.os = "android";
				outDevice.deviceType = "mobile";
			} else if (!TextUtils.isEmpty(device.getManufacturer()) && device.getManufacturer().toLowerCase().contains("apple")) {
				AppLogger.logWarning("Looks like it is a Apple device");
				outDevice.deviceType = "mobile";
				outDevice.os = "iOS";
				
				// deviceType was set to mobile just above, so only a non-empty hostname from the
				// NSD, NetBIOS or UPnP steps turns the result into a Mac OSX desktop.
				if (!TextUtils.isEmpty(outDevice.hostname) || 
				        !TextUtils.isEmpty(outDevice.deviceType) && outDevice.deviceType.equalsIgnoreCase("desktop")) {
					AppLogger.logWarning("Since this device reponded to netbios, it has to be mac desktop");
					outDevice.os = "Mac OSX";
					outDevice.deviceType = "desktop";
				} 
			}
		}
	
        AppLogger.logWarning(" ==== Fingerprinting finished ==== ");

		return outDevice;
	}

	public static class FingerprintResult {
		public String os;
		public String deviceType;
		public String hostname;

        @Override
        public String toString(){
			return "HOSTNAME: " + hostname +
					", OS: " + os +
					", TYPE: " + deviceType;
		}
	}

	/**
	 * The mobile device service is checked first, so a device advertising it together with a
	 * workstation service is marked mobile iOS. With neither service the result is left unchanged.
	 * Returns the same object it was given.
	 */
	public FingerprintResult inferTypeFromServices(ArrayList<String> services, FingerprintResult fingerprintResult) {
		if (services.contains("._apple-mobdev2._tcp")){
			fingerprintResult.deviceType = "mobile";
			fingerprintResult.os = "iOS";
		} else if (services.contains("._workstation._tcp") || services.contains("._ssh._tcp")){
			fingerprintResult.deviceType = "desktop";
		}

		return fingerprintResult;
	}

	public final String queryNetbiosName(String deviceIp) {
		return NetBiosResolver.getInstance().resolveName(deviceIp);
	}

	public final Enum detectOs(String deviceIp) {
		return PingHelper.detectOs(deviceIp);
	}


	public final boolean isDeviceIdentified(Device device) {

		// Identified means a non-blank nickname, or a type label other than generic compared
		// ignoring case.
		return ((device.getNickname() != null &&
				device.getNickname().trim().length() > 0) ||
				!"generic".equalsIgnoreCase(device.getType().getLabel()));
	}
	
}
