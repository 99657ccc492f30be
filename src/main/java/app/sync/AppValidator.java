/*
 * Runs a session check through StatsReporter for VpnManager's profile and context, and reduces the
 * result to three outcomes.
 */
package app.sync;

import app.report.upload.VpnManager;
import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.ErrorCode;
import app.telemetry.StatsReporter;

/** Checks again with the back end that the account may keep the sponsored connection. */
public final class AppValidator {
    public enum ResponseInfo { OK, SKIPPED, REFUSED }

    public static ResponseInfo validate() {
        VpnManager manager = VpnManager.getInstance();
        ConnectionInfo info = StatsReporter.getInstance().checkSession(manager.profileName, manager.context, null);
        // Either CONNECTED or PlatformInfo counts as allowed.
        if (info.getLevel() == ConnectLevel.CONNECTED || info.getLevel() == ConnectLevel.PlatformInfo) {
            return ResponseInfo.OK;
        }
        // Any other level is REFUSED only when the status says so, and SKIPPED otherwise, as for a
        // failed check that was not refused.
        return info.getStatus() == ErrorCode.REFUSED ? ResponseInfo.REFUSED : ResponseInfo.SKIPPED;
    }
}
