/*
 * Classifies the active network with the ConnectivityManager and NetworkInfo API, putting every
 * type that is neither Wi-Fi nor mobile into OTHER.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    /** The kind of the active network, NONE when there is none. */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A null manager, no active network, or a network that is still connecting all give NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            // Ethernet, Bluetooth and VPN network types land here.
            default:
                return NetworkType.OTHER;
        }
    }
}
