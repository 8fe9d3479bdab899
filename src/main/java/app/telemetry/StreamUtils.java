/*
 * Small text helpers: a hyphenated locale tag used in analytics fields, and a reader that drains
 * an input stream as UTF-8 text.
 */
package app.telemetry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StreamUtils {

    public static String getLocaleTag() {
        // Turns Java's underscore form into hyphens, so en_US becomes en-US.
        return Locale.getDefault().toString().replace("_", "-");
    }

    /**
     * Each line is followed by "\n", so CRLF endings are normalized and non-empty output ends with
     * a newline. A read error is logged and the text read so far is returned. The stream is closed
     * only when reading reaches the end.
     */
    public static String readStream(InputStream in) throws UnsupportedEncodingException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder responseBuilder = new StringBuilder();
        try {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                responseBuilder.append(line).append("\n");
            }
            in.close();
        } catch (Exception e) {
            AppLogger.logInfo("exception " + e.getMessage());
        }
        return responseBuilder.toString();
    }

}
