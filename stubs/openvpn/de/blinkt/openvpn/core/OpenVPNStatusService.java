// Stand-in for the OpenVPN library's status service (de.blinkt.openvpn is not served): in one process VpnStatus is shared, so the bind only has to succeed.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNStatusService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder, not the library's status interface.
        return binder;
    }
}
