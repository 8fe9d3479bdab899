/*
 * Wraps java.io.File rename, existence and delete calls in argument checks that log and return
 * null or false on null or empty input instead of throwing.
 */
package app.data;

import app.logging.Logger;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static final String TAG = "c";

    /**
     * Returns the File for the source path, not the destination, whether or not the rename worked;
     * a failed rename is only logged, so callers cannot tell it from the result.
     */
    public static File renameFile(String source, String destination) {
        if (source == null || source.isEmpty() || destination == null || destination.isEmpty()) {
            Logger.error(TAG, "renameFile fails - invalid arguments ");
            return null;
        }

        File file = new File(source);
        File newFile = new File(destination);
        if (!file.renameTo(newFile)) {
            Logger.error(TAG, "renameFile fails rename to " + destination);
        }
        return file;
    }

    /**
     * The context is only checked for null; existence is decided by File.exists alone.
     */
    public static boolean isFileExist(Context context, File file) {
        if (context == null || file == null) {
            Logger.error(TAG, "isFileExist fails - invalid parameters");
            return false;
        }

        return file.exists();
    }

    /**
     * False for a null or empty path; otherwise the result of File.delete.
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            Logger.error(TAG, "deleteFile fails - invalid arguments ");
            return false;
        }

        File file = new File(path);
        return file.delete();
    }

}
