/*
 * Checks two preconditions, then asks VpnManager to start its connect thread with false.
 */
package app.telemetry;

import app.report.upload.VpnManager;
import app.sync.ConnectionService;

/** Starts the sponsored-session check for the Application. */
public final class VpnMonitor {
    public static final String TAG = "VpnMonitor";

    /**
     * Starts the check on the SDK's connect thread. Throws when the SDK has not been started or
     * the connection is switched off, so the caller can try again later.
     */
    public static void checkConnection() throws Exception {
        // The missing-context check runs first, so an unstarted SDK reports that even when the
        // connection is also disabled.
        VpnManager manager = VpnManager.getInstance();
        if (manager.context == null) {
            throw new IllegalStateException("SDK not started");
        }
        if (ConnectionService.isVpnDisabled()) {
            throw new IllegalStateException("sponsored connection disabled");
        }
        manager.startConnectThread(false);
    }
}
