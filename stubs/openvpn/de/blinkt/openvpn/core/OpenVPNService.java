// Stand-in for the OpenVPN library's tunnel service (de.blinkt.openvpn is not served): no OpenVPN engine here, so a start reports the tunnel as not connected; stopVPN through the START_SERVICE bind.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    /** The profile of the last start, as the caller handed it. */
    public static VpnProfile lastProfile;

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
        Object profile = intent == null ? null : intent.getSerializableExtra("");
        lastProfile = profile instanceof VpnProfile ? (VpnProfile) profile : null;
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
