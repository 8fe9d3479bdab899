package sdk.version;

/**
 * Version information.
 */
public class VersionInfo {
    // The version.
    public static String version = "3.1.124.0";
}
