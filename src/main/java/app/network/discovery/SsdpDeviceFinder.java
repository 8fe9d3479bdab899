/*
 * Runs SSDP discovery on its own thread. run takes a Wi-Fi multicast lock, opens a socket joined
 * to the SSDP group, and sends the M-SEARCH three times, half a second apart. It then reads
 * replies until stopSearch clears running or a receive times out or fails. From each reply it
 * reads the Location and Server headers, fetches the Location URL and fills a DeviceInfo from that
 * description XML. The result is stored in devices under the sender's IP. getDevices returns that
 * same live map, so callers may read it while the search still writes to it.
 */
package app.network.discovery;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.telemetry.AppLogger;
import app.telemetry.StreamUtils;

public class SsdpDeviceFinder extends Thread {

    /**
     * Holds what one reply and its description reveal: os and product come from the Server header,
     * the other fields from the description XML. The static setters assign a field and return the
     * value they set.
     */
    public static class DeviceInfo {
        public String os;
        public String product;
        public String displayName;
        public String modelDescription;
        public String modelName;
        public String modelNumber;
        public String xml;

        public String getXml() {
            return xml;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getOs() {
            return os;
        }

        public static String setOs(DeviceInfo deviceInfo, String os) {
            deviceInfo.os = os; return os;
        }

        public static String setProduct(DeviceInfo deviceInfo, String product) {
            deviceInfo.product = product; return product;
        }
        public static String setDisplayName(DeviceInfo deviceInfo, String displayName) {
            deviceInfo.displayName = displayName; return displayName;
        }

        public static String setModelDescription(
                DeviceInfo deviceInfo, String modelDescription) {
            deviceInfo.modelDescription = modelDescription; return modelDescription;
        }
        public static String setModelName(DeviceInfo deviceInfo, String modelName) {
            deviceInfo.modelName = modelName; return modelName;
        }

        public static String setModelNumber(
                DeviceInfo deviceInfo, String modelNumber) {
            deviceInfo.modelNumber = modelNumber; return modelNumber;
        }

        public static String setXml(DeviceInfo deviceInfo, String xml) {
            deviceInfo.xml = xml; return deviceInfo.xml;
        }

        @Override
        public String toString() {
            return "OS: " + os + ", Product: " + product + ", Display Name: " + displayName +
                    ", Model description: " + modelDescription + ", Model Name: " +
                   modelName + ", Model Number: " + modelNumber;
        }
    }

    /**
     * Keyed by the responder's IP, so a later reply from the same address replaces the earlier
     * entry with a freshly fetched description.
     */
    public final HashMap<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>();
    public MulticastSocket socket;
    /**
     * Checked before each receive; stopSearch or any exception in run clears it.
     */
    public boolean running = true;
    public final WifiManager wifiManager;
    /**
     * Used only to size the receive timeout to timeoutSeconds plus one second, e.g. 2 gives 3000
     * ms.
     */
    public final int timeoutSeconds;
    public WifiManager.MulticastLock multicastLock;

    /** Where the M-SEARCH goes: the SSDP multicast group. */
    public static String searchAddress = "239.255.255.250";
    public static int searchPort = 1900;


    public SsdpDeviceFinder(WifiManager wifiManager, int timeoutSeconds) {
        this.wifiManager = wifiManager;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Copies friendlyName, modelName, modelDescription and modelNumber from the direct children of
     * the first device element into deviceInfo and ignores the other children. Without a device
     * element, deviceInfo comes back unchanged and xml stays unset. Download and parse errors
     * propagate to the caller.
     */
    public DeviceInfo parseDeviceInfo(String url, DeviceInfo deviceInfo)
            throws IOException, ParserConfigurationException, SAXException {
        String xmlStr = downloadXml(url);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // the description comes from the network, never resolve external entities
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
        Element root = doc.getDocumentElement();
        // getElementsByTagName walks the whole tree in document order, so item(0) is the outermost
        // device element even when embedded device elements follow it.
        NodeList nList = root.getElementsByTagName("device");
        if (nList.getLength() > 0) {
            Node node = nList.item(0);
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node _innerNode = childNodes.item(i);
                String nodeName = _innerNode.getNodeName();
                if (nodeName.equalsIgnoreCase("friendlyName")) {
                    DeviceInfo.setDisplayName(deviceInfo, _innerNode.getFirstChild().getNodeValue());
                } else if (nodeName.equalsIgnoreCase("modelName")) {
                    DeviceInfo.setModelName(deviceInfo, _innerNode.getFirstChild().getNodeValue());
                } else if (nodeName.equalsIgnoreCase("modelDescription")) {
                    DeviceInfo.setModelDescription(deviceInfo, _innerNode.getFirstChild().getNodeValue());
                } else if (nodeName.equalsIgnoreCase("modelNumber")) {
                    DeviceInfo.setModelNumber(deviceInfo, _innerNode.getFirstChild().getNodeValue());
                }
            }
            DeviceInfo.setXml(deviceInfo, xmlStr);
        }
        return deviceInfo;
    }

    public String downloadXml(String url) throws IOException {
        URL mUrl = new URL(url);
        InputStream mInputStream = mUrl.openConnection().getInputStream();
        return StreamUtils.readStream(mInputStream);
    }

    /**
     * The lock lets the Wi-Fi interface pass multicast packets up to the app; it stays held until
     * run's finally block releases it.
     */
    public void acquireMulticastLock() {
        this.multicastLock = wifiManager.createMulticastLock("SHG");
        this.multicastLock.acquire();
    }

    /**
     * Binds local port 1900 and joins the group only when searchAddress parses as a multicast
     * address; for any other address it returns a plain socket.
     */
    public MulticastSocket openSocket() throws IOException {
        // retrieve the address object for the multicast address
        InetAddress multicastIP = InetAddress.getByName(searchAddress);

        // create a multicast socket and have it join the multicast address
        MulticastSocket socket = new MulticastSocket(1900);
        if (multicastIP.isMulticastAddress()) {
            socket.joinGroup(multicastIP);
        }

        // set the socket to not block for more than the requested seconds plus one
        socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds + 1));

        return socket;
    }

    public HashMap<String, DeviceInfo> getDevices() {
        return this.devices;
    }

    /**
     * Only clears the flag; a receive already blocking keeps waiting until a packet arrives or the
     * socket timeout fires.
     */
    public void stopSearch() {
        this.running = false;
    }

    /**
     * We've sent the broadcast message to the devices asking for their
     * information, waiting here for their responses to come one by one. Used to wait
     * after we've sent the broadcast message.
     */
    private void receiveResponse() throws IOException, ParserConfigurationException, SAXException {
        // create a datagram packet for receiving a response
        byte[] response = new byte[1024];
        // Replies longer than 1024 bytes are cut to fit this buffer.
        DatagramPacket info = new DatagramPacket(response, response.length);

        // receive the response to the socket
        socket.receive(info);

        // parse the response and add it to the list of devices
        byte[] data = info.getData();
        String packet = new String(data, 0, info.getLength());

        AppLogger.logError("Received from: " + info.getAddress().getHostAddress() +
                "packet: " + packet);

        // The loop below starts at index 1 to skip the status line.
        String[] lines = packet.split(System.getProperty("line.separator"));
        String locationStr = null;
        String osStr = null;
        String productStr = null;
        for (int i = 1; i < lines.length; i++) {
            // The URL in a Location line has colons of its own, so its value comes from
            // substring(9) of the whole line, which skips the nine characters of "Location:".
            String[] splitLine = lines[i].split(":");
            if (splitLine.length > 1) {
                if (splitLine[0].equalsIgnoreCase("Location")) {
                    locationStr = lines[i].substring(9).trim();
                } else if (splitLine[0].equalsIgnoreCase("Server")) {
                    // Only the text up to the next colon is used. For "SERVER: Linux/3.0 UPnP/1.0
                    // Foo/2.1", os becomes "Linux/3.0" (text before "UPnP/") and product becomes
                    // "Foo/2.1" (text after the first space that follows "UPnP/").
                    String serverLine = splitLine[1];
                    int osIndex = serverLine.indexOf("UPnP/");
                    if (-1 != osIndex) {
                        int productIndex = serverLine.indexOf(" ", osIndex);
                        if (-1 != productIndex) {
                            osStr = serverLine.substring(0, osIndex).trim();
                            productStr = serverLine.substring(productIndex).trim();
                        }
                    }

                }
            }
        }
        // if the location info is provided, add the IP and
        // device info to the list of devices
        if (!TextUtils.isEmpty(locationStr)) {

            DeviceInfo deviceInfo = new DeviceInfo();
            DeviceInfo.setOs(deviceInfo, osStr);
            DeviceInfo.setProduct(deviceInfo, productStr);
            // If fetching or parsing the description fails, the exception is logged and the reply
            // is dropped without an entry; run then reads the next reply.
            try {
                deviceInfo = parseDeviceInfo(locationStr, deviceInfo);
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return;
            }

            devices.put(info.getAddress().getHostAddress(), deviceInfo);
        }
    }

    /**
     * Send request to the discover all devices.
     */
    private void sendSearch() throws IOException {
        // broadcast a discovery message

        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "MX: 1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "ST: ssdp:all\r\n\r\n";

        // retrieve the address object for the multicast address
        InetAddress multicastIP = InetAddress.getByName(searchAddress);

        // construct the packet to be broadcast
        DatagramPacket packet = new DatagramPacket(request.getBytes(), request.getBytes().length,
                multicastIP, searchPort);
        // send the broadcasting message
        this.socket.send(packet);
    }

    /**
     * Start periodically receiving messages from the network.
     */
    @Override
    public void run() {
        acquireMulticastLock();
        try {
            socket = openSocket();

            // Replies to any of the three requests wait in the socket's receive buffer until the
            // loop below reads them.
            for(int i=0; i< 3 ; i++){
                sendSearch();
                Thread.sleep(500);
            }

            // Ends only when running turns false or an exception is thrown; a receive timeout
            // throws, so a quiet network ends the search about timeoutSeconds plus one seconds
            // after the last reply.
            while(running){
                receiveResponse();
            }
        } catch (Exception ex) {
            this.running = false;
            AppLogger.logException(ex);
        } finally {
            // The lock is null if creating it failed, and isHeld guards the release so that a lock
            // which is not held is left alone.
            if (null != multicastLock && multicastLock.isHeld()) {
                multicastLock.release();
            }
            if (null != socket) {
                socket.close();
            }
        }
    }

}
