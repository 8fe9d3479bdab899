/*
 * Guesses a host's OS family from the TTL in a single ping reply. pingHost runs the device's ping
 * program for one packet, merges stderr into stdout, and returns the whole output, or an empty
 * string if the process cannot start. detectOs pulls the first "ttl=N" out of that text and looks
 * N up in OsFamily's table.
 */
package app.network.discovery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.telemetry.AppLogger;
import app.telemetry.StreamUtils;

public class PingHelper {
    public enum OsFamily {
        WINDOWS(128),
        LINUX(64),
        UNKNOWN(255),
        ERROR(-1);

        public final int ttl;

        OsFamily(int ttl) {
            this.ttl = ttl;
        }

        /**
         * Filled by the static block from each constant's ttl, so fromTtl matches only exact
         * values: 64 gives LINUX, but 63 gives null rather than UNKNOWN.
         */
        public final static Map<Integer, OsFamily> byTtl = new HashMap<Integer, OsFamily>();

        static {
            for (OsFamily os : values()) {
                byTtl.put(os.ttl, os);
            }
        }

        public static OsFamily fromTtl(int ttl) {
            return byTtl.get(ttl);
        }
    }

    /** The device's ping program. */
    public static String pingCommand = "/system/bin/ping";

    public static String pingHost(String address) {
        Process ping = null;
        String pingOutput = "";
        try {
            ping = new ProcessBuilder().command(

                    pingCommand, "-c 1", "-w 100", address)
                    .redirectErrorStream(true)
                    .start();
            pingOutput = StreamUtils.readStream(ping.getInputStream());
        } catch (IOException e1) {
            AppLogger.logThrowable(e1);
        } finally {
            if (null != ping) {
                // Runs after the output is read or after a start failure, so no ping process
                // outlives the call.
                ping.destroy();
            }
        }
        return pingOutput;
    }

    public static Enum detectOs(String address) {
        String pingOutput = pingHost(address);
        Pattern r = Pattern.compile("ttl=(\\d+)");
        Matcher m = r.matcher(pingOutput);
        if (m.find()) {
            return OsFamily.fromTtl(Integer.parseInt(m.group(1)));
        }
        return OsFamily.ERROR;
    }

}
