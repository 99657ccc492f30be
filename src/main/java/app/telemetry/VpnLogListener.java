/*
 * Receives OpenVPN log lines through VpnStatus.LogListener and drives reconnect handling by
 * testing each line's text for fragments taken from logChars. It acts only while
 * VpnLifecycleCallbacks has a current activity and fewer than three retries. On the first fragment
 * it marks a connect in progress and, without a valid cache, stops the VPN service and records a
 * retry. On the second fragment it starts ConnectRunnable once. On the third, while not paused and
 * with a cache, it sets VpnManager.isPaused and starts NetworkCheckRunnable.
 */
package app.telemetry;

import app.report.upload.VpnManager;
import app.sync.ConnectionService;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Listener for VPN log messages.
 * Responds to connection events and coordinates with various VPN components.
 */
public final class VpnLogListener implements VpnStatus.LogListener {

    public static char[] logChars = new char[313];

    // Decodes an entry of logChars
    public static String decodeLog(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the table char XOR i times a fixed long XOR key, cut to 16 bits; at i =
            // 0 the long term is zero. An offset plus length past 313 throws.
            chars[i] = (char) (logChars[offset + i] ^ i * -5627988025324436686L ^ key);
        }
        return new String(chars);
    }

    @Override
    public final void newLog(LogItem logItem) {

            // Without a current activity the line is ignored, because the activity is what formats
            // the log item into text.
            if (VpnLifecycleCallbacks.getCurrentActivity() != null) {
                String msg = "";
                try {
                    msg = logItem.getString(VpnLifecycleCallbacks.getCurrentActivity());
                    VpnLifecycleCallbacks.getLogTag();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Once retryCount reaches 3, every line goes to the else branch at the end and
                // nothing acts on it.
                if (VpnLifecycleCallbacks.retryCount < 3) {
                    if (msg.contains(decodeLog('\0', 0, 3).intern())) {
                        VpnLifecycleCallbacks.setConnectInProgress(true);
                        // vpnStarted is set on entry and cleared before the return, so it only
                        // blocks a second entry while this block runs.
                        if (!VpnLifecycleCallbacks.vpnStarted) {
                            VpnLifecycleCallbacks.setVpnStarted(true);
                            VpnManager.getInstance().logError(decodeLog('\0', 3, 12).intern());
                            // With a valid cache the connection is left running. Without one the
                            // service is stopped, connectInProgress is cleared and a retry is
                            // recorded.
                            if (ConnectionService.hasValidCache()) {
                                VpnLifecycleCallbacks.getLogTag();
                                decodeLog('\0', 64, 37).intern();
                            } else {
                                VpnLifecycleCallbacks.getLogTag();
                                decodeLog('\ub22b', 15, 27).intern();
                                VpnManager.getInstance().logError(decodeLog('\u3920', 42, 22).intern());
                                VpnManager.getInstance().stopVpnService(true);
                                VpnLifecycleCallbacks.setConnectInProgress(false);
                                VpnLifecycleCallbacks.recordRetry();
                            }
                            VpnLifecycleCallbacks.setVpnStarted(false);
                            return;
                        }
                    } else {
                        if (msg.contains(decodeLog('\0', 101, 27).intern())) {
                            VpnLifecycleCallbacks.getLogTag();
                            decodeLog('\u8bff', 128, 29).intern();
                            // A reconnect starts only if a connect was in progress and none is
                            // pending; connectInProgress is cleared afterwards in both cases.
                            if (VpnLifecycleCallbacks.connectInProgress) {
                                VpnLifecycleCallbacks.getLogTag();
                                decodeLog('\u1449', 157, 30).intern();
                                if (!VpnLifecycleCallbacks.reconnectPending) {
                                    VpnLifecycleCallbacks.setReconnectPending(true);
                                    // Runs on a new thread, so the reconnect does not block the
                                    // log callback.
                                    Thread t = new Thread(new ConnectRunnable());
                                    t.start();
                                }
                            }
                            VpnLifecycleCallbacks.setConnectInProgress(false);
                            return;
                        }
                        if (msg.contains(decodeLog('\ude6e', 187, 30).intern())) {
                            VpnLifecycleCallbacks.getLogTag();
                            decodeLog('\0', 217, 30).intern();
                            // isPaused set below stops a repeated line from starting a second
                            // NetworkCheckRunnable while it stays true.
                            if (!VpnManager.isPaused) {
                                // Like the first-fragment path this stops the service and records
                                // a retry, but it leaves connectInProgress as it was.
                                if (!ConnectionService.hasValidCache()) {
                                    VpnLifecycleCallbacks.getLogTag();
                                    decodeLog('\ub22b', 15, 27).intern();
                                    VpnManager.getInstance().logError(decodeLog('\u3920', 42, 22).intern());
                                    VpnManager.getInstance().stopVpnService(true);
                                    VpnLifecycleCallbacks.recordRetry();
                                    return;
                                }
                                VpnLifecycleCallbacks.getLogTag();
                                decodeLog('\0', 247, 38).intern();
                                VpnManager.isPaused = true;
                                Thread t = new Thread(new NetworkCheckRunnable());
                                t.start();
                                return;
                            }
                        }
                    }
                } else {
                    VpnLifecycleCallbacks.getLogTag();
                    decodeLog('\u598e', 285, 28).intern();
                }
        }
    }

}
