// Stand-in for a device on the home network (the LAN), which this host doesn't have: one device on
// the loopback address that answers the SSDP M-SEARCH with the location of its UPnP description,
// serves that description over HTTP, and answers the NetBIOS node status query with its name. Tests
// point SsdpDeviceFinder.searchAddress/searchPort and NetBiosResolver.port at it.
package lan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as one LAN device on loopback: start binds two UDP sockets and an HTTP server to free
 * ports, and each socket gets a daemon thread that answers until stop closes it.
 */
public class LanStandIn {

    public final String netBiosName;
    public final String friendlyName;
    public final String modelName;
    /** "M-SEARCH", "GET /device.xml" and "NBSTAT" for each query answered, in order */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final DatagramSocket ssdp;
    private final DatagramSocket netBios;
    private final HttpServer http;

    private LanStandIn(String netBiosName, String friendlyName, String modelName) throws IOException {
        this.netBiosName = netBiosName;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        ssdp = new DatagramSocket(0, address);
        netBios = new DatagramSocket(0, address);
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/device.xml", ex -> {
            queries.add("GET /device.xml");
            byte[] xml = description().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, xml.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(xml);
            }
        });
    }

    /** A device with this NetBIOS name and UPnP friendly and model names. */
    public static LanStandIn start(String netBiosName, String friendlyName, String modelName) throws IOException {
        LanStandIn lan = new LanStandIn(netBiosName, friendlyName, modelName);
        lan.http.start();
        lan.serve(lan.ssdp);
        lan.serve(lan.netBios);
        return lan;
    }

    public void stop() {
        ssdp.close();
        netBios.close();
        http.stop(0);
    }

    /** The device's IP address. */
    public String address() {
        return address.getHostAddress();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public int netBiosPort() {
        return netBios.getLocalPort();
    }

    public String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "<friendlyName>" + friendlyName + "</friendlyName>\n"
                + "<modelName>" + modelName + "</modelName>\n"
                + "<modelDescription>" + modelName + " media renderer</modelDescription>\n"
                + "<modelNumber>1</modelNumber>\n"
                + "</device>\n</root>\n";
    }

    private void serve(final DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    byte[] reply = socket == ssdp ? ssdpReply(packet) : nodeStatus(packet);
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (SocketException e) {
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "lan-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The unicast answer to an M-SEARCH, pointing at the description. */
    private byte[] ssdpReply(DatagramPacket packet) {
        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
        // Unlike a UPnP device, which answers only when the ST header matches one of its targets,
        // this stub answers any M-SEARCH and always claims upnp:rootdevice.
        if (!request.startsWith("M-SEARCH")) {
            return null;
        }
        queries.add("M-SEARCH");
        String reply = "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "ST: upnp:rootdevice\r\n"
                + "USN: uuid:" + netBiosName + "::upnp:rootdevice\r\n"
                + "SERVER: Linux/4.9 UPnP/1.0 " + modelName + "/1.0\r\n"
                + "LOCATION: http://" + address() + ":" + http.getAddress().getPort() + "/device.xml\r\n\r\n";
        return reply.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The answer to a node status request (question type NBSTAT, 0x21): the question's name, then
     * one name entry holding the device's name, then the statistics block.
     */
    private byte[] nodeStatus(DatagramPacket packet) {
        byte[] q = Arrays.copyOf(packet.getData(), packet.getLength());
        if (q.length < 50 || q[46] != 0 || q[47] != 0x21) {
            return null;
        }
        queries.add("NBSTAT");
        // The statistics block stays all zero, so the unit ID a real NetBIOS node reports there
        // reads as zeros, and only one name is listed where a real node lists every registered
        // name.
        byte[] r = new byte[57 + 18 + 46];
        r[0] = q[0];
        r[1] = q[1];
        r[2] = (byte) 0x84;            // response, authoritative
        r[7] = 1;                      // one answer
        System.arraycopy(q, 12, r, 12, 34);
        r[47] = 0x21;                  // NBSTAT
        r[49] = 0x01;                  // IN
        r[55] = 18 + 46 + 1;           // data length
        r[56] = 1;                     // one name
        byte[] name = String.format("%-15.15s", netBiosName).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, r, 57, 15);
        r[73] = 0x04;                  // active
        return r;
    }
}
