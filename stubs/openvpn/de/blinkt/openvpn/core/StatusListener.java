// Stand-in for the OpenVPN library's status-service client (de.blinkt.openvpn is not served): the connection the Application binds OpenVPNStatusService with.
package de.blinkt.openvpn.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class StatusListener {
    public File cacheDir;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only logs; the library's listener registers with the service for status updates.
            Log.i("StatusListener", "status service bound, cache " + cacheDir);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
