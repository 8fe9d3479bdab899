/*
 * Looks up a host's name by sending a fixed UDP query to port 137 of the given address and reading
 * a 16-byte field out of the reply. getInstance hands out one shared, lazily created resolver.
 * resolveName opens a fresh socket for each call through createSocket and sends the query up to 30
 * times, waiting 200 ms for a reply each time. It stops at the first reply long enough to hold the
 * name. Every failure is logged and yields null rather than being thrown.
 */
package app.network.discovery;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import app.telemetry.AppLogger;

public class NetBiosResolver {

    // NetBIOS node status request for the wildcard name "*"
    public final byte[] nameQuery = { -126, 40, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32,
            67, 75, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
            65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
            0, 0, 33, 0, 1 };

    public static NetBiosResolver instance;

    /** The NetBIOS name service port the query goes to. */
    public static int port = 137;

    /**
     * Synchronized so that two threads calling at once cannot both see null and create two
     * instances.
     */
    synchronized public static NetBiosResolver getInstance() {
        if (instance == null) {
            instance = new NetBiosResolver();
        }
        return instance;
    }

    /**
     * Returns null when ipAddress is null, when the address cannot be resolved, or when none of
     * the 30 attempts gets a reply of at least 74 bytes; at 200 ms per attempt, a silent host
     * costs about 6 seconds.
     */
    public String resolveName(String ipAddress) {
        String hostname = null;
        if (null != ipAddress) {
            DatagramSocket datagramSocket = null;
            try {
                InetAddress address = InetAddress.getByName(ipAddress);
                datagramSocket = createSocket();
                datagramSocket.setSoTimeout(200);
                byte[] buffer = new byte[128];
                // One 128-byte buffer serves every attempt; receive sets the packet's length to
                // the reply size, cut to 128.
                DatagramPacket receivePacket = new DatagramPacket(buffer,
                        buffer.length, address, port);

                DatagramPacket outgoingPacket = new DatagramPacket(nameQuery,
                        nameQuery.length, address, port);
                for (int idx = 0; idx < 30; idx++) {
                    try {
                        datagramSocket.send(outgoingPacket);
                        datagramSocket.receive(receivePacket);
                        byte[] respBytes = receivePacket.getData();
                        // The string is decoded from the whole buffer, and ASCII maps each byte to
                        // one char, so chars 57 to 72 are reply bytes 57 to 72 only when at least
                        // 74 bytes arrived; trim then drops the padding.
                        if (null != respBytes && receivePacket.getLength() >= 74) {
                            // first name entry of the node status response
                            String ret = new String(respBytes, "ASCII");
                            hostname = ret.substring(57, 73).trim();
                            break;
                        }
                    } catch (Exception e) {
                        // An inner failure, such as a receive timeout, is logged and the loop
                        // sends the query again.
                        AppLogger.logThrowable(e);
                    }
                }
            } catch (Exception e) { AppLogger.logThrowable(e); }

            // Always reached, since the outer catch takes every Exception; the socket is null only
            // if creating it failed.
            if (null != datagramSocket) {
                datagramSocket.close();
            }
        }
        return hostname;
    }

    /**
     * resolveName takes every socket from here, so an override changes the socket used by all
     * lookups.
     */
    public DatagramSocket createSocket() throws SocketException {
        return new DatagramSocket();
    }
}
