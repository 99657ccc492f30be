// Stand-in for the OpenVPN library's tunnel service (de.blinkt.openvpn is not served): no OpenVPN engine here, so a start reports the tunnel as not connected; stopVPN through the START_SERVICE bind.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts no tunnel and always reports not-connected, where the library's service launches
        // OpenVPN for the profile.
        VpnStatus.updateStateString("NOPROCESS", "no OpenVPN engine", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }
}
