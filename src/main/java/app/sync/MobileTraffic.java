/*
 * Sums the device-wide mobile bytes received and sent, as TrafficStats reports them.
 */
package app.sync;

import android.net.TrafficStats;

/** The device's mobile-data byte count (received plus sent), which only grows until a reboot. */
public final class MobileTraffic {
    public static long getBytes() {
        long rx = TrafficStats.getMobileRxBytes();
        long tx = TrafficStats.getMobileTxBytes();
        // TrafficStats returns -1 when a count is unsupported, so each side is clamped to zero;
        // both unsupported gives 0, not -2.
        return Math.max(rx, 0L) + Math.max(tx, 0L);
    }
}
