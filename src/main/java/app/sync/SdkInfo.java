/*
 * Holds the version string sent with every session check and put into the diagnostics report; the
 * field is static and mutable.
 */
package app.sync;

/** The SDK's version, shown in its diagnostics. */
public final class SdkInfo {
    public static String version = "1.0";
}
