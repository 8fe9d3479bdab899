/*
 * Static logging calls at several levels, taking a message or a throwable; every body is empty, so
 * calls have no effect.
 */
package app.device.util;

public final class Logger {

    public static void logVerbose(String msg) {
    }

    public static void logWarning(String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void logInfo(String msg) {
    }

    public static void logDebug(String msg) {
    }

    public static void logError(Throwable msg) {
    }
}
