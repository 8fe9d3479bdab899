/*
 * Resolves the environment name used at startup. When ConfigMap.debugFlag is set, the name comes
 * from an env.cfg file in the app files directory, which writeEnvFile and refreshEnv create;
 * otherwise it comes from the env entry of the application's manifest meta-data.
 */
package app.data;

import app.common.ConfigMap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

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

public class EnvUtils {
    public static final String TAG = "EnvUtils";

    /**
     * Returns null only for a null context; both sources fall back to an empty string.
     */
    public static String getEnv(Context context) {
        if (context == null) {
            return null;
        }

        if (isDebugEnv()) {
            return readEnvFile(context);
        } else {
            return readEnvMetaData(context);
        }
    }

    /**
     * Overwrites env.cfg with the given text when force is true or the file is absent, and
     * otherwise keeps the existing file. A null config writes an empty file, and I/O errors are
     * logged, not thrown.
     */
    public static void writeEnvFile(Context context, String envConfig, boolean force) {
        if (context == null) {
            return;
        }

        String path = context.getFilesDir().toString();
        File dir = new File(path);
        // The files directory is created first so the FileOutputStream below has a parent
        // directory.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, "env.cfg");

        if (FileUtils.isFileExist(context, file) && !force) {
            return;
        }

        try {
            String filePath = dir + File.separator + "env.cfg";
            OutputStream outputStream = new FileOutputStream(filePath, false);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            if (envConfig == null) {
                envConfig = "";
            }
            writer.write(envConfig);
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

    public static boolean isDebugEnv() {
        return ConfigMap.debugFlag;
    }

    public static String readEnvFile(Context context) {
        String path = context.getFilesDir().toString();
        File dir = new File(path);

        if (dir.exists()) {
            File file = new File(dir, "env.cfg");
            if (FileUtils.isFileExist(context, file)) {
                try {
                    String line;
                    StringBuilder envBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    // Lines are trimmed and joined with no separator, e.g. lines " dev " and "eu"
                    // give deveu.
                    while ((line = reader.readLine()) != null) {
                        envBuilder.append(line.trim());
                    }
                    reader.close();
                    String env = envBuilder.toString().trim();
                    return env != null ? env : "";
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        }

        // A missing directory, a missing file or a read error all give an empty string.
        return "";
    }

    public static String readEnvMetaData(Context context) {
        String env = null;

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // An app without meta-data leaves metaData null; the NullPointerException this raises
            // is caught below and the method returns an empty string.
            env = bundle.getString("env");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Failed to load env meta-data, NameNotFoundException");
        } catch (NullPointerException e) {
            Logger.error(TAG, "Failed to load env meta-data, NullPointerException");
        }

        return env != null ? env : "";
    }

    /**
     * Only in debug mode, creates an empty env.cfg if none exists; force is false, so an existing
     * file keeps its contents.
     */
    public static void refreshEnv(Context context) {
        if (context == null) {
            return;
        }

        if (isDebugEnv()) {
            writeEnvFile(context, "", false);
        }
    }
}
