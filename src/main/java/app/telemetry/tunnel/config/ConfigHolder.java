/*
 * Holds one VpnProfile in a volatile field on an eager singleton, so a profile set on one thread
 * is seen by the next read on any thread.
 */
package app.telemetry.tunnel.config;

import de.blinkt.openvpn.VpnProfile;

/** The tunnel profile of the accepted session, ready for OpenVPNService; null until one is made. */
public final class ConfigHolder {
    public static final ConfigHolder instance = new ConfigHolder();

    private volatile VpnProfile profile;

    public VpnProfile get() {
        return profile;
    }

    public void set(VpnProfile profile) {
        this.profile = profile;
    }
}
