/*
 * Holds the messaging module's version string in one public static field.
 */
package app.messaging.gcm.info;

public final class GcmModuleInfo {

    /**
     * Not final, because getVersion overwrites it while it still holds the unexpanded template.
     */
    public static String VERSION = "3.1.124.0";  //[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0
}
