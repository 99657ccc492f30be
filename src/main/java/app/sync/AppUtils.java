/*
 * Two static helpers that read device state through the context held by StatsReporter.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.telemetry.StatsReporter;

/** Helpers for the health check. */
public final class AppUtils {
    /** The SDK has a context and the device a network (without a context there is no network type). */
    public static boolean hasNetwork() {
        // getNetworkType gives -1 for a missing context and for no connected network, so either
        // case gives false.
        return ConnectionService.getNetworkType() >= 0;
    }

    /** The app's version code, or 0 when it cannot be read. */
    public static int getVersionCode() {
        Context context = StatsReporter.getInstance().getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
