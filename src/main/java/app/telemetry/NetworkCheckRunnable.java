/*
 * Checks connectivity, and if the app fails validation it tears the VPN session down and tells the
 * user. The check runs when checkConnection is false and a network type is present. Any validation
 * result other than OK or SKIPPED builds a DISCONNECTED ConnectionInfo, publishes it, stores it on
 * the VpnManager singleton and stops the service. It then shows a message coded for that result
 * and reports the disconnect. Exceptions are only printed, and the shared isPaused flag is cleared
 * at the end.
 */
package app.telemetry;

import android.app.Activity;
import android.util.Log;

import app.report.upload.ConnectionConfig;
import app.report.upload.VpnManager;
import app.sync.AppValidator;
import app.sync.ConnectionService;
import app.sync.EventSender;

/**
 * Runnable for network connectivity checks.
 */
public final class NetworkCheckRunnable implements Runnable {
	@Override
    public final void run() {
        VpnManager vpnManager = VpnManager.getInstance();
        VpnManager.decodeString(27, 482, '\0').intern();

        try {
            // A successful checkConnection or a negative network type skips the whole block, and
            // only the finally step runs.
            if (!ConnectionService.checkConnection() && ConnectionService.getNetworkType() >= 0) {
                AppValidator.ResponseInfo result = AppValidator.validate();
                Log.i(VpnManager.TAG, VpnManager.decodeString(23, 509, '\0').intern() + result);
                if (result != AppValidator.ResponseInfo.OK && result != AppValidator.ResponseInfo.SKIPPED) {
                    VpnManager.decodeString(31, 532, '\u588c').intern();
                    ConnectionInfo vpnSessionInfo = new ConnectionInfo();
                    vpnSessionInfo.setLevel(ConnectLevel.DISCONNECTED);
                    vpnSessionInfo.setStatus(ConnectionService.resultFor(result));
                    EventSender.updateSession(vpnSessionInfo);
                    vpnManager.session = vpnSessionInfo;
                    vpnManager.stopVpnService(true);

                    int dcMsg = ConnectionService.getMessageCodeFor(result);

                    // In IN_APP mode the message goes to the foreground activity, with the target
                    // picked from connectionState. Otherwise it is shown as a dialog on the stored
                    // context, and nothing is shown when that context is null.
                    if (vpnManager.settings == ConnectionConfig.IN_APP) {
                        VpnManager.decodeString(32, 583, '\0').intern();

                        VpnManager.getInstance();

                        Activity activity = VpnLifecycleCallbacks.getForegroundActivity();

                        if (activity != null) {
                            EventSender.dismiss(activity);
                            EventSender.Target target = EventSender.Target.NONE;
                            // A state other than DIALOG, TOAST or NOTIFICATION leaves the target
                            // as NONE, and that target is still passed to show.
                            switch (vpnManager.connectionState) {
                                case DIALOG:
                                    target = EventSender.Target.DIALOG;
                                    break;
                                case TOAST:
                                    target = EventSender.Target.TOAST;
                                    break;
                                case NOTIFICATION:
                                    target = EventSender.Target.NOTIFICATION;
                                    break;
                                default:
                                    break;
                            }
                            EventSender.show(activity, target, dcMsg);
                        }
                    } else if (vpnManager.context != null) {
                        VpnManager.decodeString(20, 563, '\u2bd6').intern();
                        EventSender.dismiss(vpnManager.context);
                        EventSender.show(vpnManager.context, EventSender.Target.DIALOG, dcMsg);
                    }

                    vpnManager.reportDisconnected(vpnSessionInfo.getStatus());
                    ConnectionService.reportError();
                } else {
                    VpnManager.decodeString(20, 615, '\0').intern();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            // Runs on every exit path, including after an exception or when no validation
            // happened.
            VpnManager.isPaused = false;
        }
    }
}
