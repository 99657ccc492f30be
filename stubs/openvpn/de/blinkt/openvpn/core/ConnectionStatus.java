// Stand-in for the OpenVPN library's connection levels (de.blinkt.openvpn is not served).
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
