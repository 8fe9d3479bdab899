/*
 * Keeps the instrumentation setting in a two-line instru.cfg file in the app files directory. The
 * first line is the marker C2CINSTRU when enabled or false otherwise, and the second is the
 * instrumentation version. refreshInstru seeds the file from ConfigMap when it is absent and then
 * lets the file win, updating ConfigMap.instruFlag and clearing CspSetup.cspReady when the two
 * disagree. Reading also copies a parseable version into ConfigMap.instruVersion.
 */
package app.data;

import app.common.ConfigMap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import app.logging.Logger;

public class InstruConfig {
    public static final String TAG = "d";

    /**
     * Writes only when force is true or the file is absent; I/O errors are logged, not thrown.
     */
    public static void writeInstruConfig(Context context, boolean instruEnabled, int instruVersion, boolean force) {
        if (context == null) {
            return;
        }

        String path = context.getFilesDir().toString();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, "instru.cfg");

        if (FileUtils.isFileExist(context, file) && !force) {
            return;
        }

        try {
            String filePath = dir + File.separator + "instru.cfg";
            OutputStream outputStream = new FileOutputStream(filePath, false);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            // An enabled setting writes the marker and a disabled one writes the text false, which
            // readInstruConfig treats as disabled.
            writer.write(instruEnabled ? "C2CINSTRU" : String.valueOf(instruEnabled));
            writer.write(System.getProperty("line.separator"));
            writer.write(String.valueOf(instruVersion));
            writer.flush();
            writer.close();
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * The file can only switch instrumentation on: without the marker readInstruConfig returns
     * false and the answer falls back to ConfigMap.instruFlag, e.g. a first line of false with the
     * flag true still gives true.
     */
    public static boolean isInstruEnabled(Context context) {
        if (context == null) {
            return false;
        }

        if (readInstruConfig(context)) {
            return true;
        } else {
            return ConfigMap.instruFlag;
        }
    }

    public static void refreshInstru(Context context) {
        if (context == null) {
            return;
        }

        // force is false, so an existing file is kept and decides the comparison below.
        writeInstruConfig(context, ConfigMap.instruFlag, ConfigMap.instruVersion, false);

        boolean readInstruType = readInstruConfig(context);
        // When file and flag differ, e.g. the flag is false but the file holds the marker, the
        // flag becomes true and cspReady is reset to false.
        if (ConfigMap.instruFlag != readInstruType) {
            CspSetup.cspReady = false;
            ConfigMap.instruFlag = readInstruType;
        }
    }

    public static boolean readInstruConfig(Context context) {
        if (context == null) {
            return false;
        }

        String path = context.getFilesDir().toString();
        File dir = new File(path);

        if (dir.exists()) {
            File file = new File(dir, "instru.cfg");
            if (FileUtils.isFileExist(context, file)) {
                try {
                    // First line holds the enable marker, second line the instrumentation version
                    String line;
                    StringBuilder instruBuilder = new StringBuilder();
                    StringBuilder versionBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    if ((line = reader.readLine()) != null) {
                        instruBuilder.append(line.trim());
                    }

                    if ((line = reader.readLine()) != null) {
                        versionBuilder.append(line.trim());

                        try {
                            // A non-numeric second line is logged and leaves
                            // ConfigMap.instruVersion unchanged.
                            ConfigMap.instruVersion = Integer.parseInt(versionBuilder.toString().trim());
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }

                    reader.close();
                    String instru = instruBuilder.toString().trim();
                    // Only an exact marker match counts; any other first line, including an empty
                    // file, means disabled.
                    return instru != null && instru.contentEquals("C2CINSTRU");
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        }

        // With no directory or file, or on a read error, the current ConfigMap.instruFlag is
        // returned.
        return ConfigMap.instruFlag;
    }
}
