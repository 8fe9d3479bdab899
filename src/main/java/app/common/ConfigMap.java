/*
 * Mutable static switches that stay false and zero until code assigns them.
 */
package app.common;

/**
 * Build and instrumentation switches.
 */
public final class ConfigMap {
    public static boolean debugFlag = false;
    public static boolean instruFlag = false;
    public static int instruVersion = 0;
}
