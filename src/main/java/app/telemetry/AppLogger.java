/*
 * Static logging entry points that the telemetry classes call, mostly with caught exceptions. Each
 * call returns at once and discards whatever message or throwable it is given.
 */
package app.telemetry;

/**
 * Logging facade; every method is a no-op.
 */
public final class AppLogger {

    public static void logInfo(String msg) {
    }

    public static void logWarning(String msg) {
    }

    public static void logThrowable(Throwable e) {
    }

    public static void logError(String msg) {
    }

    public static void logException(Throwable e) {
    }

    public static void logErrorWithCause(String tag, Throwable e) {
    }

    public static void logDebug(String msg){
    }
}
