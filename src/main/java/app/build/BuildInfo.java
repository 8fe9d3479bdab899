/*
 * Holds the build version and module name as public static strings.
 */
package app.build;

public class BuildInfo{
	public static String VERSION="3.1.124.0";
	public static String MODULE_NAME="CORE_MODULE";
}
