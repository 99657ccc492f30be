/*
 * Static probes and switches the SDK consults: tunnel state from the OpenVPN library, profile
 * availability from ConfigHolder, and the active network through the context held by
 * StatsReporter. Several switches return a fixed false, so the features they guard stay off. It
 * also maps validation outcomes to error and message codes, and counts errors sent through
 * reportError.
 */
package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.telemetry.ConnectLevel;
import app.telemetry.ErrorCode;
import app.telemetry.StatsReporter;
import app.telemetry.tunnel.config.ConfigHolder;

import de.blinkt.openvpn.core.VpnStatus;

/** The SDK's view of the tunnel, the network and its own switches. */
public final class ConnectionService {
    /**
     * Counts reportError calls. volatile so other threads read the latest value.
     */
    public static volatile int errorCount;

    /** True while the OpenVPN library reports the tunnel up. */
    public static boolean checkConnection() throws Exception {
        return VpnStatus.isVPNActive();
    }

    /** A connect is skipped while the app is in the background: a switch this app leaves off. */
    public static boolean isForegroundOnly() {
        return false;
    }

    /** A tunnel profile from an accepted session is at hand. */
    public static boolean hasValidCache() {
        // A profile is present once a ProfileThread has run and stored one.
        return ConfigHolder.instance.get() != null;
    }

    /** OpenVPNService may be started: there is a profile to hand it. */
    public static boolean isReady() {
        // Readiness checks only the stored profile, nothing else.
        return hasValidCache();
    }

    /** The sponsored connection is switched off: a switch this app leaves off. */
    public static boolean isVpnDisabled() {
        return false;
    }

    /** The tunnel is stopped whenever the app goes to the background: a switch this app leaves off. */
    public static boolean isBackgroundVpnEnabled() {
        return false;
    }

    /** The active network's type (ConnectivityManager.TYPE_*), or -1 without a network or context. */
    public static int getNetworkType() {
        Context context = StatsReporter.getInstance().getContext();
        // A missing context gives -1 rather than an exception, and AppUtils.hasNetwork reads that
        // as no network.
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static ErrorCode resultFor(AppValidator.ResponseInfo result) {
        // Only REFUSED maps to REFUSED; OK and SKIPPED both give FAILED.
        return result == AppValidator.ResponseInfo.REFUSED ? ErrorCode.REFUSED : ErrorCode.FAILED;
    }

    /** The message code shown when validation ends the session. */
    public static int getMessageCodeFor(AppValidator.ResponseInfo result) {
        // Every outcome gives the DISCONNECTED code, which EventSender.show turns into the
        // disconnected notice.
        return ConnectLevel.DISCONNECTED.getCode();
    }

    public static void reportError() {
        // The running count is logged as the entry's number.
        errorCount++;
        Logger.log(Logger.tagFor(Logger.LogCategory.SERVICE), Logger.levelFor(Logger.LogLevel.ERROR),
                "validation ended the session", errorCount);
    }

    /** Foreground periods shorter than this many seconds count as launches. */
    public static long getMinSessionSeconds() {
        // Read from SessionSettings on every call.
        return SessionSettings.minSessionSeconds();
    }
}
